/*
 * Holds one news item from an RSS feed, bound by the Simple XML framework with unknown elements
 * ignored. Title, link and pubDate are required, so an item that lacks one fails to parse, while
 * the body text and enclosures are optional.
 */
package pt.tmn.android.mprosurf.database.model.news;

import java.io.Serializable;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class News implements Serializable {

	/**
	 * SerialUID from the Class
	 */
	private static final long serialVersionUID = 6385804462542990373L;

	public static final String TABLE_NAME = "news";
	public static final String KEY_ID     = "_id";
	public static final String TITLE      = "title";
	public static final String COMMENTS   = "comments";
	public static final String DESCRIPTION = "description";
	public static final String IMAGE_URL = "image_url";
	public static final String VIDEO_URL  = "video_url";
	public static final String IMAGE      = "image";
	public static final String DATE       = "pub_date";
	public static final String LINK       = "link";
	public static final String HEIGHT = "height";
	public static final String WIDTH = "width";

	/**
	 * This field is not bound from XML and stays null until it is set elsewhere.
	 */
	public String imageUrl;

	@Element(name = "title")
	public String title;

	public String comments;

	/**
	 * The body comes from an element named encoded, not description, and description stays null
	 * when that element is absent.
	 */
	@Element(name = "encoded", required = false)
	public String description;

	@Element
	public String link;

	/**
	 * Every enclosure element under the item becomes one RSSUrl, in document order.
	 */
	@ElementList(entry = "enclosure", inline = true, required = false)
	public List<RSSUrl> newsUrls;

	public String videoUrl;

	public Object image;

	@Element
	public String pubDate;

	public int tableId;

	public int width;

	public int height;

	/**
	 * Prints description under the label feedDescription and leaves out imageUrl and videoUrl.
	 */
	@Override
	public String toString() {
		return "News [comments=" + comments + ", feedDescription=" + description + ", height=" + height + ", image="
				+ image + ", newsUrls=" + newsUrls + ", link=" + link + ", pubDate=" + pubDate + ", tableId=" + tableId
				+ ", title=" + title + ", width=" + width + "]";
	}
	
	

}
