/*
 * Reads one media reference from its attributes: url is required, and type, width and height are
 * optional raw strings. The lists that refer to this class choose the element tag through their
 * entry name.
 */
package pt.tmn.android.mprosurf.database.model.news;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Root(name="enclosure", strict=false)
public class RSSUrl {
	
	@Attribute(required=false)
	public String type;
	
	@Attribute
	public String url;
	
	@Attribute(required=false)
	public String width;
	
	@Attribute(required=false)
	public String height;

	@Override
	public String toString() {
		return "RSSUrl [url=" + url + ", type=" + type + ", width=" + width + ", height=" + height + "]";
	}
	
	

}
