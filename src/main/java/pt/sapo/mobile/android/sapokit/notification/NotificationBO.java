package pt.sapo.mobile.android.sapokit.notification;

import android.net.Uri;

/**
 * A message retrieved from the BackOffice.
 */
public class NotificationBO
{
	public Integer id;
	public String dateTime;
	public String desc;
	public String title;
	public String type;
	public String uri;

	/**
	 * @return the message's URI, opened when the user taps its notification.
	 */
	public Uri getUri()
	{
		return Uri.parse(uri);
	}
}
