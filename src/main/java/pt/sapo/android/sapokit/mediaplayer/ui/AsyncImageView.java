/*
 * Lets the inherited image view download its thumbnails with the kit's pooled http client.
 */
package pt.sapo.android.sapokit.mediaplayer.ui;

import android.content.Context;
import android.util.AttributeSet;

import org.apache.http.client.HttpClient;

import pt.sapo.mobile.android.sapokit.http.HttpClientConfigurationV2;
import pt.sapo.mobile.android.sapokit.http.MyHttpClient;
import pt.sapo.mobile.android.sapokit.ui.widget.AbstractAsyncImageView;

/**
 * The media player's thumbnail view, downloading through the shared http client.
 */
public class AsyncImageView extends AbstractAsyncImageView {

	public AsyncImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AsyncImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public HttpClient getHttpClient() {
		// Asks for the default 10-second configuration and the redirect-following client, so it
		// shares one pool and one client object with every other caller that asks for the same.
		return MyHttpClient.getInstance(HttpClientConfigurationV2.getInstance(getContext())).getHttpClient(true);
	}
}
