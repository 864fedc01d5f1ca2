/*
 * Runs off the UI thread to find a playable address for a video by probing redirects with HEAD
 * requests through the supplied client. doInBackground calls downloadVideo, which makes at most
 * two hops. Each hop reads the last Location header and checks whether that address answers 200.
 * The outcome then goes to the subclass's onPostExecute on the UI thread. The result is the final
 * URL, the URL being probed when a request throws, an empty string when downloadVideo itself
 * throws, or null when neither hop got a 200.
 */
package pt.sapo.mobile.android.sapokit.ui.video;

import android.os.AsyncTask;
import android.text.TextUtils;

import java.io.IOException;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpHead;

import pt.sapo.mobile.android.sapokit.common.Log;

/**
 * Resolves the video's redirection by following the Location header with HEAD requests, and hands the resulting
 * URL to onPostExecute.
 */
public abstract class ViewVideoInFroyo extends AsyncTask<Void, Void, String> {
    private static final String TAG = "ViewVideoInFroyo";

    private String video;

    private HttpClient httpClient;

    public ViewVideoInFroyo(String video, HttpClient httpClient) {
        this.httpClient = httpClient;
        this.video = video;
    }

    /**
     * Sends HEAD requests to the video URL, reads the Location headers of the response and checks the last one.
     * 
     * @param httpClient
     * @param video
     * @return the redirect URL answering with status 200, the current URL if a request fails, or null
     * @throws ClientProtocolException
     * @throws IllegalStateException
     * @throws IOException
     * @throws NullPointerException
     */
    private String downloadVideo(HttpClient httpClient, String video) throws ClientProtocolException,
            IllegalStateException, IOException, NullPointerException {
        Log.d(TAG, "aaa");
        Log.d(TAG, "downloadVideo() - Video=" + video);
        String urlTest1 = video;
        String lastHeader = "";
        boolean status = false;

        // At most two rounds: video leads to L1, and if HEAD L1 gives 302, urlTest1 becomes L1 and
        // round two probes L1 to reach L2; if L2 is not 200 either, the loop ends with status
        // false and null is returned.
        for (int i = 0; false == status && i < 2; i = i + 1) {
            HttpResponse response;
            StatusLine statusLine;
            int statusCode;
            try {
                HttpHead urlTest1Request = new HttpHead(urlTest1);
                response = httpClient.execute(urlTest1Request);
            } catch (Exception e) {
                Log.e(TAG, "downloadVideo() - Exception. Returning with no video.");
                // Returns the address whose HEAD request failed, so a network error yields a URL
                // rather than null.
                return urlTest1;
            }
            // Reset each round so a response without Location headers does not reuse the previous
            // hop's target; with several headers the last one wins.
            lastHeader = "";
            for (Header h : response.getHeaders("Location")) {
                lastHeader = h.getValue();
                Log.d(TAG, "downloadVideo() - Header=" + lastHeader);
            }
            Log.d(TAG, "downloadVideo() - Last header=" + lastHeader);

            try {
                HttpHead redirect = new HttpHead(lastHeader);
                response = httpClient.execute(redirect);
            } catch (Exception e) {
                Log.e(TAG, "downloadVideo() - Exception. Returning with no video.");
                return urlTest1;
            }
            statusLine = response.getStatusLine();
            statusCode = statusLine.getStatusCode();
            if (statusCode == HttpStatus.SC_OK) {
                Log.d(TAG, "downloadVideo() - Status OK");
                status = true;
            } else {
                Log.d(TAG, "downloadVideo() - Status NOK. Status=" + statusCode);
                urlTest1 = lastHeader;
            }
        }
        if (true == status) {
            return lastHeader;
        } else {
            return null;
        }
    }

    @Override
    protected String doInBackground(Void... params) {
        // Starts empty so any exception below leaves an empty result, which isEmpty treats the
        // same as the null of a failed redirect check.
        String res = "";
        try {
            res = downloadVideo(httpClient, video);
        } catch (ClientProtocolException e) {
            Log.e(TAG, "doInBackground() - ClientProtocolException. Video download error.", e);
        } catch (IllegalStateException e) {
            Log.e(TAG, "doInBackground() - IllegalStateException- Video download error.", e);
        } catch (IOException e) {
            Log.e(TAG, "doInBackground() - IOException. Video download error.", e);
        } catch (NullPointerException e) {
            Log.e(TAG, "doInBackground() - NullPointerException. Video download error.", e);
        } catch (Exception e) {
            Log.e(TAG, "doInBackground: Exception. Video download error.", e);
        }

        if (TextUtils.isEmpty(res)) {
            Log.d(TAG, "doInBackground() - No redirect.");
        } else {
            Log.d(TAG, "doInBackground() - Redirecting to " + res);
        }

        return res;
    }

    public static final String REDIRECT = "canPlay";

    /**
     * Runs on the UI thread with the value from doInBackground, which may be a URL, empty or null.
     */
    @Override
    abstract protected void onPostExecute(String result);
}
