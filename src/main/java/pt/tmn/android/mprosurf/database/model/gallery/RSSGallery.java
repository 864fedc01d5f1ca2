/*
 * Root of a gallery feed: the rss element wrapping one required channel.
 */
package pt.tmn.android.mprosurf.database.model.gallery;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name="rss", strict=false)
public class RSSGallery {

	@Element(name="channel")
	public GalleryChannel channel;
}
