package pt.tmn.android.mprosurf.database.model.news;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Root of the news feed. Parsing fails without a channel element.
 */
@Root(name="rss", strict=false)
public class RSS {

	@Element(name="channel")
	public Channel channel;
}
