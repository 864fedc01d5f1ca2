/*
 * Maps a video channel element: its required title, and every inline item child parsed as a Video
 * into videosList.
 */
package pt.tmn.android.mprosurf.database.model.videos;

import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name="channel",strict=false)
public class VideoChannel {

	@Element
	public String title;
	
	@ElementList(entry= "item", inline=true)
	public List<Video> videosList;
}
