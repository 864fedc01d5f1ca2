package pt.sapo.mobile.android.sapokit.http;

import android.content.Context;

import java.util.HashMap;

/**
 * The timeouts an {@link MyHttpClient} is built with: one value, in milliseconds, for connecting, for each wait for
 * data and for waiting on a free pooled connection.
 */
public class HttpClientConfigurationV2 {

    /** Timeout used when the caller gives none, in milliseconds. */
    private static final int DEFAULT_TIMEOUT = 10000;

    /**
     * One instance per timeout, so that callers asking for the same timeout share one client.
     */
    private static HashMap<Integer, HttpClientConfigurationV2> mInstances = new HashMap<Integer, HttpClientConfigurationV2>();

    private final int mTimeout;

    private HttpClientConfigurationV2(int timeoutMillis) {
        mTimeout = timeoutMillis;
    }

    public static HttpClientConfigurationV2 getInstance(Context context) {
        return getInstance(context, DEFAULT_TIMEOUT);
    }

    public static synchronized HttpClientConfigurationV2 getInstance(Context context, int timeoutMillis) {
        HttpClientConfigurationV2 instance = mInstances.get(timeoutMillis);
        if (instance == null) {
            instance = new HttpClientConfigurationV2(timeoutMillis);
            mInstances.put(timeoutMillis, instance);
        }
        return instance;
    }

    public int getConnectionTimeout() {
        return mTimeout;
    }

    public int getSocketTimeout() {
        return mTimeout;
    }
}
