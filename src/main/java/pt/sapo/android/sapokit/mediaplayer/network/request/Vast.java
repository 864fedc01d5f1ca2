package pt.sapo.android.sapokit.mediaplayer.network.request;

import android.content.Context;
import android.net.Uri;

import pt.sapo.android.sapokit.mediaplayer.network.response.VastAd;
import pt.sapo.mobile.android.sapokit.mediaplayer.R;
import pt.sapo.mobile.android.sapokit.network.RequestObject;

/**
 * Asks the ad service for the VAST pre-roll of a campaign (cpid). Without a cpid the service answers its
 * default campaign.
 */
public class Vast extends RequestObject {

	private String url;

	public Vast(Context context, String cpid) {
		url = context.getString(R.string.sapokit_mediaplayer_vast_url, Uri.encode(cpid == null ? "" : cpid));
	}

	@Override
	public String getUrl(Context context) {
		return url;
	}

	@Override
	public Object parseResponse(String response) throws Exception {
		return new VastAd(response);
	}
}
