/*
 * Holds one gallery item read from an RSS feed by the Simple XML framework, plus fields that other
 * code fills. Annotated fields bind to child elements of each item, and unknown elements are
 * skipped because the root is not strict.
 */
package pt.tmn.android.mprosurf.database.model.gallery;

import java.io.Serializable;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

import pt.tmn.android.mprosurf.database.model.news.RSSUrl;

@Root(strict=false)
public class Gallery implements Serializable{

	/**
	 * SerialUID from the Class
	 */
	private static final long serialVersionUID = 6385804462542990373L;
	
	/**
	 * These constants carry no XML annotation, so parsing ignores them.
	 */
	public static final String TABLE_NAME = "rss_gallery";
	public static final String KEY_ID     = "_id";
	public static final String KEY_UID     = "uid";
	public static final String TITLE      = "title";
	public static final String DESCRIPTION = "description";
	public static final String IMAGE_URL = "image_url";
	public static final String THUMB_URL = "thumb_url";
	public static final String IMAGE      = "image";
	public static final String DATE       = "pub_date";
	public static final String STAGE_NAME = "stage_name";
	public static final String GALLERY_URL = "gallery_url";
	public static final String HEIGHT = "height";
	public static final String WIDTH = "width";
	
	/**
	 * Each thumbnail element directly under the item becomes one RSSUrl, because the entry name
	 * overrides RSSUrl's own enclosure root name.
	 */
	@ElementList(entry = "thumbnail",inline = true)
	public List<RSSUrl> thumbnailUrls;
	
	@Element
	public String guid;
	
	@Element
	public String link;
	
	@Element
	public String pubDate;

	/**
	 * Collects every repeated title element, so an item with two titles gives a list of two
	 * strings.
	 */
	@ElementList(entry="title", inline=true)
	public List<String> title;
	
	@ElementList(entry="description", inline=true)
	public List<String> description;
	
	/**
	 * This field and the unannotated fields below it are not touched by parsing, so they stay null
	 * or 0.
	 */
	public String stageName;
	
	public int tableId;
	
	public int width;
	
	public int height;
	
	public String imageUrl;
	
	public String thumbUrl;
	
	public Object image;

	@Override
	public String toString() {
		return "Gallery [description=" + description + ", guid=" + guid + ", image=" + image + ", thumbnailUrls="
				+ thumbnailUrls + ", link=" + link + ", pubDate=" + pubDate + ", tableId=" + tableId + ", title="
				+ title + ", height=" + height + ", width=" + width + ", imageUrl=" + imageUrl + ", thumbUrl="
				+ thumbUrl + ", stage=" + stageName + "]";
	}
	
	
	

}
