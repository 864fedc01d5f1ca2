package pt.sapo.mobile.android.sapokit.http;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.SoftReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

import pt.sapo.mobile.android.sapokit.common.FileUtils;
import pt.sapo.mobile.android.sapokit.common.Log;
import pt.sapo.mobile.android.sapokit.common.SharedPreferencesOperations;

/**
 * Manages a disk cache for web content.
 * 
 * Will only store items up to a number of days throughout the application
 * lifetime, afterwards items will be automatically deleted.
 * 
 */

public class WebContentManager {

    public final static String CLASS_TAG = "WebContentManager";

    /**
     * Name space: pt.sapo.mobile.android.sapokit.http.ApplicationSettings
     */
    public static final String PREFS_NAME = WebContentManager.class.getPackage().getName() + ".ApplicationSettings";

    /**
     * Class constants.
     */
    private static final long MAX_TTL = 2592000000L; // 30 days
    /**
     * 15 × 1024 × 1024 = 15,728,640 bytes. It is compared against the summed length of every file
     * under this instance's cache directory.
     */
    private static final int MAX_CACHE_SIZE = 15 * 1024 * 1024; // 15 MB
    /**
     * Every 50th mruTouch on an instance schedules a quick cleanup.
     */
    private static final int GET_COUNT_CLEAN_THRESHOLD = 50;

    // Keys
    private static final String KEY_LAST_DELETION_TIMESTAMP = "lastDeletionTimestamp";
    
    // Defaults
    private static final long DEFAULT_LAST_DELETION_TIMESTAMP = 0;

    /**
     * Class static properties.
     */
    private static HashMap<String, SoftReference<WebContentManager>> mInstances = new HashMap<String, SoftReference<WebContentManager>>();

    /**
     * Class properties.
     */
    private final String mId;
    protected final Context mContext;
    private long mDefaultTtl = MAX_TTL;
    private long mMaxCacheSize = MAX_CACHE_SIZE;
    private List<String> mMostRecentlyUsed;
    private final AtomicInteger mGetCount = new AtomicInteger();
    private final String TAG;

    /**
     * Construct a new WebContentManager, with a specific identifier.
     * 
     * @param context
     *            The parent Application context.
     * @param id
     *            An identifier to differentiate WebContentManager instances.
     *            Locates managed files in specific directories.
     */
    protected WebContentManager(Context context, String id) {
        // The application context is kept because instances live in a static map, and holding an
        // Activity there would keep it alive.
        mContext = context.getApplicationContext();
        mId = id;

        // The list is synchronized because AsyncGetTask work reaches it from background threads
        // while callers use it from their own threads.
        mMostRecentlyUsed = Collections.synchronizedList(new LinkedList<String>());

        TAG = "WebContentManager:" + mId;
    }

    /**
     * Gets (or constructs) a WebContentManager instance.
     * 
     * @param context
     *            The parent Application context.
     * @return The new WebContentManager instance.
     */
    public static WebContentManager getInstance(Context context) {
        return getInstance(context, "default");
    }

    /**
     * Gets (or constructs) a WebContentManager instance.
     * 
     * @param context
     *            The parent Application context.
     * @param id
     *            An identifier to differentiate WebContentManager instances.
     *            Locates managed files in specific directories.
     * @return The new WebContentManager instance.
     */
    public static synchronized WebContentManager getInstance(Context context, String id) {
        WebContentManager instance = null;
        // Instances are held softly, so under memory pressure one can be collected and rebuilt
        // here. A rebuilt instance starts with an empty MRU list and a zero touch count, while its
        // files on disk remain.
        SoftReference<WebContentManager> instanceRef = mInstances.get(id);
        if (instanceRef != null) {
            instance = instanceRef.get();
        }
        if (instance == null) {
            instance = new WebContentManager(context, id);
            instanceRef = new SoftReference<WebContentManager>(instance);
            mInstances.put(id, instanceRef);
        }
        return instance;
    }

    /**
     * Gets an HttpClient instance (possibly already initialized).
     * 
     * @return The HttpClient instance.
     */
    protected HttpClient getHttpClient() {
        HttpClientConfigurationV2 config = HttpClientConfigurationV2.getInstance(mContext);
        return MyHttpClient.getInstance(config).getHttpClient(true);
    }

    /**
     * Attempts to invalidate any cached file that matches the specified URL.
     * 
     * @param url
     *            The URL.
     * @return The file containing the cached content for the specified URL, if
     *         available; null otherwise.
     */
    public File invalidate(String url) {
        Log.i(TAG, "invalidate: " + url);
        // The returned File names the path that delete then removes. It only tells the caller
        // whether content had been cached; it no longer exists on return.
        File content = tryGet(url); // Returns cached content for the specified
                                    // URL
        delete(url); // Remove any cached content for the specified URL
        return content;
    }

    /**
     * Attempts to get cached content for the specified URL.
     * 
     * @param url
     *            The URL.
     * @return The file containing the cached content for the specified URL, if
     *         available; null otherwise.
     */
    public File tryGet(String url) {
        // The deadline is computed at call time, so with this overload any existing file is a hit.
        return tryGet(url, System.currentTimeMillis() + mDefaultTtl);
    }

    /**
     * Attempts to get cached content for the specified URL and expiration.
     * 
     * @param url
     *            The URL.
     * @param expires
     *            The expiration time in milliseconds.
     * @return The file containing the cached content for the specified URL, if
     *         available and not expired; null otherwise.
     */
    public File tryGet(String url, long expires) {
        if (Log.isDebug()) {
            Log.d(TAG, "tryGet: " + url + ", " + expires);
        }

        // Get the cached content file
        File content = getCacheFile(url);

        // Determine if the content file is valid
        if (content != null) {
            boolean exists = content.exists();
            long now = System.currentTimeMillis();
            // Expiry is checked against the caller's deadline, not the file's age. The
            // one-argument overloads pass now plus mDefaultTtl, so for them only existence decides
            // a hit. A deadline already in the past deletes the cached entry.
            boolean expired = now >= expires;
            if (Log.isDebug()) {
                Log.d(TAG, "tryGet: file exists=" + exists + ", now=" + now + ", expires=" + expires + ", expired=" + expired);
            }
            if (exists && !expired) {
                mruTouch(url); // Touch the content in the MRU structure
                if (Log.isDebug()) {
                    Log.d(TAG, "tryGet: HIT - returning content");
                }
                return content; // Return the cached file
            } else {
                if (Log.isDebug()) {
                    Log.d(TAG, "tryGet: INVALID - deleting URL");
                }
                // delete also drops the URL from the MRU list, so missing or expired entries stop
                // being offered by tryGetOne.
                delete(url); // Delete the cached file
            }
        }

        if (Log.isDebug()) {
            Log.d(TAG, "tryGet: MISS - returning null");
        }

        return null;
    }

    /**
     * Gets cached content for the specified URL.
     * 
     * @param url
     *            The URL.
     * @return The file containing the cached content for the specified URL, if
     *         available; null otherwise.
     */
    public File syncGet(String url) {
        return syncGet(url, System.currentTimeMillis() + mDefaultTtl);
    }

    /**
     * 
     * Gets and cached content for the specified URL and expiration.
     * 
     * @param url
     *            The URL.
     * @param expires
     *            The expiration time in milliseconds.
     * @return The file containing the cached content for the specified URL, if
     *         available and not expired; null otherwise.
     */
    public File syncGet(String url, long expires) {
        if (Log.isDebug()) {
            Log.d(TAG, "syncGet: " + url + ", " + expires);
        }
        File content = tryGet(url, expires);
        if (content != null) {
            // tryGet has already touched this URL, so a hit counts twice toward the cleanup
            // threshold.
            mruTouch(url);
            if (Log.isDebug()) {
                Log.d(TAG, "syncGet: HIT - returning content");
            }
            return content;
        }
        if (Log.isDebug()) {
            Log.d(TAG, "syncGet: MISS - force get");
        }
        return syncForceGet(url, expires);
    }

    /**
     * Forces re-get (no cache) of content for the specified URL.
     * 
     * @param url
     *            The URL.
     * @return The file containing the cached content for the specified URL, if
     *         available; null otherwise.
     */
    public File syncForceGet(String url) {
        return syncForceGet(url, System.currentTimeMillis() + mDefaultTtl);
    }

    /**
     * Forces re-get (no cache) of content for the specified URL and expiration.
     * 
     * @param url
     *            The URL.
     * @param expires
     *            The expiration time in milliseconds.
     * @return The file containing the cached content for the specified URL, if
     *         available and not expired; null otherwise.
     */
    public File syncForceGet(String url, long expires) {
        return syncForceGet(getHttpClient(), url, expires);
    }

    /**
     * Forces re-get (no cache) of content (using a specific HTTP client) for
     * the specified URL and expiration.
     * 
     * @param httpClient
     *            The HTTP client instance to be used to get cached content.
     * @param url
     *            The URL.
     * @param expires
     *            The expiration time in milliseconds.
     * @return The file containing the cached content for the specified URL, if
     *         available and not expired; null otherwise.
     */
    private File syncForceGet(HttpClient httpClient, String url, long expires) {
        
        OutputStream fos = null;
        if (Log.isDebug()) {
            Log.d(TAG, "syncForceGet: httpClient, " + url + ", " + expires);
        }

        // Get a temporary file for the content
        File tmpFile = getTmpCacheFile(url);
        // A temp file left by an earlier attempt is removed so the download starts from an empty
        // file.
        if (tmpFile.exists()) {
            tmpFile.delete();
        }

        try {

            // Download the content into a temporary file
            tmpFile.createNewFile();
            fos = new FileOutputStream(tmpFile);
            String contentType = downloadUrl(httpClient, url, fos);

            // If downloaded with success, return the new cached file
            if (contentType != null) {
                mruTouch(url);
                if (Log.isDebug()) {
                    Log.d(TAG, "syncForceGet: finished downloading " + url);
                }
                // downloadUrl has already closed fos through its buffered wrapper, so the data is
                // complete before it is renamed or unzipped. The close in finally is then a second
                // close.
                return onNewContentDownload(url, tmpFile, contentType);
            }

        } catch (Exception e1) {
            Log.e(TAG, "syncForceGet", e1);
        } finally {

            // Always delete the temp file
            File tmpFile2 = getTmpCacheFile(url);
            tmpFile2.delete();

            // Always close stream
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception e2) {
                    Log.e(TAG, "syncForceGet", e2);
                }
            }

        }
        
        if (Log.isDebug()) {
            Log.d(TAG, "syncForceGet: returning null");
        }

        return null;

    }

    /**
     * Asynchronously gets content for the specified URL.
     * 
     * @param url
     *            The URL.
     * @param callback
     *            The listener for noticification of the asynchronous
     *            operation.
     */
    public void asyncGet(String url, AsyncGetListener callback) {
        asyncGet(url, System.currentTimeMillis() + mDefaultTtl, callback);
    }

    /**
     * Asynchronously gets content for the specified URL and expiration.
     * 
     * @param url
     *            The URL.
     * @param callback
     *            The listener for noticification of the asynchronous
     *            operation.
     */
    public void asyncGet(String url, long expires, AsyncGetListener callback) {
        if (Log.isDebug()) {
            Log.d(TAG, "asyncGet: " + url + ", " + expires + ", " + callback);
        }
        AsyncGetTask asyncTask = new AsyncGetTask(getHttpClient(), url, expires, callback);
        // AsyncTask.execute must be called on the main thread. onPostExecute and the callback then
        // run there too.
        asyncTask.execute();
    }

    /**
     * Forces asynchronous re-get for the specified URL.
     * 
     * @param url
     *            The URL.
     * @param callback
     *            The listener for noticification of the asynchronous
     *            operation.
     */
    public void forceAsyncGet(String url, AsyncGetListener callback) {
        forceAsyncGet(url, System.currentTimeMillis() + mDefaultTtl, callback);
    }

    /**
     * Forces asynchronous re-get for the specified URL and expiration.
     * 
     * @param url
     *            The URL.
     * @param callback
     *            The listener for noticification of the asynchronous
     *            operation.
     */
    public void forceAsyncGet(String url, long expires, AsyncGetListener callback) {
        if (Log.isDebug()) {
            Log.d(TAG, "forceAsyncGet: " + url + ", " + expires + ", " + callback);
        }
        // tryGet with the default deadline finds any existing file or unzipped directory, and
        // removing it makes the task's own tryGet miss and download again. The URL stays in the
        // MRU list.
        File content = tryGet(url);
        if (content != null && content.exists()) {
            FileUtils.delete(content);
        }
        AsyncGetTask asyncTask = new AsyncGetTask(getHttpClient(), url, expires, callback);
        asyncTask.execute();
    }

    /**
     * Attempts to get one cached content.
     * 
     * @return A file with an existing cached content; null otherwise.
     */
    public File tryGetOne() {
        if (Log.isDebug()) {
            Log.d(TAG, "tryGetOne: MRU size=" + mMostRecentlyUsed.size());
        }
        if (mMostRecentlyUsed.size() == 0) {
            return null;
        }
        File ret = null;
        String url = null;
        while (ret == null && mMostRecentlyUsed.size() > 0) {
            // This takes the least recently touched URL. On a hit, tryGet re-appends it at the
            // tail; on a miss, delete drops it. The loop therefore stops at the first existing
            // file or when the list is empty.
            url = mMostRecentlyUsed.remove(0);
            ret = tryGet(url);
        }
        if (Log.isDebug()) {
            Log.d(TAG, "tryGetOne: MRU size=" + mMostRecentlyUsed.size() + ", returning " + ret + " for URL=" + url);
        }
        return ret;
    }

    /**
     * Downloads content to the specified file output stream.
     * 
     * @param httpClient
     *            The HTTP client instance to be used to download the content.
     * @param url
     *            The url.
     * @param os
     *            The output stream to write the content to.
     * @return The content type of the response; null if there was no content or the server
     *         answered with an error status.
     * @throws ClientProtocolException
     * @throws IOException
     */
    private synchronized String downloadUrl(HttpClient httpClient, String url, OutputStream os)
            throws ClientProtocolException, IOException {
        if (Log.isDebug()) {
            Log.d(TAG, "downloadUrl: url=" + url + ", dest=" + os);
        }
        HttpGet httpGet = new HttpGet(url);
        HttpResponse httpResponse = httpClient.execute(httpGet);
        HttpEntity httpEntity = httpResponse.getEntity();

        // Content not found, get out
        if (httpEntity == null) {
            Log.w(TAG, "downloadUrl: null httpEntity! returning null");
            return null;
        }

        try {

            // An error status (404, 500, ...) comes with an error page, which is not the content.
            if (httpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                return null;
            }

            long contentLength = httpEntity.getContentLength();
            String contentType = getContentType(httpResponse);
            if (Log.isDebug()) {
                Log.d(TAG, "downloadUrl: contentLength=" + contentLength + ", contentType=" + contentType);
            }
            InputStream is = httpEntity.getContent();

            byte data[] = new byte[8192];
            int writenBytes = 0;
            int readBytes;

            BufferedInputStream bis = new BufferedInputStream(is, 8192);
            BufferedOutputStream bos = new BufferedOutputStream(os, 8192);
            while ((readBytes = bis.read(data)) != -1) {
                bos.write(data, 0, readBytes);
                writenBytes += readBytes;
            }
            bos.close();
            bis.close();
            is.close();

            if (Log.isDebug()) {
                Log.d(TAG, "downloadUrl: writenBytes=" + writenBytes);
            }

            return contentType;

        } finally {
            // consumeContent runs even if the copy throws, so the connection is released back to
            // the client.
            if (httpEntity != null) {
                httpEntity.consumeContent();
            }
        }

    }

    /**
     * Downloads url data into an in-memory String.
     * 
     * @param httpClient
     *            The HTTP client instance to be used to download the content.
     * @param url
     *            The url.
     * @return The String; null if there was no content or the server answered with an error
     *         status.
     * @throws ClientProtocolException
     * @throws IOException
     */
    private String downloadUrl(HttpClient httpClient, String url) throws ClientProtocolException, IOException {
        if (Log.isDebug()) {
            Log.d(TAG, "downloadUrl: url=" + url);
        }
        String ret = null;
        HttpGet httpGet = new HttpGet(url);
        HttpResponse httpResponse = httpClient.execute(httpGet);
        HttpEntity httpEntity = httpResponse.getEntity();

        // Content not found, get out
        if (httpEntity == null) {
            Log.w(TAG, "downloadUrl: null httpEntity! returning null");
            return null;
        }

        // Read the contents as a String
        try {
            if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                // UTF-8 applies only when the entity declares no charset of its own.
                ret = EntityUtils.toString(httpEntity, "UTF-8");
            }
        } finally {
            httpEntity.consumeContent();
        }

        return ret;
    }

    /**
     * Downloads url data into an in-memory String using the default HTTP
     * client.
     * 
     * @param url
     *            The url.
     * @return The String.
     * @throws ClientProtocolException
     * @throws IOException
     */
    public String downloadUrl(String url) throws ClientProtocolException, IOException {
        return downloadUrl(getHttpClient(), url);
    }

    // ------------------------------------------------------------------------
    // Web cache
    // ------------------------------------------------------------------------

    /**
     * Gets the value of the specified header.
     * 
     * @param header
     *            The HTTP header.
     * @return The header value; null if the header is null.
     */
    private String getHeaderValue(Header header) {
        String ret = null;
        if (header != null) {
            ret = header.getValue();
        }
        return ret;
    }

    /**
     * Gets the content type response header value.
     * 
     * @param response
     *            The HTTP response.
     * @return The value of the first (if more than one) of the Content-Type
     *         response header elements; an empty string if not found.
     */
    private String getContentType(HttpResponse response) {
        String ret = "";
        if (response != null && response.getEntity() != null && response.getEntity().getContentType() != null) {
            Header header = response.getEntity().getContentType();
            HeaderElement[] elements = header.getElements();
            if (elements.length != 0) {
                // Only the media type is kept, without parameters: "application/zip; name=a.zip"
                // yields "application/zip".
                ret = elements[0].getName();
            }
        }

        return ret;
    }

    private File onNewContentDownload(String url, File contentFile, String contentType) {

        FileInputStream fis = null;

        File destFile = null;

        String destPath = getCacheFilePath(url);

        if (Log.isDebug()) {
            Log.d(TAG, "onNewContentDownload: url=" + url + ", contentFile=" + contentFile.getAbsolutePath() + ", contentType="
                    + contentType + ", destPath=" + destPath);
        }

        try {

            // Any media type whose name contains "zip", other than a gzip type, takes the unzip
            // branch, and destPath then becomes a directory of extracted entries. Every other type
            // is moved into place as one file.
            if (!contentType.contains("zip") || contentType.contains("gzip")) {

                Log.i(TAG, "onNewContentDownload: will rename file");

                File newFile = new File(destPath);

                // The temp file sits in the same cache directory, so this is a rename within one
                // file system.
                if (contentFile.renameTo(newFile)) {
                    destFile = new File(destPath);
                } else {
                    Log.e(TAG, "onNewContentDownload: Failed to rename " + contentFile.getAbsolutePath() + " to " + newFile.getAbsolutePath());
                }

            } else {

                Log.i(TAG, "onNewContentDownload: will unzip file");

                fis = new FileInputStream(contentFile);

                if (unzip(fis, destPath)) {
                    destFile = new File(destPath);
                } else {
                    Log.e(TAG, "onNewContentDownload: failed to unzip!");
                }

            }

        } catch (Exception e) {
            Log.e(TAG, "onNewContentDownload", e);
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    Log.e(TAG, "onNewContentDownload: finalize", e);
                }
            }
        }
        
        if (Log.isDebug()) {
            Log.d(TAG, "onNewContentDownload: returning " + destFile);
        }

        return destFile;

    }

    public boolean unzip(InputStream is, String toLocation) {

        ZipInputStream zis = null;

        try {
            zis = new ZipInputStream(new BufferedInputStream(is, 8192));
            String rootPath = new File(toLocation).getCanonicalPath() + File.separator;
            ZipEntry ze;
            while ((ze = zis.getNextEntry()) != null) {
                // Entries are written under toLocation as given, while the containment check below
                // compares canonical paths.
                String thisFileLocation = toLocation + File.separator + ze.getName();

                // Skip entries that would be extracted outside the destination directory
                if (!new File(thisFileLocation).getCanonicalPath().startsWith(rootPath)) {
                    Log.w(TAG, "unzip: skipping entry outside destination: " + ze.getName());
                    continue;
                }

                if (ze.isDirectory()) {
                    File fmd = new File(thisFileLocation);
                    fmd.mkdir();
                    continue;
                }
                else
                {
                    File newF = new File(thisFileLocation);
                    // Parents are created here because an archive need not list directory entries
                    // before the files inside them.
                    if (!newF.getParentFile().exists()) {
                        newF.getParentFile().mkdirs();
                    }
                    if (newF.exists()) {
                        newF.delete();
                    }
                }

                final int bytesPerAttempt = 8192;
                byte data[] = new byte[bytesPerAttempt];
                int bytesRead = 0;

                if (Log.isVerbose()) {
                    Log.v(TAG, "unzip: Extracting " + ze + " into " + thisFileLocation);
                }

                FileOutputStream fout = new FileOutputStream(thisFileLocation);
                BufferedOutputStream dest = new BufferedOutputStream(fout, 8192);

                try {
                    while ((bytesRead = zis.read(data, 0, bytesPerAttempt)) != -1) {
                        dest.write(data, 0, bytesRead);
                    }

                    dest.flush();
                } finally {
                    dest.close();
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "unzip", e);
            return false;
        } finally {
            try {
                zis.close();
            } catch (IOException e) {
                Log.e(TAG, "unzip: finally", e);
            }
        }

        return true;

    }

    // ------------------------------------------------------------------------
    // Cache directory
    // ------------------------------------------------------------------------

    /**
     * Gets a {@link File} reference to the cache directory.
     * 
     * @return A {@link File} reference to the cache directory; null if the
     *         cache directory cannot be accessed or not found.
     */
    private File getCacheDir() {
        File dir = new File(getCacheDirPath());
        // The result is null only when the directory is missing and cannot be created.
        if (!dir.exists() && !dir.mkdirs()) {
            dir = null;
        }
        return (dir);
    }

    private String getCacheDirPath() {
        // The layout is <app cache>/webcache/<id>, so each id has its own directory and a cleanup
        // of one id leaves other ids' files untouched.
        return mContext.getCacheDir().toString() + File.separator + "webcache" + File.separator + mId;
    }

    // ------------------------------------------------------------------------
    // File / directory name resolution
    // ------------------------------------------------------------------------

    /**
     * Gets a {@link File} reference to the disk cache file that represents the
     * content for the specified URL.
     * 
     * @return A {@link File} reference to the file that represents the content
     *         for the specified URL.
     */
    private File getCacheFile(String url) {

        // Make sure the cache directory exists
        getCacheDir();

        // getCacheDir is called above only for its mkdirs side effect. This method never returns
        // null.
        return new File(getCacheFilePath(url));

    }

    private String getCacheFilePath(String url) {

        // Calculate a simple hash for the file name
        String urlHash = Integer.toHexString(url.hashCode());

        // Construct the file name
        return getCacheDirPath() + File.separator + urlHash + ".file";

    }

    /**
     * Gets a {@link File} reference to the disk temporary cache file that
     * represents the content for the specified URL.
     * 
     * @return A {@link File} reference to the temporary file for the content
     *         of the specified URL.
     */
    private File getTmpCacheFile(String url) {

        // Make sure the cache directory exists
        getCacheDir();

        return new File(getTmpCacheFilePath(url));

    }

    /**
     * The temp name uses a "tmp_" prefix and no ".file" suffix, so it never collides with a
     * finished entry for any URL.
     */
    private String getTmpCacheFilePath(String url) {

        // Calculate a simple hash for the file name
        String urlHash = Integer.toHexString(url.hashCode());

        // Construct the file name
        return getCacheDirPath() + File.separator + "tmp_" + urlHash;

    }

    /**
     * Listener notified with the result of an asynchronous get operation.
     */
    public interface AsyncGetListener {
        public void onResult(String url, File file);
    }

    /**
     * Helper inner class for asynchronous get operations.
     * 
     */
    private class AsyncGetTask extends AsyncTask<Void, Void, File> {

        private HttpClient mHttpClient;
        private String mUrl;
        private AsyncGetListener mCallback;
        private long mExpires;

        public AsyncGetTask(HttpClient httpClient, String url, long expires, AsyncGetListener callback) {
            if (Log.isDebug()) {
                Log.d(TAG, "AsyncGetTask: " + url + ", " + expires + ", " + callback);
            }
            mHttpClient = httpClient;
            mUrl = url;
            mCallback = callback;
            mExpires = expires;
        }

        @Override
        protected File doInBackground(Void... params) {
            if (Log.isDebug()) {
                Log.d(TAG, "AsyncGetTask.doInBackground");
            }
            File ret = tryGet(mUrl, mExpires);
            if (ret != null) {
                if (Log.isDebug()) {
                    Log.d(TAG, "AsyncGetTask.doInBackground: HIT");
                }
            } else {
                if (Log.isDebug()) {
                    Log.d(TAG, "AsyncGetTask.doInBackground: MISS - force get");
                }
                ret = syncForceGet(mHttpClient, mUrl, mExpires);
            }
            return ret;
        }

        @Override
        protected void onPostExecute(File file) {
            if (Log.isDebug()) {
                Log.d(TAG, "AsyncGetTask.onPostExecute: " + file);
            }
            // The touch is repeated on the main thread after success. On failure the callback
            // still runs, with a null file.
            if (file != null && file.exists()) {
                if (Log.isDebug()) {
                    Log.d(TAG, "AsyncGetTask.onPostExecute: HIT - touch");
                }
                mruTouch(mUrl);
            }
            if (mCallback != null) {
                if (Log.isDebug()) {
                    Log.d(TAG, "AsyncGetTask.onPostExecute: posting result to callback");
                }
                mCallback.onResult(mUrl, file);
            }
        }

    }

    public int getCount() {
        return mMostRecentlyUsed.size();
    }

    private void mruTouch(String url) {
        if (Log.isDebug()) {
            Log.d(TAG, "mruTouch: url=" + url + ", mGetCount=" + mGetCount);
        }
        // Touches come from several threads: only the one that brings the count to the threshold
        // schedules the cleanup. Cleanup runs on its own task, started on the main thread as
        // AsyncTask.execute requires, so this touch continues without waiting. The counter then
        // drops back by the threshold.
        if (mGetCount.incrementAndGet() == GET_COUNT_CLEAN_THRESHOLD) {
            Log.i(TAG, "mruTouch: will do a quick cache cleanup (by size only)");
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    cleanUpCacheQuick(mContext);
                }
            });
            mGetCount.addAndGet(-GET_COUNT_CLEAN_THRESHOLD);
        }
        // Removing before adding keeps each URL in the list once and moves it to the tail, so
        // index 0 is always the least recently touched.
        mMostRecentlyUsed.remove(url);
        mMostRecentlyUsed.add(url);
        if (Log.isDebug()) {
            Log.d(TAG, "mruTouch: touched url!");
        }
    }

    private void delete(String url) {
        if (Log.isDebug()) {
            Log.d(TAG, "delete: " + url);
        }
        mMostRecentlyUsed.remove(url);
        File file = getCacheFile(url);
        if (file != null && file.exists()) {
            if (Log.isDebug()) {
                Log.d(TAG, "delete: file/dir exists - will delete");
            }
            FileUtils.delete(file);
        } else {
            if (Log.isDebug()) {
                Log.d(TAG, "delete: file/dir does not exist");
            }
        }
    }

    public synchronized void cleanUpCacheQuick(Context context) {
        AsyncCacheCleanTask task = new AsyncCacheCleanTask(context, true);
        task.execute();
    }

    public synchronized void cleanUpCache(Context context) {
        AsyncCacheCleanTask task = new AsyncCacheCleanTask(context, false);
        task.execute();
    }

    /**
     * Helper inner class for asynchronous operation to clean up the cache
     * directory
     * 
     */
    private class AsyncCacheCleanTask extends AsyncTask<Void, Void, Void> {

        private Context mContext;
        private boolean mCheckTtl;

        public AsyncCacheCleanTask(Context context, boolean checkMaxTtl) {
            if (Log.isDebug()) {
                Log.d(TAG, "AsyncCacheCleanTask: checkTtl=" + checkMaxTtl);
            }
            mContext = context;
            mCheckTtl = checkMaxTtl;
        }

        @Override
        protected Void doInBackground(Void... params) {

            // A quick cleanup checks the TTL first and then the size, while a full cleanup checks
            // only the size. Either condition wipes the whole directory rather than only the
            // oldest entries.
            if (mCheckTtl && isTimeToDeleteImages(mContext)) {
                Log.d(TAG, "cleanUpCache: TTL was reached. Will delete files");
                deleteFiles(mContext);
            } else if (isCacheDirFull(mContext)) {
                Log.d(TAG, "cleanUpCache: Cache is full. Will delete files");
                deleteFiles(mContext);
            } else {
                Log.d(TAG, "cleanUpCache: No need to delete files");
            }

            return null;

        }

        /**
         * Delete cached files.
         * 
         * @param context
         *            the activity context
         */
        private void deleteFiles(Context context) {
            boolean filesDeleted = deleteAllInCacheDir(context);
            if (filesDeleted) {
                Log.d(TAG, "deleteImages: files successfuly deleted");
                // The timestamp is recorded only when deleteAllInCacheDir reports success. It
                // reports success even when some entries could not be removed.
                setDeletedTime(context);
            } else {
                Log.e(TAG, "deleteImages: failed to delete files");
            }
        }

        /**
         * Checks if images cache TTL has been reached.
         * 
         * @param context
         *            the activity context
         * @return true if images TTL has been reached or false otherwise
         */
        private boolean isTimeToDeleteImages(Context context) {
            SharedPreferencesOperations prefs = SharedPreferencesOperations.getInstance(PREFS_NAME);
            long lastDeletionTimestamp = prefs.retrieveLongValue(context, KEY_LAST_DELETION_TIMESTAMP + "_" + mId, DEFAULT_LAST_DELETION_TIMESTAMP);

            // With no stored timestamp, the default of 0 makes the elapsed time the whole epoch
            // time, far above 2,592,000,000 ms. The first TTL check of an id therefore always
            // deletes. Each id keeps its own timestamp, as it has its own directory.
            long elapsedTimeSinceLastDeletion = System.currentTimeMillis() - lastDeletionTimestamp;
            return elapsedTimeSinceLastDeletion >= mDefaultTtl;
        }

        /**
         * Checks if cache dir is full.
         * 
         * @param context
         *            the activity context
         * @return true if cache directory is full or false otherwise
         */
        private boolean isCacheDirFull(Context context) {

            File cacheDir = getCacheDir();
            SizeCounter counter = new SizeCounter();
            counter.accept(cacheDir);
            long totalSize = counter.getTotal();
            Log.d(TAG, "isCacheDirFull() - totalSize=" + totalSize);
            // The comparison is strict: exactly 15,728,640 bytes is not full.
            return totalSize > mMaxCacheSize;
        }
        
        /**
         * 
         * Inner class used to count the size of the cache directory.
         *
         */
        private class SizeCounter implements FileFilter {

            private long total = 0;

            @Override
            public boolean accept(File file) {
                if (file.isFile()) {
                    total += file.length();
                } else {
                    // listFiles is called only so that it invokes accept on each child, which
                    // recurses into subdirectories. accept returns false, so the returned array
                    // stays empty and is discarded.
                    file.listFiles(this);
                }
                return false;
            }

            public long getTotal() {
                return total;
            }
        }

        /**
         * Sets the last time the cache was deleted.
         * 
         * @param context
         *            The Activity context
         */
        private void setDeletedTime(Context context) {
            SharedPreferencesOperations prefs = SharedPreferencesOperations.getInstance(PREFS_NAME);
            prefs.storeValue(context, KEY_LAST_DELETION_TIMESTAMP + "_" + mId, System.currentTimeMillis());
        }

        /**
         * Deletes all files in cache dir
         * 
         * @param context
         */
        private boolean deleteAllInCacheDir(Context context) {

            long startTime = System.currentTimeMillis();

            boolean ret = false;
            try {

                File cacheFolder = getCacheDir();

                // If getCacheDir returned null, this dereference throws and the outer catch leaves
                // the result false.
                if (!cacheFolder.exists()) {
                    return false;
                }

                String[] files = cacheFolder.list();

                int deleteCount = 0;
                // Every top-level entry is deleted, an unzipped directory with its contents.
                for (String file : files) {

                    try {

                        File f = new File(getCacheDirPath() + File.separator + file);
                        if (f != null && FileUtils.delete(f)) {
                            deleteCount++;
                        }

                    } catch (Exception e) {
                        Log.e(TAG, "deleteAllInCacheDir: Exception in creating file", e);
                    }
                }

                long stopTime = System.currentTimeMillis() - startTime;
                Log.v(TAG, "deleteAllInCacheDir: Delete time: " + stopTime + " ms");

                ret = true;
                int diff = files.length - deleteCount;
                if (diff != 0) {
                    Log.e(TAG, "deleteAllInCacheDir: " + diff + " files were not deleted. Total " + files.length + " deleted " + deleteCount);
                } else {
                    Log.d(TAG, "deleteAllInCacheDir() - All images were deleted. Total: " + deleteCount);
                }

            } catch (Exception e) {
                Log.e(TAG, "deleteAllInCacheDir: Exception in deleting files from cache", e);
            }

            return ret;

        }

    }

}
