/*
 * Binds one image element from nodeId, thumbnailUrl and url, which are all required, while
 * mobileImage is not mapped.
 */
package pt.tmn.android.mprosurf.database.model.images;

import org.simpleframework.xml.Element;

public class F6Image {

	@Element(name= "nodeId")
	public Integer id;
	
	@Element(name = "thumbnailUrl")
	public String thumbnailUrl;
	
	@Element(name = "url")
	public String imageUrl;
	
	public String mobileImage;
	
	
	
}
