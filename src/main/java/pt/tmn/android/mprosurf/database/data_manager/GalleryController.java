/*
 * Downloads a JSON array of media from the given URL, parses it with Gson and stores every image
 * of every media entry as a gallery row in the content provider, tagged with the caller's title.
 * update drives the flow: fetch, parse, store each image, then record a "stage_timestamp"
 * preference only on success. insertImage looks up the image id through countRowsWithId and either
 * inserts a new row or updates the existing one, so repeated runs overwrite rows rather than
 * duplicate them.
 */
package pt.tmn.android.mprosurf.database.data_manager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.util.ArrayList;

import pt.ss.android.datatypes.DateUtils;
import pt.ss.android.logger.Logger;
import pt.ss.android.managers.SharedPreferencesManager;
import pt.ss.android.server.ServerManager;
import pt.tmn.android.mprosurf.database.model.images.F6Image;
import pt.tmn.android.mprosurf.database.model.images.F6Media;
import pt.tmn.android.mprosurf.providers.DBProvider;

public class GalleryController
{
	private final Context context;

	public GalleryController(Context context)
	{
		this.context = context;

	}

	/**
	 * Returns true only when the response is non-empty, parses to a non-empty list and every image
	 * is stored without an exception; any exception yields false, but rows written before it stay
	 * in the database.
	 */
	public boolean update(String galleryUrl, String title)
	{
		boolean valid = false;

		try
		{
			// The current date is appended so the request bypasses any cache
			String currentDate = URLEncoder.encode(DateUtils.getCurrentDate(), "UTF-8");
			String url = galleryUrl + "?cachehack=" + currentDate;

			Logger.i(this, "Calling '%s'...", url);
			String response = ServerManager.connecServerWithUrl(url);

			if (response != null && response.length() != 0)
			{
				Logger.d(this, "[RESPONSE]%s", response);

				// The anonymous TypeToken subclass keeps the generic ArrayList<F6Media> type, so
				// Gson builds F6Media elements rather than plain maps.
				Type collectionType = new TypeToken<ArrayList<F6Media>>()
				{
				}.getType();

				Gson gson = new Gson();

				ArrayList<F6Media> mediaList = gson.fromJson(response, collectionType);

				valid = true;

				// An empty array "[]" parses without error but still counts as a failure, so the
				// timestamp is not refreshed.
				if (mediaList.size() > 0)
				{

					for (int i = 0; i < mediaList.size(); i++)
					{
						F6Media media = mediaList.get(i);

						for (F6Image image : media.images)
						{
							insertImage(image, title);
						}
					}
				}
				else
					valid = false;

				// Saved only after the loop has stored every image, so the timestamp marks a
				// completed update.
				if (valid)
					SharedPreferencesManager.savePreference(context, "stage_timestamp", DateUtils.today(DateUtils.formaterSQLLITE));
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			valid = false;
		}

		return valid;
	}

	/**
	 * Returns true on both paths; for example a count of 0 inserts a new row, while a count of 1
	 * updates the row whose _id matches.
	 */
	private boolean insertImage(F6Image image, String title)
	{
		boolean inserted = false;

		String[] idArgs = new String[] { String.valueOf(image.id) };
		int numRows = countRowsWithId(idArgs);

		ContentValues values = new ContentValues();
		values.put("image_url", image.mobileImage);
		values.put("stage_name", title);
		values.put("thumb_url", image.thumbnailUrl);
		// The image id becomes the row key, which is what countRowsWithId and the update selection
		// match against.
		values.put("_id", image.id);

		Logger.i(this, "The database has %d rows equal to '%s'.", numRows, image.id);

		if (numRows == 0)
		{
			context.getContentResolver().insert(DBProvider.GALLERY_URI, values);
			inserted = true;
			Logger.printMessage(Logger.INFO, getClass().getSimpleName(), "Gallery inserted successfully.");
		}
		else
		{
			context.getContentResolver().update(DBProvider.GALLERY_URI, values, "_id == ?", idArgs);
			inserted = true;
			Logger.printMessage(Logger.INFO, getClass().getSimpleName(), "Gallery updated successfully.");

		}

		return inserted;

	}

	private int countRowsWithId(String[] idArgs)
	{
		Cursor cursor = context.getContentResolver().query(DBProvider.GALLERY_URI, new String[] { "_id" }, "_id == ?",
		        idArgs, null);

		// A null cursor counts as no match, which leads insertImage to insert.
		if (cursor == null)
			return 0;

		try
		{
			return cursor.getCount();
		}
		finally
		{
			// Closing in finally releases the cursor even if getCount throws.
			cursor.close();
		}
	}

}
