/*
 * Root of a video feed: the rss element wrapping one required channel.
 */
package pt.tmn.android.mprosurf.database.model.videos;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name="rss", strict=false)
public class RSSVideos {
	
	@Element(name="channel")
	public VideoChannel channel;

}
