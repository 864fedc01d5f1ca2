/*
 * Holds one video item from an RSS feed, bound by the Simple XML framework with unknown elements
 * ignored. guid, title, description, link, videoURL and pubDate are all required, so an item
 * missing any of them fails to parse, and only imageUrls is optional.
 */
package pt.tmn.android.mprosurf.database.model.videos;

import java.io.Serializable;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

import pt.tmn.android.mprosurf.database.model.news.RSSUrl;

@Root(strict=false)
public class Video implements Serializable{

	private static final long serialVersionUID = 6385804462542990373L;

	/**
	 * Table name for this object
	 */
	public static final String TABLE_NAME = "rss_video";

	public static final String KEY_ID = "_id";
	public static final String TITLE = "title";
	public static final String DESCRIPTION = "description";
	public static final String IMAGE_URL = "image_url";
	public static final String LINK = "link";
	public static final String VIDEO_URL = "video_url";
	public static final String DATE = "pub_date";
	public static final String IMAGE = "image";
	public static final String STAGE_NAME = "stage_name";
	public static final String KEY_UID = "uid";
	public static final String WIDTH = "width";
	public static final String HEIGHT = "height";
	public static final String SYNOPSE = "synopse";
	
	/**
	 * Each content element directly under the item becomes one RSSUrl, read from its attributes.
	 */
	@ElementList(entry = "content",inline = true, required = false)
	public List<RSSUrl> imageUrls;

	@Element
	public String guid;

	@Element(name="title")
	public String title;

	@Element
	public String description;

	/**
	 * This field and the other unannotated fields are not touched by parsing and stay null or 0.
	 */
	public String synopse;

	public Object image;

	public String imageUrl;

	@Element
	public String link;

	public String stageName;

	public int tableId;

	/**
	 * No name is given, so the element must be spelled videoURL exactly, with the same case.
	 */
	@Element
	public String videoURL;

	@Element
	public String pubDate;

	public int width;

	public int height;
	
	/**
	 * Leaves out imageUrl and stageName.
	 */
	@Override
	public String toString() {
		return "Video [guid=" + guid + ", title=" + title + ", description=" + description + ", synopse=" + synopse
				+ ", image=" + image + ", videoURL=" + videoURL + ", imageUrls=" + imageUrls + ", link=" + link
				+ ", pubDate=" + pubDate + ", tableId=" + tableId + ", height=" + height + ", width=" + width + "]";
	}
	
	



}
