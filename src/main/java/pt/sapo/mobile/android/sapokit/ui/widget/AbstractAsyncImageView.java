/*
 * Shows an image for a URI, fetching web images on background threads and caching them on disk
 * and, optionally, in memory. For http and https addresses the URL may first be rewritten into a
 * thumbs request that carries a size, a quality and optional hash, png and optim parameters. Views
 * asking for the same final URL share one UrlRequest through static state guarded by the lock
 * object: requestsMap, requestsQueue and the bitmap map. Two daemon ImageDownloader threads take
 * requests from the queue, stream each body into a temporary file, rename it into the cache
 * folder, and post ImageUpdate runnables to the thread that started them. Those runnables update
 * progress levels and finally make each still-bound view call updateCachedUrl, which decodes the
 * cached file at a power-of-two sample size. Subclasses supply the HttpClient that every download
 * runs through.
 */
package pt.sapo.mobile.android.sapokit.ui.widget;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.support.v4.net.TrafficStatsCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectionPoolTimeoutException;

import pt.sapo.mobile.android.sapokit.common.FileUtils;
import pt.sapo.mobile.android.sapokit.common.Log;
import pt.sapo.mobile.android.sapokit.common.VersionCodes;
import pt.sapo.mobile.android.sapokit.ui.R;

/**
 * Image view that fetches its image from the web in background worker threads, optionally through the thumbs
 * service, and caches the downloaded image on disk (and optionally in memory).
 */
public abstract class AbstractAsyncImageView extends ImageView {
    /** TAG */
    private static final String TAG = "AbstractAsyncImageView";

    /** Default image quality on a scale of 1-100 */
    private static final int DEFAULT_QUALITY = 85;

    /** Cache subfolder names */
    private static final String CACHE_SUBFOLDER = "AsyncImageView";
    /**
     * Second cache folder, kept apart from the normal one; deletePersistentsNotInUse prunes only
     * this folder.
     */
    private static final String CACHE_SUBFOLDER_PERSISTENT = "AsyncImageViewPersistent";

    /** TrafficStats Tag */
    private static final String TRAFFIC_STATS_TAG = "AsyncImageView";

    /**
     * Monitor guarding requestsMap and each request's iviews list, which the UI thread and both
     * worker threads all change.
     */
    private static Object lock = new Object();
    /**
     * While any thread holds this, startUrlFetcher will not start the workers. It is a
     * ReentrantLock, so it must be released by the thread that took it, and as often as it was
     * taken.
     */
    private static ReentrantLock asyncImageViewlock = new ReentrantLock();
    /**
     * Pending downloads in FIFO order. Workers block on take, and timed-out requests are put back
     * at the tail.
     */
    private static BlockingQueue<UrlRequest> requestsQueue = new LinkedBlockingQueue<UrlRequest>();
    /**
     * Maps a final URL to its pending request so that a second view joins it instead of starting
     * another download. The entry goes away when the download ends, fails, or its last view
     * cancels.
     */
    private static Map<String, UrlRequest> requestsMap = new HashMap<String, UrlRequest>();
    /**
     * Keys are held weakly, so an entry can vanish once nothing else references its URL string. It
     * is read and written only when cacheInMemoryFlag is set.
     */
    private static Map<String, Bitmap> bitmapCache = new WeakHashMap<String, Bitmap>();
    /**
     * Set once and never cleared in this code, so the two workers are started at most once per
     * process.
     */
    private static boolean workersRunning = false;

    /**
     * Final URL, after any thumbs rewrite. It is the key for requestsMap, the memory cache and the
     * cache file name, and ImageUpdate compares it with a request's URL to detect that the view
     * was rebound.
     */
    private String url;
    /**
     * When useDefinedUriFlag is set, a downloaded image is copied to this content URI instead of
     * being renamed into the cache. setSafeImageURI decodes from it in preference to its argument
     * whenever it is non-null.
     */
    public Uri fileUri;
    /**
     * Placeholder taken from android:src. It is shown while downloading and after a decode error,
     * and it stays 0 when that attribute is missing or the view is built in code.
     */
    public int mResId;
    /**
     * Chooses half of the configured larger size as the thumbs dimension when no explicit or
     * measured size applies.
     */
    protected boolean thumbsIconFlag;
    /**
     * Chooses twice the configured larger size as the thumbs dimension when neither an explicit
     * size nor the icon flag applies.
     */
    protected boolean thumbsSafeFlag;
    /**
     * Uses the view's laid-out size as the thumbs dimension, once it is non-zero.
     */
    protected boolean askThumbsImageSizeFlag;
    private boolean pngFlag;
    private boolean useDefinedUriFlag;
    private boolean cacheInMemoryFlag;
    /**
     * Number of extra attempts after a socket or connection-pool timeout. It is copied into a
     * request when that request is created.
     */
    private int timeoutRetries;
    private Drawable mShadow = null;
    private boolean persistent;
    private boolean disableDownloadProgress;
    /**
     * Extra key hashed into the cache file name after a dot. deletePersistentsNotInUse matches
     * files on this part.
     */
    private String persistentImageId;
    /**
     * Must be the name of a ScaleType constant, since it is passed to ScaleType.valueOf when a
     * bitmap is set.
     */
    private String scaleTypeAfterDownloading;
    /**
     * Id of a view under the parent that is switched from INVISIBLE to VISIBLE when a bitmap is
     * set; 0 disables this.
     */
    private int hiddenOverlay;
    /**
     * Adds optim=1 to the thumbs URL built by setImageURI.
     */
    private boolean optimFlag;

    /**
     * The image size refers to the larger dimension in the aspect ratio.
     */
    private Integer imageSize;

    /**
     * A value of -1 means no explicit size. When only one of the two is positive, setImageURI
     * copies it into the other.
     */
    protected int imageWidth = -1;
    protected int imageHeight = -1;
    /**
     * Appended to the URL before MD5 hashing in getMd5Hash.
     */
    private static final String thumbsHashKey = "THUMBS_HASH_KEY_PLACEHOLDER";

    /**
     * Quality value passed into the thumbs URL template.
     */
    private int mQuality = DEFAULT_QUALITY;

    /*AsyncImageView Crop*/
    private Integer cropStartX;
    /**
     * Together with cropStartX, this is the width and height of the top-left region that is kept.
     * null means no crop on that axis.
     */
    private Integer cropStartY;
    private boolean useFadeAnimation;
    /**
     * Loaded only by the XML path, and only when useFadeAnimation is set.
     */
    private Animation fadeInAnimation;

    /**
     * Constructor
     * 
     * @param context The context.
     */
    public AbstractAsyncImageView(final Context context) {
        // Built in code, all flags stay false here, so no thumbs rewrite happens unless an
        // explicit size or a flag is set before setImageURI. Inflated views, by contrast, default
        // thumbsIconFlag to true.
        super(context);
    }

    /**
     * Fixes the thumbs dimensions up front. A value below 1 for either one is replaced by the
     * other when setImageURI runs.
     */
    public AbstractAsyncImageView(Context context, int width, int height) {
        super(context);
        this.imageWidth = width;
        this.imageHeight = height;
    }

    /**
     * Constructor
     * 
     * Inflates a new AsyncImageView from the resource layout.
     * 
     * @param context The Context the view is running in, through which it can access the current theme, resources,
     *            etc.
     * @param attrs The attributes of the XML tag that is inflating the view.
     */
    public AbstractAsyncImageView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        // Reads the view's custom attributes. When attrs is null, the defaults of the plain
        // constructor remain.
        parseAtributes(attrs);
    }

    /**
     * Constructor
     * 
     * Inflates a new AsyncImageView from the resource layout, to which a style is applied.
     * 
     * @param context The Context the view is running in, through which it can access the current theme, resources,
     *            etc.
     * @see #AbstractAsyncImageView(Context, AttributeSet)
     * @param attrs The attributes of the XML tag that is inflating the view.
     * @param defStyle An attribute in the current theme that contains a reference to a style resource that supplies
     *            default values for the view. Can be 0 to not look for defaults.
     */
    public AbstractAsyncImageView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        parseAtributes(attrs);
    }

    /**
     * Copies the AsyncImageView styleable attributes into fields. Its defaults are thumbs icon on,
     * quality 85, no retries and no crop.
     */
    private void parseAtributes(AttributeSet attrs) {
        if (attrs == null) {
            Log.v(TAG, "parseAtributes() - Attrs are NULL.");
        } else {
            // Reads android:src as a resource id straight from the raw attributes, with 0 when it
            // is absent.
            mResId = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "src", 0);
            TypedArray styledAttributes = getContext().obtainStyledAttributes(attrs, R.styleable.AsyncImageView);
            thumbsIconFlag = styledAttributes.getBoolean(R.styleable.AsyncImageView_thumbs_icon, true);
            thumbsSafeFlag = styledAttributes.getBoolean(R.styleable.AsyncImageView_thumbs_safe, false);
            askThumbsImageSizeFlag = styledAttributes.getBoolean(R.styleable.AsyncImageView_ask_thumbs_image_size, false);
            // Layout sizes are read only on request. The helpers return -1 when the value cannot
            // be read as a dimension, and setImageURI then treats it as unset.
            if (askThumbsImageSizeFlag) {
            	imageWidth = getMyWidth(styledAttributes);
            	imageHeight = getMyHeight(styledAttributes);
            	Log.v(TAG, "parseAtributes() - askThumbsImageSizeFlag is true and imageWidth="+imageWidth+", imageHeight="+imageHeight);
            }
            pngFlag = styledAttributes.getBoolean(R.styleable.AsyncImageView_png, false);
            useDefinedUriFlag = styledAttributes.getBoolean(R.styleable.AsyncImageView_use_defined_uri, false);
            cacheInMemoryFlag = styledAttributes.getBoolean(R.styleable.AsyncImageView_cache_in_memory, false);
            timeoutRetries = styledAttributes.getInt(R.styleable.AsyncImageView_timeout_retries, 0);
            mShadow = styledAttributes.getDrawable(R.styleable.AsyncImageView_shadow);
            mQuality = styledAttributes.getInt(R.styleable.AsyncImageView_quality, DEFAULT_QUALITY);
            // The dimension is converted to pixels and truncated to int. -1 marks unset and is
            // turned into null below.
            cropStartX = (int)styledAttributes.getDimension(R.styleable.AsyncImageView_crop_start_x, -1);
            cropStartY = (int)styledAttributes.getDimension(R.styleable.AsyncImageView_crop_start_y, -1);
            useFadeAnimation = styledAttributes.getBoolean(R.styleable.AsyncImageView_use_fade_animation, false);
            persistent = styledAttributes.getBoolean(R.styleable.AsyncImageView_persistent, false);
            disableDownloadProgress = styledAttributes.getBoolean(R.styleable.AsyncImageView_disable_download_progress, false);
            scaleTypeAfterDownloading = styledAttributes.getString(R.styleable.AsyncImageView_scale_type_after_downloading);
            hiddenOverlay = styledAttributes.getResourceId(R.styleable.AsyncImageView_hidden_overlay_id, 0);
            optimFlag = styledAttributes.getBoolean(R.styleable.AsyncImageView_optim, false);
            if (useFadeAnimation) {
                fadeInAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.fade_in);
            }
            if (cropStartX == -1) {
                cropStartX = null;
            }
            if (cropStartY == -1) {
                cropStartY = null;
            }
            if (Log.isVerbose()) Log.v(TAG, "parseAtributes() - ThumbsIcon=" + thumbsIconFlag + "; ThumbsSafe=" + thumbsSafeFlag + "; PNG="
                    + pngFlag + "; URI=" + useDefinedUriFlag + "; TimeoutRetries=" + timeoutRetries + "; Shadow="
                    + mShadow + "; Quality=" + mQuality + "; CropStartX=" + cropStartX + "; CropStartY=" + cropStartY
                    + "; useFadeAnimation=" + useFadeAnimation + "; persistent=" + persistent + "; disableDownloadProgress="
                    + disableDownloadProgress + "; scaleTypeAfterDownloading=" + scaleTypeAfterDownloading + "; optimFlag=" + optimFlag);
            // The array is returned to the pool and must not be read after this call.
            styledAttributes.recycle();
        }
    }

	/**
	 * Returns the layout_height in pixels, or -1 when the attribute is missing or not a dimension.
	 * Every failure is logged and swallowed.
	 */
	private int getMyHeight(TypedArray styledAttributes) {
		int myHeight=-1;
		try {
			myHeight = (int)styledAttributes.getDimension(R.styleable.AsyncImageView_android_layout_height, -1);
        } catch (Resources.NotFoundException e) {
        	Log.w(TAG, "getMyHeight() - Could not get layout_height: ");
        } catch (UnsupportedOperationException e) {
        	Log.w(TAG, "getMyHeight() - UnsupportedOperationException. Could not get layout_height: ");
        } catch (Exception e) {
        	Log.w(TAG, "getMyHeight() - Exception. Could not get layout_height: ");
        }
		
		return myHeight;
	}

	/**
	 * Width counterpart of getMyHeight, with the same -1 result on any failure.
	 */
	private int getMyWidth(TypedArray styledAttributes) {
		int myWidth=-1;
		try {
			myWidth = (int)styledAttributes.getDimension(R.styleable.AsyncImageView_android_layout_width, -1);
        } catch (Resources.NotFoundException e) {
			Log.w(TAG, "getMyWidth() - NotFoundException. Could not get layout_width.");
        } catch (UnsupportedOperationException e) {
			Log.w(TAG, "getMyWidth() - UnsupportedOperationException. Could not get layout_width.");
        } catch (Exception e) {
			Log.w(TAG, "getMyWidth() - Exception. Could not get layout_width.");
        }
		
		return myWidth;
	}

    /*
     * (non-Javadoc)
     * 
     * @see android.widget.ImageView#onDetachedFromWindow()
     */
    @Override
    protected void onDetachedFromWindow() {
        Log.v(TAG, "onDetachedFromWindow() - Detaching from window. Will call GC !!! ============================");
        // The request is left while url still holds the bound address. A worker then drops or
        // aborts that request once no views remain in it.
        cancelUrlRequest();
        // Drawables are released so the bitmap is no longer referenced by the detached view.
        setImageDrawable(null);
        setBackgroundDrawable(null);
        System.gc();
    }

    /**
     * Deletes files in the persistent folder whose id part is not in the list, and returns how
     * many files were not deleted. A null or empty list deletes nothing and returns 0. The
     * caller's list is changed in place: entries become hex hashes, and each matched entry is
     * removed.
     */
    public static int deletePersistentsNotInUse(Context context, ArrayList<String> persistentsInUse) {
        int numOfFilesLeft = 0;

        Log.v(TAG, "deletePersistentsNotInUse() - Received a list of " + (persistentsInUse != null ? persistentsInUse.size() : 0) + " images in use");
        if (persistentsInUse != null && !persistentsInUse.isEmpty()) {
            for (int i = 0; i < persistentsInUse.size(); i++) {
                // Each id is turned into the same hex hashCode that getFileName puts after the
                // dot. For example, "a" has hashCode 97 and becomes "61".
                persistentsInUse.set(i, Integer.toHexString(persistentsInUse.get(i).hashCode()));
            }

            File dir = getCacheDir(context, true);
            // getCacheDir has just created the folder if it was missing, so this is normally true.
            if (dir.exists()) {
                String dirPath = getCacheDirPath(context, true);
                int numFiles = 0;
                String[] files = dir.list();
                // Each file's own name is used to decide, so temporary "tmp" files are judged the
                // same way.
                for (String file : files) {
                    File fn = null;
                    try {
                        fn = new File(dirPath + File.separator + file);
                        if (fn != null && isFileForDeletion(persistentsInUse, file)) {
                            if (fn.delete()) {
                                Log.v(TAG, "deletePersistentsNotInUse() - Deleted file " + file);
                                numFiles++;
                            }
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "deletePersistentsNotInUse() - Exception in creating file", e);
                    }
                }
                // Kept files count as left, as do failed deletes. The error log therefore fires
                // whenever any image is still in use.
                numOfFilesLeft = files.length - numFiles;
                if (numOfFilesLeft != 0) {
                    Log.e(TAG, "deletePersistentsNotInUse() - A total of " + numFiles + " files were deleted in the persistent folder which contained " + files.length + " initially. A number of " + numOfFilesLeft + " files remained.");
                } else {
                    Log.v(TAG, "deletePersistentsNotInUse() - All images were deleted in the persistent folder. Total: " + numFiles);
                }
            }
        }

        return numOfFilesLeft;
    }

    /**
     * Returns true when the id part of fileName is not in the list. The id is the text after the
     * first dot, or the whole name when there is no dot. A match consumes the list entry, so a
     * second file with the same id is deleted: for "x.61" and "tmpx.61", the first one seen is
     * kept.
     */
    private static boolean isFileForDeletion(ArrayList<String> markedForDeletionIds, String fileName) {
        boolean isFromFile = false;
        String idOfFile = fileName.substring(fileName.indexOf(".") + 1, fileName.length());
        Log.v(TAG, "isFileForDeletion() - FileName=" + fileName+", ID="+idOfFile);
        if (!markedForDeletionIds.remove(idOfFile)) {
            isFromFile = true;
        }
        return isFromFile;
    }

    /**
     * The id is stored before delegating because the cache lookup, the file name and any new
     * request all read it. It also stays set for later setImageURI calls.
     */
    public void setImageURI(Uri uri, String persistentImageId) {
        Log.v(TAG, "setImageURI() - URI=" + uri+", persistentImageId="+persistentImageId);
    	this.persistentImageId = persistentImageId;
        setImageURI(uri);
    }
    
    /**
     * Fetches the image at the requested URI. Images already in the cache are set right away; otherwise the image is
     * downloaded in background and cached.
     */
    @Override
    public void setImageURI(Uri uri) {
        Log.v(TAG, "setImageURI() - URI=" + uri);
        // The old request is left first, so a view that is rebound stops receiving progress for
        // its previous image.
        cancelUrlRequest();
        if (uri != null && ("http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme()))) {
            url = uri.toString();
            // Mirrors a single given side. For example, width 200 and height -1 become 200 by 200.
            if (imageWidth > 0 || imageHeight > 0) {
                if (imageWidth < 1) {
                    imageWidth = imageHeight;
                } else if (imageHeight < 1) {
                    imageHeight = imageWidth;
                }
            }

            // Because inflated views default thumbsIconFlag to true, most XML views go through
            // this rewrite.
            if (imageWidth > 0 || askThumbsImageSizeFlag || thumbsIconFlag || thumbsSafeFlag) {
                // The hash is computed from the original URL before it is replaced by the thumbs
                // URL.
                String hash = getMd5Hash(url, uri);
                // The template receives height, then width, then quality, then the URL-encoded
                // original followed by the optional h, png and optim parameters. The result is the
                // key that every cache and request lookup uses.
                url = getContext().getString(R.string.thumbs, getThumbsImageHeight(), getThumbsImageWidth(), mQuality, URLEncoder.encode(url) + (TextUtils.isEmpty(hash) ? "" : "&h=" + hash) + (this.pngFlag ? "&png=1" : "") + (this.optimFlag ? "&optim=1" : ""));
            }

            if (Log.isDebug()) {
                if (!uri.toString().equals(url)) {
                    Log.v(TAG, "setImageURI() - New URL=" + url);
                }
            }

            // A cache hit is shown right away. Otherwise the placeholder is set at level 0, so a
            // level-aware drawable can show progress up to ImageUpdate.LEVEL_LIMIT, and the
            // download is queued.
            if (!updateCachedUrl(this.persistent, scaleTypeAfterDownloading, hiddenOverlay)) {
                setSafeImageResource(mResId);
                setImageLevel(0);
                makeUrlRequest();
            }
        } else if (uri!=null && "file".equalsIgnoreCase(uri.getScheme())) {
        	// The path is reparsed into a URI without a scheme, so decode(Uri) reads it with a
        	// FileInputStream rather than the content resolver.
        	Uri fileUri = Uri.parse(uri.getPath());
            setSafeImageURI(fileUri);
        } else {
            // Other schemes, such as content, go through the content resolver in decode.
            setSafeImageURI(uri);
        }
    }

    /**
     * Returns null for an empty URL, for hosts containing the fixed domain string, or when hashing
     * throws. Otherwise it returns the MD5 of the URL plus the key as 32 lowercase hex digits.
     */
    private String getMd5Hash(String thumbsUrl, Uri origUri) {
        String MD5 = null;

        if (TextUtils.isEmpty(thumbsUrl)) {
            return MD5;
        }

        String imageHost = origUri.getHost();
        if (imageHost.contains("sapo.pt")) {
            return MD5;
        }

        Log.d(TAG, "getMd5Hash() - Host is not sapo.pt. Host: " + imageHost);

        String hashBase = thumbsUrl + AbstractAsyncImageView.thumbsHashKey;
        try {
            MessageDigest md;
            md = MessageDigest.getInstance("MD5");
            md.update(hashBase.getBytes(), 0, hashBase.length());

            MD5 = new BigInteger(1, md.digest()).toString(16);
            // BigInteger drops leading zero nibbles, so a 30-digit result gets two zeros prepended
            // to reach 32.
            while (MD5.length() < 32) {
                MD5 = "0" + MD5;
            }

            Log.d(TAG, "getMd5Hash() - MD5: " + MD5);
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, "getMd5Hash() - NoSuchAlgorithmException.", e);
        } catch (Exception e) {
            Log.e(TAG, "getMd5Hash() - Exception.", e);
        }

        return MD5;
    }

    /**
     * Get the width to ask for the thumbs service.
     * 
     * @return an int with the width to ask for the thumbs service.
     */
    protected int getThumbsImageWidth() {
    	int thumbsWidth;
    	if(imageWidth > 0) {
    		thumbsWidth = imageWidth;
    	} else {
        	int maxSize = ImageSizeLimitsConfiguration.getInstance(this.getContext().getApplicationContext()).getLargerSize();
        	thumbsWidth = getWidth();
        	Log.v(TAG, "getThumbsImageWidth() - Width=" + getWidth() + ", Height=" + getHeight());
        	if (askThumbsImageSizeFlag && thumbsWidth > 0) {
        		Log.v(TAG, "getThumbsImageWidth() - askThumbsImageSizeFlag: viewWidth: " + thumbsWidth);
        	} else if (thumbsIconFlag) {
                thumbsWidth = maxSize / 2;
        	} else if (thumbsSafeFlag) {
                thumbsWidth = maxSize * 2;
        	} else {
        		if (thumbsWidth == 0) {
                    thumbsWidth = maxSize;
        		}
        		Log.v(TAG, "getThumbsImageWidth() - Default: viewWidth=" + thumbsWidth);
            }
    	}
    	return thumbsWidth;
    }

    /**
     * Get the height to ask for the thumbs service.
     * 
     * @return an int with the height to ask for the thumbs service.
     */
    protected int getThumbsImageHeight() {
    	int thumbsHeight;
    	if(imageHeight > 0) {
    		thumbsHeight = imageHeight;
    	} else {
        	int maxSize = ImageSizeLimitsConfiguration.getInstance(this.getContext().getApplicationContext()).getLargerSize();
        	thumbsHeight = getHeight();
        	Log.v(TAG, "getThumbsImageHeight() - Width=" + getWidth() + ", Height=" + getHeight());
        	if (askThumbsImageSizeFlag && thumbsHeight > 0) {
        		Log.v(TAG, "getThumbsImageWidth() - askThumbsImageSizeFlag: viewHeight: " + thumbsHeight);
        	} else if (thumbsIconFlag) {
                thumbsHeight = maxSize / 2;
        	} else if (thumbsSafeFlag) {
                thumbsHeight = maxSize * 2;
        	} else {
        		if (thumbsHeight == 0) {
                    thumbsHeight = maxSize;
        		}
        		Log.v(TAG, "getThumbsImageHeight() - Default: viewHeight=" + thumbsHeight);
            }
    	}
    	return thumbsHeight;
    }
    
    /**
     * Decodes a local or content image synchronously on the calling thread. An IOException falls
     * back to the placeholder at level 0.
     */
    private void setSafeImageURI(Uri uri) {
        Log.v(TAG, "setSafeImageURI() - Setting image with URI: " + uri.toString());
        try {
            Bitmap bitmap;
            if (fileUri != null) {
                bitmap = decode(fileUri);
            } else {
                bitmap = decode(uri);
            }
            setSafeImageBitmap(bitmap, scaleTypeAfterDownloading, hiddenOverlay);
        } catch (IOException e) {
            Log.e(TAG, "setSafeImageURI() - Error setting image Uri", e);
            setSafeImageResource(mResId);
            setImageLevel(0);
        }
    }

    /**
     * Goes straight to ImageView, so any override of setImageResource further down the hierarchy
     * is not involved.
     */
    protected void setSafeImageResource(int resId) {
        super.setImageResource(resId);
    }

    /**
     * Joins or creates the shared request under lock. The options in a new request come from the
     * view that creates it, and views that join later share them. A second view with persistent
     * set still gets the file saved where the first view chose.
     */
    private void makeUrlRequest() {
        // Make sure that we register in all requests for our image url
        UrlRequest req;
        synchronized (lock) {
            if ((req = requestsMap.get(url)) != null) {
                Log.v(TAG, "makeUrlRequest() - We have an URL Request stored in the requestsMap.");
                // Without this check a view could be listed twice, be updated twice per post, and
                // stay listed after one cancelUrlRequest.
                if (!req.iviews.contains(this)) {
                    req.iviews.add(this);
                }
            } else {
                Log.v(TAG, "makeUrlRequest() - We DON'T have an URL Request stored in the requestsMap.");
                // If we are not already on the list to be fetched, get us there
                req = new UrlRequest();
                req.url = url;
                if (useDefinedUriFlag) {
                    req.fileUri = fileUri;
                }
                req.retries = timeoutRetries;
                req.persistent = this.persistent;
                req.disableDownloadProgress = this.disableDownloadProgress;
                req.persistentImageId = this.persistentImageId;
                req.iviews.add(this);
                // The client is obtained here on the calling thread but executed later on a worker
                // thread.
                req.httpClient = getHttpClient();
                req.scaleTypeAfterDownloading = this.scaleTypeAfterDownloading;
                req.hiddenOverlay = this.hiddenOverlay;
                req.enableTrafficStatsIfPossible = AbstractAsyncImageView.this.enableTrafficStatsIfPossible();

                // Map and queue are updated inside the same lock that workers take, so a worker
                // never sees a queued request that is missing from the map.
                requestsMap.put(url, req);
                requestsQueue.add(req);

                // Called while lock is held. This nests the class monitor of startUrlFetcher
                // inside lock.
                startUrlFetcher(getContext());
            }
        }
    }

    /**
     * Starts two ImageDownloader workers the first time it runs while asyncImageViewlock is free.
     * When the lock is held, queued requests wait until unlockAsyncImageViewWorkers calls it
     * again. Workers never check the lock, so once started they are not paused by it.
     */
    private static synchronized void startUrlFetcher(Context context) {
    	if(!asyncImageViewlock.isLocked()) {
	        if (!workersRunning) {
	        	workersRunning = true;
	            Log.v(TAG, "startUrlFetcher() - Starting Workers");
	            // Each worker's Handler binds to the looper of the thread running this code, and
	            // all its ImageUpdate posts run there.
	            new ImageDownloader(getCacheDir(context, false), getCacheDir(context, true)).start();
	            new ImageDownloader(getCacheDir(context, false), getCacheDir(context, true)).start();
	        }
    	} else {
    		Log.v(TAG, "startUrlFetcher() - AsyncImageView is locked!");
    	}
    }
    
    /**
     * Holding this only delays the first start of the workers. It must be paired with
     * unlockAsyncImageViewWorkers on the same thread.
     */
    public static void lockAsyncImageViewWorkers(Context context) {
    	Log.v(TAG, "lockAsyncImageViewWorkers() - Start");
    	asyncImageViewlock.lock();
    }
    
    public static void unlockAsyncImageViewWorkers(Context context) {
    	Log.v(TAG, "unlockAsyncImageViewWorkers() - Start");
    	asyncImageViewlock.unlock();
        // Retries the start so that requests queued while locked begin downloading.
        startUrlFetcher(context);
    }
    
    /**
     * Sets the {@link #thumbsIconFlag} to <code>flag</code>
     * 
     * @param flag Flag to be set, defining if it is a small sized thumb image.
     */
    public void setThumbsIconFlag(boolean flag) {
        thumbsIconFlag = flag;
    }

    /**
     * Sets the {@link #thumbsSafeFlag} to <code>flag</code>
     * 
     * @param flag Flag to be set, defining if it is a thumb safe.
     */
    public void setThumbsSafeFlag(boolean flag) {
        thumbsSafeFlag = flag;
    }

    public void setAskThumbsImageSizeFlag(boolean flag) {
        this.askThumbsImageSizeFlag = flag;
    }
    
    /**
     * @param retries If a thumbs image request times out, how many more times we should try to download the image.
     */
    public void setTimeoutRetries(int retries) {
        timeoutRetries = retries;
    }

    /**
     * Sets the maximum size the image should possess either it's width or height. The image size refers to the larger
     * dimension in the aspect ratio.
     * 
     * @param imageSize The maximum size the image height or width should posses.
     * @see #imageSize
     */
    public void setImageSize(Integer imageSize) {
        // setMaxSize fills this only when it is null or 0, so the size first computed is reused
        // for every later decode.
        this.imageSize = imageSize;
    }

    public void setPngFlag(boolean pngFlag) {
        this.pngFlag = pngFlag;
    }

    /**
     * Checks only the normal, non-persistent cache path, and only that the file exists, not that
     * it decodes.
     */
    public synchronized boolean isCachedBitmapAvailable() {
        boolean res = false;
        if (!TextUtils.isEmpty(url)) {
            String filePath = getFilepath();
            Log.v(TAG, "isCachedBitmapAvailable() - FileName = "+filePath);
            if (!TextUtils.isEmpty(filePath)) {
                File file = new File(filePath);
                res = file.exists();
            }
        }
        return res;
    }

    /**
     * Prepares url without showing, cancelling or requesting anything, and only for plain http.
     * Unlike setImageURI, it adds no h or optim parameter and does not mirror the width and
     * height, so the URL and cache name it builds can differ from setImageURI's for the same
     * source.
     */
    public synchronized void setUrl(Uri uri) {
        Log.v(TAG, "setUrl() - URL="+uri);
        if (uri != null && "http".equalsIgnoreCase(uri.getScheme())) {
            String thumbsUrl = null;
            this.url = uri.toString();
            if (imageWidth > 0 || askThumbsImageSizeFlag || thumbsIconFlag || thumbsSafeFlag) {
                thumbsUrl = getContext().getString(R.string.thumbs, getThumbsImageHeight(), getThumbsImageWidth(), mQuality,  URLEncoder.encode(url) + (this.pngFlag ? "&png=1" : ""));
            }

            if (thumbsUrl != null && !url.equals(thumbsUrl)) {
                url = thumbsUrl;
                if (Log.isVerbose()) Log.v(TAG, "setUrl() - New URL=" + url);
            }
        }
    }

    /**
     * Queues the current url even if the file is already cached. It is meant to follow setUrl.
     */
    public synchronized void downloadImage() {
        if (!TextUtils.isEmpty(url)) {
            if (Log.isVerbose()) Log.v(TAG, "downloadImage() - URL="+url);
            makeUrlRequest();
        }
    }

    /**
     * Override this to have the image downloads tagged with TrafficStats.
     * 
     * @return <code>true</code> if TrafficStats tagging is enabled, <code>false</code> otherwise
     */
    public boolean enableTrafficStatsIfPossible() {
        return false;
    }

    /**
     * Updates the view to contain the cached url, if any.
     * 
     * @return <code>true</code> if the image was handled from the cache
     */
    private boolean updateCachedUrl(boolean persistent, String scaleTypeAfterDownloading, int overlayId) {
        boolean handledCache = true;
        Bitmap bmp = null;

        if (cacheInMemoryFlag) {
            bmp = getCachedBitmap(url);
        }

        try {
            if (bmp == null) {
                String path = getCachedUrlPath(persistent);
                if (path != null) {
                    Log.v(TAG, "updateCachedUrl() - Image file is in second level cache. FilePath: " + path);
                    // The file is opened twice, once to read bounds and once to decode at the
                    // chosen sample size.
                    bmp = decode(getCachedUrlFile(persistent));
                } else if (useDefinedUriFlag) {
                    Log.v(TAG, "updateCachedUrl() - useDefinedUriFlag is true. FileURI: " + fileUri);
                    bmp = decode(fileUri);
                } else {
                    Log.v(TAG, "updateCachedUrl() - Image file is NOT in the second level cache.");
                    handledCache = false;
                }
            }

            if (bmp != null) {
                Log.v(TAG, "updateCachedUrl() - Bitmap was successfully decoded. Setting image bitmap.");
                setSafeImageBitmap(bmp, scaleTypeAfterDownloading, overlayId);
                if (cacheInMemoryFlag) {
                    // The bitmap is stored under the final URL so later views skip the disk read.
                    cacheBitmap(url, bmp);
                }
            } else if (handledCache) {
                Log.e(TAG, "updateCachedUrl() - There was an error decoding the bitmap! Deleting image file from cache");
                // If we couldn't decode the file into a bitmap, it's probabiliy b/c it's corrupt
                File f = getCachedUrlFile(persistent);
                if (f != null) f.delete();
                handledCache = false;
            }
        } catch (FileNotFoundException e) {
            handledCache = false;
        } catch (Throwable e) {
            Log.e(TAG, "updateCachedUrl() - Error updating cache", e);
        }

        // Reached only after an unexpected error left no bitmap. The placeholder is shown at full
        // level so no progress display remains.
        if (handledCache && bmp == null) {
            super.setImageResource(mResId);
            super.setImageLevel(ImageUpdate.LEVEL_LIMIT);
            super.setBackgroundDrawable(null);
        }

        return handledCache;
    }

    /**
     * Applies, in order, the crop, the scale type, the overlay, the bitmap, the fade and the
     * shadow background. Crop values come from this view, while the scale type and overlay come
     * from the caller, which may be the request.
     */
    protected synchronized void setSafeImageBitmap(Bitmap bmp, String scaleTypeAfterDownloading, int overlayId) {
        if (cropStartX != null || cropStartY != null) {
            bmp = getCropedBitmap(bmp, cropStartX, cropStartY);
        }
        
        if (!TextUtils.isEmpty(scaleTypeAfterDownloading)) {
            // An unknown name makes valueOf throw IllegalArgumentException.
            super.setScaleType(ScaleType.valueOf(scaleTypeAfterDownloading));
        }
        
        // Only an INVISIBLE overlay is switched; a GONE one is left alone.
        if (overlayId != 0 && ((View)this.getParent()).findViewById(overlayId) != null 
            && ((View)this.getParent()).findViewById(overlayId).getVisibility() == View.INVISIBLE) {
            ((View)this.getParent()).findViewById(overlayId).setVisibility(View.VISIBLE);
        }
        super.setImageBitmap(bmp);
        // The fade runs on every bitmap set, cache hits included.
        if (useFadeAnimation) startAnimation(fadeInAnimation);
        if (mShadow != null) {
            Log.v(TAG, "setSafeImageBitmap() - Setting background to " + mShadow);
            // The shadow is applied as a background only once an image is shown.
            super.setBackgroundDrawable(mShadow);
        }
    }

    /**
     * Must run while url still holds the old value, since the request is looked up by it. The map
     * entry goes with the last view only: while other views still wait, a view asking for this URL
     * joins their request instead of starting a second download of it. A worker still holding the
     * old request drops or aborts it once its view list is empty.
     */
    protected void cancelUrlRequest() {
        // Remove us from the view record
        synchronized (lock) {
            UrlRequest req;
            if ((req = requestsMap.get(url)) != null) {
                req.iviews.remove(this);
                // Removal uses the request's own URL, which is the same key it was stored under.
                if (req.iviews.isEmpty()) requestsMap.remove(req.url);
            }
        }
    }

    /**
     * Set the maximum size (imageSize) based on the size of the view, when no image size was provided.
     */
    protected void setMaxSize() {
        // Uses the larger measured side. For example, 300 by 500 gives 500, and an unmeasured view
        // gives the configured larger size.
        if (imageSize == null || imageSize == 0) { // Let some user provide image size
            int size = Math.max(getMeasuredHeight(), getMeasuredWidth());

            if (size == 0) {
                size = ImageSizeLimitsConfiguration.getInstance(this.getContext().getApplicationContext()).getLargerSize();
            }

            setImageSize(size);
        }

    }

    /**
     * Keyed by the final URL, which is the same key updateCachedUrl reads with.
     */
    public synchronized void cacheBitmap(String url, Bitmap bitmap) {
        bitmapCache.put(url, bitmap);
    }

    public synchronized Bitmap getCachedBitmap(String url) {
        return bitmapCache.get(url);
    }

    /**
     * @return The path of the fetched image file that is saved in the internal storage. <code>Null</code> if the url is
     *         empty.
     */
    public String getFilepath(boolean persistent) {
        if (url == null) {
            return null;
        }
        String prefolder = persistent ? CACHE_SUBFOLDER_PERSISTENT : CACHE_SUBFOLDER;
        return getContext().getCacheDir().toString() + File.separator + prefolder + File.separator + getFileName(url, persistentImageId); 
    }

    public String getFilepath() {
        return getFilepath(false);
    }

    /**
     * Gives the hex hashCode of the URL, with ".", plus the hex hashCode of the id when an id is
     * present. Negative hashes print as eight hex digits, for example -1 becomes "ffffffff". URLs
     * with equal hashCodes share one file.
     */
    private static String getFileName(String url, String persistentImageId) {
        if (persistentImageId == null) {
            return Integer.toHexString(url.hashCode());
        } else {
            return Integer.toHexString(url.hashCode())+"."+Integer.toHexString(persistentImageId.hashCode());
        }
    }

    /**
     * Creates the folder when it is missing and ignores whether mkdirs succeeds.
     */
    public static File getCacheDir(Context context, boolean persistent) {
        File cacheDir;
        if (persistent) {
            cacheDir = new File(context.getCacheDir().toString() + File.separator + CACHE_SUBFOLDER_PERSISTENT);
        } else {
            cacheDir = new File(context.getCacheDir().toString() + File.separator + CACHE_SUBFOLDER);
        }
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
        return cacheDir;
    }
    
    /**
     * Same path as getCacheDir, but without touching the file system.
     */
    public static String getCacheDirPath(Context context, boolean persistent) {
        String cacheDir;
        if (persistent) {
            cacheDir = context.getCacheDir().toString() + File.separator + CACHE_SUBFOLDER_PERSISTENT;
        } else {
            cacheDir = context.getCacheDir().toString() + File.separator + CACHE_SUBFOLDER;
        }
        return cacheDir;
    }

    /**
     * Returns the absolute path when the cache file exists, or null otherwise.
     */
    private String getCachedUrlPath(boolean persistent) {
        String res = null;
        File f = new File(getFilepath(persistent));
        if (f.exists()) {
            res = f.getAbsolutePath();
        }
        return res;
    }

    /**
     * Returns null rather than a File when nothing is cached.
     */
    public File getCachedUrlFile(boolean persistent) {
        File res = new File(getFilepath(persistent));
        if (!res.exists()) {
            res = null;
        }
        return res;
    }

    /**
     * getBitmapScale closes the first stream, and decode(InputStream, int) closes the second.
     */
    private Bitmap decode(File file) throws FileNotFoundException, IOException {
        InputStream inputStream = new FileInputStream(file);
        int scale = getBitmapScale(inputStream);
        InputStream inStream = new FileInputStream(file);
        return decode(inStream, scale);
    }

    private Bitmap decode(Uri uri) throws FileNotFoundException, IOException {
        InputStream inputStream;
        int scale;
        // A URI without a scheme is read as a plain path. Every other URI goes through
        // ContentResolver.openInputStream, which is also opened twice.
        if (uri != null && uri.getScheme() == null) {
            inputStream = new FileInputStream(uri.getPath());
            scale = getBitmapScale(inputStream);
            inputStream = new FileInputStream(uri.getPath());
        } else {
        	inputStream = getContext().getContentResolver().openInputStream(uri);
        	scale = getBitmapScale(inputStream);
        	inputStream = getContext().getContentResolver().openInputStream(uri);
        }

        return decode(inputStream, scale);
    }

    /**
     * Reads only the bounds, closes the stream, and picks scale as 2 raised to round(log2(larger
     * side / imageSize)). With imageSize 500: a 2000-pixel side gives 4; 1200 gives log2 of 2.4,
     * about 1.26, so 2; 1500 gives about 1.58, so 4, decoding to 375. Images at or under imageSize
     * keep scale 1.
     */
    private int getBitmapScale(InputStream inputStream) throws IOException {
        Options o = new Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(inputStream, null, o);
        inputStream.close();

        // imageSize must be set before the comparison below, which unboxes it.
        setMaxSize();

        // Find the correct scale value. It should be the power of 2.
        int scale = 1;
        if (o.outHeight > imageSize || o.outWidth > imageSize) {
            scale = (int) Math.pow(2, (int) Math.round(Math.log(imageSize / (double) Math.max(o.outHeight, o.outWidth))
                    / Math.log(0.5)));
        }

        return scale;
    }

    private Bitmap decode(InputStream inputStream, int scale) throws IOException {
        // Decode with inSampleSize
        Bitmap b = BitmapFactory.decodeStream(inputStream, null, new PurgeableOptions(scale));
        inputStream.close();
        return b;
    }

    /**
     * Keeps the top-left cropStartX by cropStartY region, clamped to the bitmap, with null meaning
     * the full side. A 400 by 300 bitmap with x 200 and y null becomes 200 by 300.
     */
    private static Bitmap getCropedBitmap(Bitmap bmp, Integer cropStartX, Integer cropStartY) {
        int w = bmp.getWidth();
        int h = bmp.getHeight();
        if (cropStartX == null || cropStartX >= w) {
            cropStartX = w;
        }
        if (cropStartY == null || cropStartY >= h) {
            cropStartY = h;
        }
        Log.v(TAG, "getCropedBitmap() - Cropping bitmap " + w + "x" + h + " to new size " + cropStartX + "x" + cropStartY);
        Bitmap cropedBmp = Bitmap.createBitmap(bmp, 0, 0, cropStartX, cropStartY);
        return cropedBmp;
    }

    /**
     * Called once per new request on the thread that makes it. The returned client is then
     * executed on a worker thread.
     */
    public abstract HttpClient getHttpClient();

    /**
     * Looks up the inPurgeable field once by reflection, so the code still runs where the field is
     * absent. In that case only inSampleSize is applied.
     */
    private static class PurgeableOptions extends Options {
        private static Field inPurgeable;
        static {
            try {
                inPurgeable = Options.class.getDeclaredField("inPurgeable");
            } catch (Exception e) {
                inPurgeable = null;
            }
        }

        public PurgeableOptions(int scale) {
            super();
            inSampleSize = scale;
            if (inPurgeable != null) {
                try {
                    inPurgeable.setBoolean(this, true);
                } catch (Exception e) {
                    Log.w(TAG, "PurgeableOptions() - Error setting inPurgeable");
                }
            } else {
                Log.v(TAG, "PurgeableOptions() - inPurgeable not supported");
            }
        }
    }

    /**
     * Shared download job. It carries the options of the view that created it, and iviews holds
     * every view waiting for it. iviews is changed under lock and iterated on the UI thread by
     * ImageUpdate.
     */
    private static class UrlRequest {
        public ArrayList<AbstractAsyncImageView> iviews = new ArrayList<AbstractAsyncImageView>();
        public String url;
        public Uri fileUri;
        public int retries;
        public boolean enableTrafficStatsIfPossible;
        public HttpClient httpClient;
        public boolean persistent;
        public String persistentImageId;
        public boolean disableDownloadProgress;
        public String scaleTypeAfterDownloading;
        public int hiddenOverlay;

        /**
         * Hashes by URL, the same key the map uses.
         */
        @Override
        public int hashCode() {
            return url.hashCode();
        }

        @Override
        public boolean equals(Object obj) {
            return url.equals(obj);
        }
    }

    /**
     * Runs on the handler's thread for every view still bound to the request's URL. LEVEL_LIMIT
     * makes the view reload from cache, -1 marks failure by setting the full level, and any other
     * value is a progress level from 0 to 10000.
     */
    private static class ImageUpdate implements Runnable {

        /** Limit set to the level to be used to load the image from the download, setting it ready to be used. */
        public static final int LEVEL_LIMIT = 10000;

        private UrlRequest req;
        private int level;

        public ImageUpdate(UrlRequest req, int level) {
            this.req = req;
            this.level = level;
        }

        public void run() {
            for (AbstractAsyncImageView iview : req.iviews) {
                if (Log.isVerbose()) Log.v(TAG, "ImageUpdate.run() - Post setting the image to views " + req.iviews.size()
                        + ", with level " + level);
                // A view whose url has changed since joining is skipped, so it keeps showing its
                // newer image.
                if (req.url.equals(iview.url)) {
                    if (level == LEVEL_LIMIT) {
                        if (Log.isVerbose()) Log.v(TAG, "ImageUpdate.run() - Post setting the image to views " + req.iviews.size()
                                + ", with level limit (" + level + ")");
                        // When no file was saved, updateCachedUrl returns false and the view keeps
                        // whatever it showed, which after a failure is the placeholder at full
                        // level.
                        iview.updateCachedUrl(req.persistent, req.scaleTypeAfterDownloading, req.hiddenOverlay);
                    } else if (level == -1) {
                        if (Log.isVerbose()) Log.v(TAG, "ImageUpdate.run() - Post setting the image to views " + req.iviews.size()
                                + ", with no level [" + level + "]");
                        iview.setImageLevel(LEVEL_LIMIT);
                    } else {
                        if (Log.isVerbose()) Log.v(TAG, "ImageUpdate.run() - Post setting the image to views " + req.iviews.size()
                                + ", with intermidiate level " + level);
                        iview.setImageLevel(level);
                    }
                } else {
                    Log.v(TAG, "ImageUpdate.run() - View has been rebound.");
                }
            }
        }

    }

    /**
     * Daemon worker that loops forever over requestsQueue. Each worker owns its own read buffer
     * and Handler, so two of them can stream at once.
     */
    protected static class ImageDownloader extends Thread {

        private final int BUFFER_SIZE = 8 * 1024;

        private Handler uiHandler = new Handler();
        private byte[] buffer = new byte[BUFFER_SIZE];
        private File cacheDirNormal;
        private File cacheDirPersistent;

        public ImageDownloader(File cacheDirNormal, File cacheDirPersistent) {
            super("ImageDownloader");
            setDaemon(true);
            this.cacheDirNormal = cacheDirNormal;
            this.cacheDirPersistent = cacheDirPersistent;
        }

        /**
         * Recreates the folders if they were cleared after the worker started.
         */
        public File getCacheDir(boolean persistent) {
            File myCacheDir;
            if (persistent) {
                if (!cacheDirPersistent.exists()) {
                    cacheDirPersistent.mkdirs();
                }
                myCacheDir = cacheDirPersistent;
            } else {
                if (!cacheDirNormal.exists()) {
                    cacheDirNormal.mkdirs();
                }
                myCacheDir = cacheDirNormal;
            }
            return myCacheDir;
        }

        /**
         * Returns the first header's value, or null when the header is absent.
         */
        private String getHeaderValue(HttpResponse response, String headerName) {
            String headerValue = null;
            Header header = response.getFirstHeader(headerName);
            if (header != null) {
                headerValue = header.getValue();
            }

            return headerValue;
        }

        public void run() {
            while (true) {
                UrlRequest req = null;
                FileOutputStream to = null;
                HttpEntity entity = null;
                InputStream from = null;
                HttpResponse response;
                try {
                    // Blocks until a request is available.
                    req = requestsQueue.take();
                    synchronized (lock) {
                        // If every view has left before work starts, the request is dropped and
                        // its map entry removed.
                        if (req.iviews.isEmpty()) {
                            // If all the views were rebound by the time we start downloading the image just drop the request
                            requestsMap.remove(req.url);
                            continue;
                        }
                    }

                    Log.v(TAG, "ImageDownloader.run() - Fetching url=" + req.url);
                    HttpGet httpGet = new HttpGet(req.url);
                    // Socket traffic from this thread is tagged only when the creating view asked
                    // for it.
                    if (req.enableTrafficStatsIfPossible && VersionCodes.SUPPORTS_FROYO) {
                    	TrafficStatsCompat.setThreadStatsTag(TRAFFIC_STATS_TAG.hashCode());
                    	Log.d(TAG, "callWebService() - TrafficStats tag for AsyncImageView is: "+Integer.toHexString(TRAFFIC_STATS_TAG.hashCode()));
                    }
                    response = req.httpClient.execute(httpGet);

                    boolean isValidImage = false;
                    // Accepts only status 200 without a Thumbs header equal to NOK, compared
                    // ignoring case.
                    if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK
                            && !"NOK".equalsIgnoreCase(getHeaderValue(response, "Thumbs"))) {
                        isValidImage = true;
                    }

                    if (!isValidImage) {
                        Log.v(TAG, "ImageDownloader.run() - Bitmap NOK for url=" + req.url);
                        // The body is consumed so the connection returns to the client's pool.
                        response.getEntity().consumeContent();
                        // removeFromMaps posts -1 before the LEVEL_LIMIT post below, so views
                        // first get the full level and then try the cache.
                        removeFromMaps(req);
                        uiHandler.post(new ImageUpdate(req, ImageUpdate.LEVEL_LIMIT));
                    } else {
                        // The temporary file sits in the target folder, so the final rename stays
                        // inside one folder.
                        File tmpFile = new File(getCacheDir(req.persistent) + File.separator + "tmp" + getFileName(req.url, req.persistentImageId));
                        if (tmpFile.exists()) {
                            tmpFile.delete();
                        }
                        tmpFile.createNewFile();
                        to = new FileOutputStream(tmpFile);

                        entity = response.getEntity();
                        // Can be -1 when the server sends no length. Progress is then skipped by
                        // the check below.
                        long read = entity.getContentLength();
                        float percent_complete = 0;
                        float total_read = 0;
                        from = entity.getContent();
                        int numRead = from.read(buffer);
                        while (numRead != -1) {
                            to.write(buffer, 0, numRead);

                            if (!req.disableDownloadProgress) {
                                total_read += numRead;
                                // Level grows from 0 to 10000 with the bytes read. For example,
                                // 5000 of 20000 bytes gives 2500.
                                percent_complete = ((float) ImageUpdate.LEVEL_LIMIT * total_read) / (float) read;
                            }

                            synchronized (lock) {
                                // Checked after every chunk. The exception ends this download
                                // through the generic catch, and there removeFromMaps posts
                                // nothing because no views remain.
                                if (req.iviews.isEmpty()) {
                                    // If all the views were rebound (activity died, changed list elements, etc...) there is no use
                                    // in continuing to download the image
                                    throw new IOException("ImageDownloader.run() - No views interested in this image anymore, no use in downloading anymore.");
                                }
                            	// Without a content length (-1) there is no progress to show.
                            	if (!req.disableDownloadProgress && read > 0) {
                            		uiHandler.post(new ImageUpdate(req, (int) percent_complete));
                            	}
                            }

                            numRead = from.read(buffer);
                        }
                        synchronized (lock) {
                            // The entry is removed under the same lock as the final post, so a
                            // view that joined before this point is included in that post.
                            requestsMap.remove(req.url);
                            if (req.fileUri == null) {
                                String filename = getFileName(req.url, req.persistentImageId);
                                // When the rename fails, the final post still goes out, and
                                // updateCachedUrl then finds no file for these views.
                                if (!tmpFile.renameTo(new File(getCacheDir(req.persistent) + File.separator + filename))) {
                                    if (Log.isWarn()) Log.w(TAG, "ImageDownloader.run() - File NOT renamed. Setting same image to " + req.iviews.size() + " views; filename=" + filename + "; url=" + req.url);
                                }
                            } else {
                                // The image goes to the chosen content URI, opened for writing
                                // through the first waiting view's application context, and the
                                // temporary file is deleted after the copy.
                                ParcelFileDescriptor pfd = req.iviews.get(0).getContext().getApplicationContext().getContentResolver().openFileDescriptor(req.fileUri, "w");
                                FileOutputStream out = new ParcelFileDescriptor.AutoCloseOutputStream(pfd);
                                FileInputStream in = null;
                                try {
                                    in = new FileInputStream(tmpFile);
                                    FileUtils.cp(in, out);
                                    if (tmpFile.exists()) tmpFile.delete();
                                } finally {
                                    if (pfd != null) pfd.close();
                                    if (in != null) in.close();
                                }
                                Log.v(TAG, "ImageDownloader.run() - Image saved to " + req.fileUri);
                            }

                            if (!req.iviews.isEmpty()) {
                                Log.v(TAG, "ImageDownloader.run() - Posting requested image.");
                                uiHandler.post(new ImageUpdate(req, ImageUpdate.LEVEL_LIMIT));
                            } else {
                                Log.v(TAG, "ImageDownloader.run() - Request list is empty. Image probabily was rebound while it was downloading.");
                            }
                        }
                    }
                } catch (SocketTimeoutException e) {
                    // On timeout, the request is queued again at the tail with one fewer retry.
                    // Its map entry stays, so new views can still join it.
                    Log.w(TAG, "ImageDownloader.run() - SocketTimeoutException for URL: " + req.url + ", Available retries=" + req.retries + ".", e);
                    if (req.retries > 0) {
                        synchronized (lock) {
                            // We are the ONLY owner of this request right now so we can and must simply re-add
                            // to the queue.
                            req.retries--;
                            requestsQueue.add(req);
                        }
                    } else {
                        Log.e(TAG, "ImageDownloader.run() - Error downloading image: " + req.url, e);
                        // Retries are used up, so the map entry is dropped and waiting views get
                        // the failure level.
                        removeFromMaps(req);
                    }
                } catch (ConnectionPoolTimeoutException e) {
                    Log.w(TAG, "ImageDownloader.run() - ConnectionPoolTimeoutException for URL: " + req.url + ", Available retries=" + req.retries + ".", e);
                    if (req.retries > 0) {
                        synchronized (lock) {
                            req.retries--;
                            requestsQueue.add(req);
                        }
                    } else {
                        Log.e(TAG, "ImageDownloader.run() - Error downloading image: " + req.url, e);
                        removeFromMaps(req);
                    }
                } catch (Exception e) {
                    // Covers all other errors, including the abort raised when no views remain.
                    Log.e(TAG, "ImageDownloader.run() - Error downloading image: " + req.url, e);
                    removeFromMaps(req);
                } finally {
                    // The traffic tag is cleared on every pass, so it never leaks into the next
                    // request on this thread.
                    if (req.enableTrafficStatsIfPossible && VersionCodes.SUPPORTS_FROYO) TrafficStatsCompat.clearThreadStatsTag();
                    // Ensure the connection gets released to the manager
                    try {
                        // The file stream is flushed and closed, the entity is consumed and the
                        // content stream closed, each time with its own error ignored.
                        if (to != null) {
                            try {
                                to.flush();
                                to.close();
                            } catch (IOException ignored) {
                                // Do nothing
                            }
                        }
                        if (entity != null) {
                            try {
                                entity.consumeContent();
                            } catch (IOException ioe) {
                                // Do nothing
                            }
                        }
                        if (from != null) {
                            from.close();
                        }
                    } catch (IOException e) {
                        /* Ignore */
                    }
                }
            }
        }

        /**
         * Drops the map entry and, when views are still waiting, posts level -1 so their
         * placeholder reaches the full level instead of staying at a partial progress level.
         */
        private void removeFromMaps(UrlRequest req) {
            if (req != null) {
                synchronized (lock) {
                    requestsMap.remove(req.url);
                    if (!req.iviews.isEmpty()) {
                        uiHandler.post(new ImageUpdate(req, -1));
                    }
                }
            }
        }
    }
}
