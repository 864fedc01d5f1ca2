/*
 * Maps a channel element: its required title, and every inline item child parsed as a Gallery into
 * galleryList.
 */
package pt.tmn.android.mprosurf.database.model.gallery;

import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name="channel",strict=false)
public class GalleryChannel {

	@Element
	public String title;

	@ElementList(entry="item", inline=true)
	public List<Gallery> galleryList;

}
