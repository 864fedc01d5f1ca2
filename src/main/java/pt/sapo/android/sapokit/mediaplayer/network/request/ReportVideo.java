/*
 * Builds the URL that reports one viewed video, and keeps the service's answer as the plain text
 * it arrived in.
 */
package pt.sapo.android.sapokit.mediaplayer.network.request;

import android.content.Context;
import android.net.Uri;

import pt.sapo.mobile.android.sapokit.mediaplayer.R;
import pt.sapo.mobile.android.sapokit.network.RequestObject;

/**
 * Reports a view of a video to the report service. Nobody reads the answer.
 */
public class ReportVideo extends RequestObject {

	private String videoId;
	private String videoTitle;
	private boolean isHd;

	public ReportVideo(String videoId, String videoTitle, boolean isHd) {
		this.videoId = videoId;
		this.videoTitle = videoTitle;
		this.isHd = isHd;
	}

	@Override
	public String getUrl(Context context) {
		// The id and title are percent-encoded before they go into the string resource's format,
		// and the HD flag becomes 1 or 0.
		return context.getString(R.string.sapokit_mediaplayer_report_url, Uri.encode(videoId), Uri.encode(videoTitle),
				isHd ? 1 : 0);
	}

	@Override
	public Object parseResponse(String response) {
		return response;
	}
}
