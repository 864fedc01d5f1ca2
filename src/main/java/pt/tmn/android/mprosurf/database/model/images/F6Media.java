/*
 * Reads the image children of the images element into an array.
 */
package pt.tmn.android.mprosurf.database.model.images;

import org.simpleframework.xml.ElementArray;

public class F6Media {

	@ElementArray(name= "images", entry = "image")
	public F6Image[] images;
}
