package pt.sapo.android.sapokit.mediaplayer.network.response;

import android.text.TextUtils;
import android.util.Xml;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A pre-roll ad read from a VAST document: the first linear creative's media file, the impression URLs, the
 * tracking URLs of each event, and whether (and after how many seconds) the ad may be skipped, from the
 * creative's skipoffset. A document without a media file is an empty ad.
 */
public class VastAd {

	private String mediaFile;
	private String mediaFileRedirectsResolved;
	private List<String> impressionUrls = new ArrayList<String>();
	private Map<String, List<String>> trackingUrls = new HashMap<String, List<String>>();
	private boolean allowCloseButton;
	private int timeForCloseButton;

	public VastAd(String vastXml) throws XmlPullParserException, IOException {
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(new StringReader(vastXml));
		for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
			if (event != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();
			if ("Impression".equals(name)) {
				impressionUrls.add(parser.nextText().trim());
			} else if ("Tracking".equals(name)) {
				String trackingEvent = parser.getAttributeValue(null, "event");
				if (!trackingUrls.containsKey(trackingEvent)) {
					trackingUrls.put(trackingEvent, new ArrayList<String>());
				}
				trackingUrls.get(trackingEvent).add(parser.nextText().trim());
			} else if ("Linear".equals(name) && mediaFile == null) {
				String skipOffset = parser.getAttributeValue(null, "skipoffset");
				if (!TextUtils.isEmpty(skipOffset)) {
					allowCloseButton = true;
					timeForCloseButton = toSeconds(skipOffset);
				}
			} else if ("MediaFile".equals(name) && mediaFile == null) {
				mediaFile = parser.nextText().trim();
			}
		}
	}

	/**
	 * @param time
	 *            A VAST time, HH:MM:SS or HH:MM:SS.mmm.
	 */
	private static int toSeconds(String time) {
		String[] parts = time.trim().split(":");
		return Integer.parseInt(parts[0]) * 3600 + Integer.parseInt(parts[1]) * 60 + (int) Float.parseFloat(parts[2]);
	}

	public String getMediaFile() {
		return mediaFile;
	}

	public String getMediaFileRedirectsResolved() {
		return mediaFileRedirectsResolved;
	}

	public void setMediaFileRedirectsResolved(String mediaFileRedirectsResolved) {
		this.mediaFileRedirectsResolved = mediaFileRedirectsResolved;
	}

	public List<String> getImpressionUrls() {
		return impressionUrls;
	}

	/**
	 * @param event
	 *            A VAST tracking event name, e.g. "midpoint".
	 * @return The URLs to request when that event happened; empty when the ad tracks none.
	 */
	public List<String> getTrackingUrls(String event) {
		List<String> urls = trackingUrls.get(event);
		return urls == null ? new ArrayList<String>() : urls;
	}

	public boolean isAllowCloseButton() {
		return allowCloseButton;
	}

	/**
	 * @return Seconds of the ad the user watches before it can be skipped.
	 */
	public int getTimeForCloseButton() {
		return timeForCloseButton;
	}

	public boolean isEmptyAd() {
		return TextUtils.isEmpty(mediaFile);
	}

	@Override
	public String toString() {
		return "VastAd [mediaFile=" + mediaFile + ", mediaFileRedirectsResolved=" + mediaFileRedirectsResolved
				+ ", impressionUrls=" + impressionUrls + ", trackingUrls=" + trackingUrls + ", allowCloseButton="
				+ allowCloseButton + ", timeForCloseButton=" + timeForCloseButton + ", emptyAd=" + isEmptyAd() + "]";
	}
}
