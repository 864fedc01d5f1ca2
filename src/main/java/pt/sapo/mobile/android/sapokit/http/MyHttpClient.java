/*
 * Keeps one shared connection pool per timeout configuration and hands out at most two long-lived
 * clients on it: one that follows redirects and one that does not. getInstance finds or builds the
 * holder for a configuration. HttpClientConfigurationV2 keeps one instance per timeout, so the map
 * in effect holds one pool per timeout. The pool and both clients' route planners share the scheme
 * registry, so a scheme added through getHttpClient is known to every user of the pool.
 */
package pt.sapo.mobile.android.sapokit.http;

import java.util.HashMap;

import org.apache.http.client.HttpClient;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.ProxySelectorRoutePlanner;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

import pt.sapo.mobile.android.sapokit.common.Log;

/**
 * One thread-safe pool of connections per {@link HttpClientConfigurationV2}. The clients handed out share that pool
 * and its timeouts; they differ only in whether they follow redirects.
 */
public class MyHttpClient {

    private static final String TAG = "MyHttpClient";

    /** Pool limits: total, and per target host. */
    private static final int MAX_TOTAL_CONNECTIONS = 20;
    private static final int MAX_CONNECTIONS_PER_ROUTE = 10;

    /**
     * The map is keyed by the configuration object itself, because HttpClientConfigurationV2 does
     * not override equals or hashCode.
     */
    private static HashMap<HttpClientConfigurationV2, MyHttpClient> mInstances = new HashMap<HttpClientConfigurationV2, MyHttpClient>();

    private final HttpClientConfigurationV2 mConfiguration;
    private final SchemeRegistry mSchemeRegistry;
    private final ThreadSafeClientConnManager mConnectionManager;
    private DefaultHttpClient mRedirectingClient;
    private DefaultHttpClient mNonRedirectingClient;

    private MyHttpClient(HttpClientConfigurationV2 configuration) {
        mConfiguration = configuration;
        mSchemeRegistry = new SchemeRegistry();
        mSchemeRegistry.register(new Scheme("http", 80, PlainSocketFactory.getSocketFactory()));
        mSchemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
        HttpParams params = new BasicHttpParams();
        ConnManagerParams.setMaxTotalConnections(params, MAX_TOTAL_CONNECTIONS);
        ConnManagerParams.setMaxConnectionsPerRoute(params, new ConnPerRouteBean(MAX_CONNECTIONS_PER_ROUTE));
        // ThreadSafeClientConnManager lets many threads use the clients at once. Both limits apply
        // together: at most 10 open connections go to one host, and at most 20 in all.
        mConnectionManager = new ThreadSafeClientConnManager(params, mSchemeRegistry);
    }

    public static synchronized MyHttpClient getInstance(HttpClientConfigurationV2 configuration) {
        MyHttpClient instance = mInstances.get(configuration);
        if (instance == null) {
            instance = new MyHttpClient(configuration);
            mInstances.put(configuration, instance);
        }
        return instance;
    }

    public HttpClient getHttpClient(boolean followRedirects) {
        return getHttpClient(null, followRedirects);
    }

    /**
     * @param extraSchemes URL schemes, besides http and https, that the pool must accept (e.g. "rtsp" for a redirect
     *            target); they are opened as plain sockets, on port 80 when the URL names none.
     * @param followRedirects Whether the client follows redirects by itself.
     */
    public synchronized HttpClient getHttpClient(String[] extraSchemes, boolean followRedirects) {
        // Each extra scheme is registered only once. A call with {"rtsp"} adds it on port 80, and
        // later calls find it in the registry and skip it.
        if (extraSchemes != null) {
            for (String scheme : extraSchemes) {
                if (mSchemeRegistry.get(scheme) == null) {
                    Log.d(TAG, "getHttpClient() - Registering scheme " + scheme);
                    mSchemeRegistry.register(new Scheme(scheme, 80, PlainSocketFactory.getSocketFactory()));
                }
            }
        }
        // Each kind of client is built on its first request and then reused, so its timeouts and
        // redirect behaviour are fixed when it is created. The method is synchronized so that two
        // threads cannot each build a client.
        if (followRedirects) {
            if (mRedirectingClient == null) {
                mRedirectingClient = createClient(true);
            }
            return mRedirectingClient;
        } else {
            if (mNonRedirectingClient == null) {
                mNonRedirectingClient = createClient(false);
            }
            return mNonRedirectingClient;
        }
    }

    private DefaultHttpClient createClient(boolean followRedirects) {
        HttpParams params = new BasicHttpParams();
        // The same timeout (10000 ms for the default configuration) bounds connecting, each wait
        // for data and the wait for a free connection from the pool.
        HttpConnectionParams.setConnectionTimeout(params, mConfiguration.getConnectionTimeout());
        HttpConnectionParams.setSoTimeout(params, mConfiguration.getSocketTimeout());
        HttpClientParams.setConnectionManagerTimeout(params, mConfiguration.getConnectionTimeout());
        HttpClientParams.setRedirecting(params, followRedirects);
        DefaultHttpClient client = new DefaultHttpClient(mConnectionManager, params);
        // Requests go through the system's proxy, when one is set.
        client.setRoutePlanner(new ProxySelectorRoutePlanner(mSchemeRegistry, null));
        return client;
    }
}
