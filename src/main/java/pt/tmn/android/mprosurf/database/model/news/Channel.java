/*
 * Maps a news channel element: its required title and language, plus every inline item child
 * parsed as News into newsList.
 */
package pt.tmn.android.mprosurf.database.model.news;

import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name="channel",strict=false)
public class Channel {

	@Element
	public String title;

	@Element(name="language")
	public String language;

	@ElementList(entry="item", inline=true)
	public List<News> newsList;

}
