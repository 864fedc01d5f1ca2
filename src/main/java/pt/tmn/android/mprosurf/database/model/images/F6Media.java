package pt.tmn.android.mprosurf.database.model.images;

import org.simpleframework.xml.Element;

public class F6Media {

	/**
	 * Required. A response without an images element fails to parse.
	 */
	@Element(name= "images")
	public F6Image[] images;
}
