package pt.sapo.mobile.android.sapokit.network;

import android.content.Context;
import android.os.Handler;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

import pt.sapo.mobile.android.sapokit.common.Log;
import pt.sapo.mobile.android.sapokit.http.HttpClientConfigurationV2;
import pt.sapo.mobile.android.sapokit.http.MyHttpClient;
import pt.sapo.mobile.android.sapokit.network.holders.NetworkObject;

/**
 * Runs web service requests in the background.
 */
public class NetworkOperations {

	private static final String TAG = "NetworkOperations";

	/**
	 * Sends the request on a new thread and, when a listener is given, hands it the outcome on the handler's thread.
	 * 
	 * @param handler
	 *            The handler whose thread receives the results. Only used with a listener.
	 * @param context
	 *            The context the request's URL and the http client are built with.
	 * @param unused
	 *            Not used; the callers pass null.
	 * @param request
	 *            The request to send.
	 * @param listener
	 *            The listener of the results, or null for a request whose answer nobody reads.
	 */
	public static void invokeWebServiceFromRequestObject(final Handler handler, final Context context, Object unused,
			final RequestObject request, final OnNetworkResultsListener listener) {
		new Thread() {
			@Override
			public void run() {
				final NetworkObject networkObject = execute(context, request);
				if (listener != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							listener.onNetworkResults(networkObject);
						}
					});
				}
			}
		}.start();
	}

	private static NetworkObject execute(Context context, RequestObject request) {
		NetworkObject networkObject = new NetworkObject(request.getResultSet());
		try {
			String url = request.getUrl(context);
			Log.d(TAG, "execute() - Requesting " + url);
			HttpClient httpClient = MyHttpClient.getInstance(HttpClientConfigurationV2.getInstance(context)).getHttpClient(true);
			HttpResponse response = httpClient.execute(new HttpGet(url));
			int status = response.getStatusLine().getStatusCode();
			String body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), "UTF-8");
			if (status == HttpStatus.SC_OK) {
				networkObject.successResultObject = request.parseResponse(body);
				networkObject.result = true;
			} else {
				networkObject.resultFailReason = "HTTP status " + status;
			}
		} catch (Exception e) {
			Log.w(TAG, "execute() - The request failed.", e);
			networkObject.resultFailReason = e.toString();
		}
		return networkObject;
	}
}
