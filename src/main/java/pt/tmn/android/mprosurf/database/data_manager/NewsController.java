/*
 * Downloads an RSS feed over HTTP from a fixed address, deserialises it with the Simple XML
 * Persister and stores each item in the news content provider. update opens the stream and closes
 * it before anything is saved. saveNews then passes the items in feed order to insertNews, which
 * writes one row per title, either inserting or updating it. Along the way insertNews converts the
 * HTML description to plain text, reformats the feed date for SQLite and takes image and video
 * enclosures by their type. Any exception during fetch, parse or save makes update return false,
 * while items already saved remain.
 */
package pt.tmn.android.mprosurf.database.data_manager;

import android.content.ContentValues;
import android.content.Context;

import java.io.BufferedInputStream;
import java.net.URL;
import java.util.Collections;
import java.util.List;

import org.jsoup.Jsoup;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

import pt.ss.android.logger.Logger;
import pt.tmn.android.mprosurf.database.model.news.News;
import pt.tmn.android.mprosurf.database.model.news.RSS;
import pt.tmn.android.mprosurf.database.model.news.RSSUrl;
import pt.tmn.android.mprosurf.providers.DBProvider;
import pt.tmn.android.mprosurf.utils.MocheDateUtils;

/**
 * This controller fetches the news feed and stores its items in the database.
 */
public class NewsController
{
	private final Context context;

	public NewsController(Context context)
	{
		this.context = context;

	}

	/**
	 * Returns true only when fetching, parsing and saving every item all finish without an
	 * exception.
	 */
	public boolean update()
	{
		boolean valid = false;

		Serializer serializer = new Persister();

		try
		{
			Logger.i(this, "Getting news feed...");
			URL url = new URL("http://www.onfiresurfmag.com/feed/");
			BufferedInputStream is = new BufferedInputStream(url.openStream());
			
			Logger.i(this, "Parsing news feed...");
			final RSS rss;
			try
			{
				rss = serializer.read(RSS.class, is);
			}
			finally
			{
				// Closing in finally releases the connection stream even when parsing throws.
				is.close();
			}

			Logger.i(this, "Saving news feed...");
			saveNews(rss.channel.newsList);
			valid = true;
		}
		catch (Exception e)
		{
			Logger.e(this, "Error getting news.");
			e.printStackTrace();
		}

		return valid;
	}

	/**
	 * Returns false only when context is null; otherwise the row is inserted or updated and the
	 * result is true.
	 */
	private boolean insertNews(News news)
	{
		boolean inserted = false;

		if (context != null)
		{
			// Quotes are doubled so the title can be used inside an SQL string literal
			String escapedTitle = news.title == null ? null : news.title.replace("'", "''");

			// The title is the key, so two feed items with the same title end up in one row, with
			// the later item's values winning.
			int numRows = DBProvider.getNRows(context, DBProvider.NEWS_URI, "title = '" + escapedTitle + "'");
			Logger.i(this, "The database has %d rows equal to '%s'.", numRows, news.title);

			ContentValues values = new ContentValues();
			values.put("title", news.title);
			// Jsoup keeps only the visible text, for example "<p>Big <b>swell</b></p>" becomes
			// "Big swell".
			values.put("description", Jsoup.parse(news.description).text());
			values.put("comments", news.comments);
			values.put("link", news.link);
			values.put("pub_date", MocheDateUtils.getSQLiteFormattedDateFromFeed(news.pubDate));

			// An item without enclosures (a null list) is stored without an image.
			for (RSSUrl rssUrl : news.newsUrls != null ? news.newsUrls : Collections.<RSSUrl>emptyList())
			{
				// Only types exactly equal to "image/jpg" or "video" are used; if several match,
				// later enclosures overwrite earlier values.
				if (rssUrl.type.equals("image/jpg"))
				{
					values.put("image_url", rssUrl.url);
					values.put("width", rssUrl.width);
					values.put("height", rssUrl.height);
				}
				else if (rssUrl.type.equals("video"))
				{
					values.put("video_url", rssUrl.url);
				}
			}

			if (numRows == 0)
			{
				context.getContentResolver().insert(DBProvider.NEWS_URI, values);
				inserted = true;
				Logger.printMessage(Logger.INFO, getClass().getSimpleName(), "News inserted successfully.");
			}
			else
			{
				// The update matches the same quoted title literal as the count, which is why no
				// selection arguments are passed.
				context.getContentResolver().update(DBProvider.NEWS_URI, values, "title = '" + escapedTitle + "'",
				        null);
				inserted = true;
				Logger.printMessage(Logger.INFO, getClass().getSimpleName(), "News updated successfully.");
			}
		}

		return inserted;

	}

	private void saveNews(List<News> newsList)
	{
		for (int i = 0; i < newsList.size(); i++)
		{
			insertNews(newsList.get(i));
		}
	}

}
