/*
 * Downloads a JSON array of rankings over HTTP, maps it with Gson into Ranking objects and writes
 * them through the app's content provider into two tables: one row per ranking item, plus linked
 * stage rows for up to six competitions. update drives the flow by fetching the body and passing
 * it to parseJson, which may first wipe both tables through deleteAllRankings and then hands the
 * list to saveRanking. saveRanking walks each ranking's regular and wildcard lists. Each item row
 * is inserted first, because the id in its returned Uri is the key of the stage rows that follow.
 * Stage rows go through insertOrUpdate, which counts matching rows before choosing between update
 * and insert.
 */
package pt.tmn.android.mprosurf.database.data_manager;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.util.ArrayList;

import pt.ss.android.datatypes.DateUtils;
import pt.ss.android.logger.Logger;
import pt.ss.android.managers.SharedPreferencesManager;
import pt.ss.android.server.SyncHttpConnection;
import pt.tmn.android.mprosurf.database.model.HeaderInfo;
import pt.tmn.android.mprosurf.database.model.Ranking;
import pt.tmn.android.mprosurf.database.model.RankingItem;
import pt.tmn.android.mprosurf.providers.DBProvider;

public class RankingController {

	/**
	 * The only state the controller holds; it supplies the content resolver for every database
	 * call and the preferences store for the sync timestamp.
	 */
	private final Context context;

	public RankingController(Context context) {
		this.context = context;
	}

	/**
	 * Returns true only when a non-empty body was parsed and saved. The parameters text is
	 * appended to the query string as it is, so the caller must supply it already encoded.
	 * updateFromFirtPage is passed on as the flag that clears both tables before saving.
	 */
	public boolean update(String parameters, boolean updateFromFirtPage) {
	
		SyncHttpConnection connection = new SyncHttpConnection();
		
		try {
			// Today's value in the SQLite date format is URL-encoded and sent as an extra query
			// parameter, so the request URL changes with the date.
			String hackDate = URLEncoder.encode(DateUtils.today(DateUtils.formaterSQLLITE), "UTF-8");
			String url = "http://rankings.example/api/Ranking/GetRanking?" + parameters + "&cachehack="+hackDate;
			Logger.i(this,"Calling '%s'...", url);
			String jsonString = connection.get(url);
			// A null or empty body skips parsing and falls through to the final false, and the
			// timestamp preference is left as it was.
			if (jsonString != null && jsonString.length() != 0) {
				boolean res = parseJson(jsonString, updateFromFirtPage);
				// The timestamp is written only after a save that reported success, so a failed
				// parse or insert keeps the previous sync time.
				if(res)
				{
					SharedPreferencesManager.savePreference(context, "raking_timestamp", DateUtils.today(DateUtils.formaterSQLLITE));
				}
				return res;
			}

		} catch (IOException e) {
			Logger.e(this, "Error connecting %s", "http://rankings.example/api/Ranking/GetRanking");
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * Both deletes use a null selection, so every row of the ranking-item table and of the stage
	 * table is removed. The logged count is the stage-table result only.
	 */
	public void deleteAllRankings() {
		context.getContentResolver().delete(DBProvider.RANKING_ITEM_URI, null, null);
		int nDeleted = context.getContentResolver().delete(DBProvider.STAGE_RANKING_ITEM_URI, null, null);
		Logger.i(this, "Deleted all %d ranking items.", nDeleted);
	}

	/**
	 * Deletion runs only after fromJson has returned. A body that Gson cannot map throws first, so
	 * the stored rankings stay untouched and the method returns false. Any exception thrown
	 * further down, including one from a null item list, is caught here and also yields false.
	 */
	private boolean parseJson(String jsonString, boolean forceDeletion) {

		try {
			Type collectionType = new TypeToken<ArrayList<Ranking>>() {
			}.getType();
			Gson gson = new Gson();
			// For a body consisting of the JSON literal null, Gson gives a null list, which
			// saveRanking turns into false even if the tables were just cleared.
			ArrayList<Ranking> rankings = gson.fromJson(jsonString, collectionType);
			if (forceDeletion) {
				deleteAllRankings();
			}
			return saveRanking(rankings);
		} catch (Exception ex) {
			Logger.e(this, "Error getting Ranking.");
		}
		return false;
	}

	/**
	 * The result is the AND of every item insert, so one failed item makes the whole call false.
	 * The loop does not stop early, so later items are still written. An empty list returns true,
	 * and a null list returns false.
	 */
	private boolean saveRanking(ArrayList<Ranking> rankings) {

		if (rankings != null) {
			
			Logger.i(this, "There are %d rankings", rankings.size());
			boolean saved = true;

			for (Ranking ranking : rankings) {

				Logger.i(this, "There are %d ranking items for ranking '%s'", rankings.size(),ranking.typeRankMoche);
				// The header belongs to the ranking and is shared by all its items. It supplies
				// the stage ids of the six competitions for both the regular and the wildcard
				// items.
				HeaderInfo headerInfo = ranking.headerInfo;
				
				for (RankingItem rankingItem : ranking.ligaMocheListRanking) {
					// The &= operator does not short-circuit. insertRankingItem is called for
					// every item even after an earlier one has failed.
					saved &= insertRankingItem(rankingItem, ranking.typeRankMoche , ranking.typeTable,headerInfo);
				}

				for (RankingItem rankingItem : ranking.wildCardListRanking) {
					saved &= insertWildCardRankingItem(rankingItem, ranking.typeRankMoche , ranking.typeTable,headerInfo);
				}

			}

			return saved;

		}

		return false;
	}

	// Doubles single quotes so the value can sit inside a quoted SQL literal
	private static String escapeQuotes(String value) {
		// A null value stays null. When StringBuilder appends it, the selection gets the four
		// letters null between the quotes. For example, O'Neil becomes O''Neil.
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * Inserts one item row and then a stage row for each competition whose position parses to a
	 * non-zero number. It returns true once the item row exists, even if some stage positions
	 * could not be parsed. Any other exception, including one thrown after the item row was
	 * stored, yields false.
	 */
	private boolean insertRankingItem(RankingItem rankingItem, String typeRankMoche,String typeTable, HeaderInfo headerInfo) {

		ContentValues itemValues = new ContentValues();
		try {
			itemValues.put("ranking_id", typeRankMoche);
			itemValues.put("type_table_id", typeTable);
			itemValues.put("birthDate", rankingItem.birthDate);
			itemValues.put("club", rankingItem.club);
			itemValues.put("name", rankingItem.name);
			itemValues.put("top5", rankingItem.top5);
			itemValues.put("totalPoints", rankingItem.totalPoints);

			int ranking;

			try {
				// The null check comes first so that the later calls never run on null, and null,
				// empty or dash-leading text maps to 0. Otherwise the text is trimmed and every º
				// and - is stripped before parsing. For example, " 12º" becomes "12", which gives
				// 12. Text that still fails to parse, such as "1st", throws NumberFormatException
				// and is stored as 0.
				ranking = (rankingItem.ranking == null || rankingItem.ranking.startsWith("-") || rankingItem.ranking.length() == 0) ? 0 : Integer.parseInt(rankingItem.ranking.trim().replaceAll("[º-]", ""));
				itemValues.put("ranking", ranking);
			} catch (NumberFormatException e) {
				Logger.e(this, "Error parsing %s", rankingItem.ranking);
				itemValues.put("ranking", 0);
			}

			Uri uri = insert(DBProvider.RANKING_ITEM_URI, itemValues);
			// The provider's returned Uri carries the new row id as its last segment. If the
			// insert returns null, this dereference throws, and the outer catch returns false.
			String itemId = uri.getLastPathSegment();
			Logger.printMessage(Logger.INFO, getClass().getSimpleName(), "Ranking inserted successfully:" + itemId);

			/**
			 * Competition 1
			 */
			try {

				// The parse follows the same rules as the overall ranking. Here, 0 means no stage
				// row is written, so a position of "-" or one left empty skips competition 1
				// entirely.
				int position = (rankingItem.competition1Position == null || rankingItem.competition1Position.startsWith("-") || rankingItem.competition1Position.length() == 0) ? 0 : Integer.parseInt(rankingItem.competition1Position.trim().replaceAll("[º-]", ""));
				if (position != 0) {
					ContentValues values = new ContentValues();
					values.put("ranking_item_id", itemId);
					values.put("stage_id", headerInfo.copyCompetition1);
					values.put("position", position);
					values.put("score", rankingItem.competition1Score);
					StringBuilder builder = new StringBuilder();
					// The selection matches the new item id numerically and the competition's
					// stage id as a quoted literal. With id 42 and stage S1 it reads
					// ranking_item_id == 42 AND stage_id LIKE 'S1'.
					builder.append("ranking_item_id");
					builder.append(" == ");
					builder.append(itemId);
					builder.append(" AND ");
					builder.append("stage_id");
					builder.append(" LIKE '");
					builder.append(escapeQuotes(headerInfo.copyCompetition1));
					builder.append("'");
					insertOrUpdate(DBProvider.STAGE_RANKING_ITEM_URI, values, builder.toString());
					 Logger.d(this, "Saved stage 1");
				}

			} catch (NumberFormatException e) {
				Logger.e(this, "Error parsing %s", rankingItem.competition1Position);
			}

			/**
			 * Competition 2
			 */
			try {

				// Competitions 2 to 6 repeat the competition 1 block with their own position,
				// score and header stage id. A change to one block has to be made in all six.
				int position = (rankingItem.competition2Position == null || rankingItem.competition2Position.startsWith("-") || rankingItem.competition2Position.length() == 0) ? 0 : Integer.parseInt(rankingItem.competition2Position.trim().replaceAll("[º-]", ""));
				if (position != 0) {
					ContentValues values = new ContentValues();
					values.put("ranking_item_id", itemId);
					values.put("stage_id", headerInfo.copyCompetition2);
					values.put("position", position);
					values.put("score", rankingItem.competition2Score);
					StringBuilder builder = new StringBuilder();
					builder.append("ranking_item_id");
					builder.append(" == ");
					builder.append(itemId);
					builder.append(" AND ");
					builder.append("stage_id");
					builder.append(" LIKE '");
					builder.append(escapeQuotes(headerInfo.copyCompetition2));
					builder.append("'");
					insertOrUpdate(DBProvider.STAGE_RANKING_ITEM_URI, values, builder.toString());
					Logger.d(this, "Saved stage 2");
				}

			} catch (NumberFormatException e) {
				Logger.e(this, "Error parsing %s", rankingItem.competition2Position);
			}

			/**
			 * Competition 3
			 */
			try {

				int position = (rankingItem.competition3Position == null || rankingItem.competition3Position.startsWith("-") || rankingItem.competition3Position.length() == 0) ? 0 : Integer.parseInt(rankingItem.competition3Position.trim().replaceAll("[º-]", ""));
				if (position != 0) {
					ContentValues values = new ContentValues();
					values.put("ranking_item_id", itemId);
					values.put("stage_id", headerInfo.copyCompetition3);
					values.put("position", position);
					values.put("score", rankingItem.competition3Score);
					StringBuilder builder = new StringBuilder();
					builder.append("ranking_item_id");
					builder.append(" == ");
					builder.append(itemId);
					builder.append(" AND ");
					builder.append("stage_id");
					builder.append(" LIKE '");
					builder.append(escapeQuotes(headerInfo.copyCompetition3));
					builder.append("'");
					insertOrUpdate(DBProvider.STAGE_RANKING_ITEM_URI, values, builder.toString());
					Logger.d(this, "Saved stage 3");
				}

			} catch (NumberFormatException e) {
				Logger.e(this, "Error parsing %s", rankingItem.competition3Position);
			}

			/**
			 * Competition 4
			 */
			try {

				int position = (rankingItem.competition4Position == null || rankingItem.competition4Position.startsWith("-") || rankingItem.competition4Position.length() == 0) ? 0 : Integer.parseInt(rankingItem.competition4Position.trim().replaceAll("[º-]", ""));
				if (position != 0) {
					ContentValues values = new ContentValues();
					values.put("ranking_item_id", itemId);
					values.put("stage_id", headerInfo.copyCompetition4);
					values.put("position", position);
					values.put("score", rankingItem.competition4Score);
					StringBuilder builder = new StringBuilder();
					builder.append("ranking_item_id");
					builder.append(" == ");
					builder.append(itemId);
					builder.append(" AND ");
					builder.append("stage_id");
					builder.append(" LIKE '");
					builder.append(escapeQuotes(headerInfo.copyCompetition4));
					builder.append("'");
					insertOrUpdate(DBProvider.STAGE_RANKING_ITEM_URI, values, builder.toString());
					Logger.d(this, "Saved stage 4");
				}

			} catch (NumberFormatException e) {
				Logger.e(this, "Error parsing %s", rankingItem.competition4Position);
			}

			/**
			 * Competition 5
			 */
			try {

				int position = (rankingItem.competition5Position == null || rankingItem.competition5Position.startsWith("-") || rankingItem.competition5Position.length() == 0) ? 0 : Integer.parseInt(rankingItem.competition5Position.trim().replaceAll("[º-]", ""));
				if (position != 0) {
					ContentValues values = new ContentValues();
					values.put("ranking_item_id", itemId);
					values.put("stage_id", headerInfo.copyCompetition5);
					values.put("position", position);
					values.put("score", rankingItem.competition5Score);
					StringBuilder builder = new StringBuilder();
					builder.append("ranking_item_id");
					builder.append(" == ");
					builder.append(itemId);
					builder.append(" AND ");
					builder.append("stage_id");
					builder.append(" LIKE '");
					builder.append(escapeQuotes(headerInfo.copyCompetition5));
					builder.append("'");
					insertOrUpdate(DBProvider.STAGE_RANKING_ITEM_URI, values, builder.toString());
					Logger.d(this, "Saved stage 5");
				}

			} catch (NumberFormatException e) {
				Logger.e(this, "Error parsing %s", rankingItem.competition5Position);
			}

			/**
			 * Competition 6
			 */
			try {

				int position = (rankingItem.competition6Position == null || rankingItem.competition6Position.startsWith("-") || rankingItem.competition6Position.length() == 0) ? 0 : Integer.parseInt(rankingItem.competition6Position.trim().replaceAll("[º-]", ""));
				if (position != 0) {
					ContentValues values = new ContentValues();
					values.put("ranking_item_id", itemId);
					values.put("stage_id", headerInfo.copyCompetition6);
					values.put("position", position);
					values.put("score", rankingItem.competition6Score);
					StringBuilder builder = new StringBuilder();
					builder.append("ranking_item_id");
					builder.append(" == ");
					builder.append(itemId);
					builder.append(" AND ");
					builder.append("stage_id");
					builder.append(" LIKE '");
					builder.append(escapeQuotes(headerInfo.copyCompetition6));
					builder.append("'");
					insertOrUpdate(DBProvider.STAGE_RANKING_ITEM_URI, values, builder.toString());
					Logger.d(this, "Saved stage 6");
				}

			} catch (NumberFormatException e) {
				Logger.e(this, "Error parsing %s", rankingItem.competition6Position);
			}

			// Reached after all six competition blocks, whether or not their positions were
			// written.
			return true;

		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * Matches by counting the rows that DBProvider.getNRows finds for the selection. Any count
	 * above zero counts as present.
	 */
	protected boolean hasObject(Uri uri, String selection) {
		int numberOfRows = DBProvider.getNRows(context, uri, selection);
		Logger.i(this, "The database has %d rows on Uri '%s'.", numberOfRows, uri);
		return numberOfRows > 0;
	}

	/**
	 * The choice between update and insert is made from a count taken just before the write. When
	 * several rows match, update changes all of them, because the same selection is passed on.
	 */
	public void insertOrUpdate(Uri uri, ContentValues values, String where) {
		if (hasObject(uri, where)) {
			update(uri, values, where);
		} else {
			insert(uri, values);
		}
	}

	/**
	 * Returns the provider's Uri for the new row; callers read the row id from its last segment.
	 */
	private Uri insert(Uri uri, ContentValues values) {
		return context.getContentResolver().insert(uri, values);

	}

	/**
	 * The where clause is passed with null selection arguments, so any values in it must already
	 * be inlined and quoted, as the stage selections do through escapeQuotes. It returns the
	 * number of rows the provider reports as changed.
	 */
	public int update(Uri uri, ContentValues values, String where) {
		return context.getContentResolver().update(uri, values, where, null);
	}

	/**
	 * Stores a wildcard item in the same item table, keyed by the same ranking and table ids as
	 * regular items. Unlike insertRankingItem, it stores no birth date or club, and it writes a
	 * stage row for all six competitions with a score but no position.
	 */
	private boolean insertWildCardRankingItem(RankingItem rankingItem, String typeRankMoche, String typeTable,HeaderInfo headerInfo) {

		ContentValues itemValues = new ContentValues();
		itemValues.put("top5", rankingItem.top5);
		itemValues.put("totalPoints", rankingItem.totalPoints);
		// Failures after this point, such as a null header or a null insert Uri, are caught below
		// and turn into false.
		try {
			itemValues.put("ranking_id", typeRankMoche);
			itemValues.put("type_table_id", typeTable);
			itemValues.put("name", rankingItem.name);
			itemValues.put("top", rankingItem.top5);
			itemValues.put("totalPoints", rankingItem.totalPoints);
			int ranking;

			try {
				// The rank is parsed exactly as in insertRankingItem, and text that cannot be
				// parsed is stored as 0.
				ranking = (rankingItem.ranking == null || rankingItem.ranking.startsWith("-") || rankingItem.ranking.length() == 0) ? 0 : Integer.parseInt(rankingItem.ranking.trim().replaceAll("[º-]", ""));
				itemValues.put("ranking", ranking);
			} catch (NumberFormatException e) {
				Logger.e(this, "Error parsing %s", rankingItem.ranking);
				itemValues.put("ranking", 0);
			}

			Uri uri = insert(DBProvider.RANKING_ITEM_URI, itemValues);
			String itemId = uri.getLastPathSegment();
			Logger.printMessage(Logger.INFO, getClass().getSimpleName(), "Ranking inserted successfully:" + itemId);

			/**
			 * Competition 1
			 */
			try {

				// The stage row is written without any position check, so each wildcard item
				// always gets six stage rows, even when a score is null.
				ContentValues values = new ContentValues();
				values.put("ranking_item_id", itemId);
				values.put("stage_id", headerInfo.copyCompetition1);
				values.put("score", rankingItem.competition1Score);
				StringBuilder builder = new StringBuilder();
				builder.append("ranking_item_id");
				builder.append(" == ");
				builder.append(itemId);
				builder.append(" AND ");
				builder.append("stage_id");
				builder.append(" LIKE '");
				builder.append(escapeQuotes(headerInfo.copyCompetition1));
				builder.append("'");
				insertOrUpdate(DBProvider.STAGE_RANKING_ITEM_URI, values, builder.toString());
				 Logger.d(this, "Saved stage 1");

			} catch (NumberFormatException e) {
				Logger.e(this, "Error parsing %s", rankingItem.competition1Position);
			}

			/**
			 * Competition 2
			 */
			try {

					// Competitions 2 to 6 repeat the competition 1 block with their own header
					// stage id and score.
					ContentValues values = new ContentValues();
					values.put("ranking_item_id", itemId);
					values.put("stage_id", headerInfo.copyCompetition2);
					values.put("score", rankingItem.competition2Score);
					StringBuilder builder = new StringBuilder();
					builder.append("ranking_item_id");
					builder.append(" == ");
					builder.append(itemId);
					builder.append(" AND ");
					builder.append("stage_id");
					builder.append(" LIKE '");
					builder.append(escapeQuotes(headerInfo.copyCompetition2));
					builder.append("'");
					insertOrUpdate(DBProvider.STAGE_RANKING_ITEM_URI, values, builder.toString());
					Logger.d(this, "Saved stage 2");
			

			} catch (NumberFormatException e) {
				Logger.e(this, "Error parsing %s", rankingItem.competition2Position);
			}

			/**
			 * Competition 3
			 */
			try {

				ContentValues values = new ContentValues();
				values.put("ranking_item_id", itemId);
				values.put("stage_id", headerInfo.copyCompetition3);
				values.put("score", rankingItem.competition3Score);
				StringBuilder builder = new StringBuilder();
				builder.append("ranking_item_id");
				builder.append(" == ");
				builder.append(itemId);
				builder.append(" AND ");
				builder.append("stage_id");
				builder.append(" LIKE '");
				builder.append(escapeQuotes(headerInfo.copyCompetition3));
				builder.append("'");
				insertOrUpdate(DBProvider.STAGE_RANKING_ITEM_URI, values, builder.toString());
					Logger.d(this, "Saved stage 3");

			} catch (NumberFormatException e) {
				Logger.e(this, "Error parsing %s", rankingItem.competition3Position);
			}

			/**
			 * Competition 4
			 */
			try {

				ContentValues values = new ContentValues();
				values.put("ranking_item_id", itemId);
				values.put("stage_id", headerInfo.copyCompetition4);
				values.put("score", rankingItem.competition4Score);
				StringBuilder builder = new StringBuilder();
				builder.append("ranking_item_id");
				builder.append(" == ");
				builder.append(itemId);
				builder.append(" AND ");
				builder.append("stage_id");
				builder.append(" LIKE '");
				builder.append(escapeQuotes(headerInfo.copyCompetition4));
				builder.append("'");
				insertOrUpdate(DBProvider.STAGE_RANKING_ITEM_URI, values, builder.toString());
					Logger.d(this, "Saved stage 4");
			

			} catch (NumberFormatException e) {
				Logger.e(this, "Error parsing %s", rankingItem.competition4Position);
			}

			/**
			 * Competition 5
			 */
			try {

					ContentValues values = new ContentValues();
					values.put("ranking_item_id", itemId);
					values.put("stage_id", headerInfo.copyCompetition5);
					values.put("score", rankingItem.competition5Score);
					StringBuilder builder = new StringBuilder();
					builder.append("ranking_item_id");
					builder.append(" == ");
					builder.append(itemId);
					builder.append(" AND ");
					builder.append("stage_id");
					builder.append(" LIKE '");
					builder.append(escapeQuotes(headerInfo.copyCompetition5));
					builder.append("'");
					insertOrUpdate(DBProvider.STAGE_RANKING_ITEM_URI, values, builder.toString());
					Logger.d(this, "Saved stage 5");
			

			} catch (NumberFormatException e) {
				Logger.e(this, "Error parsing %s", rankingItem.competition5Position);
			}

			/**
			 * Competition 6
			 */
			try {

					ContentValues values = new ContentValues();
					values.put("ranking_item_id", itemId);
					values.put("stage_id", headerInfo.copyCompetition6);
					values.put("score", rankingItem.competition6Score);
					StringBuilder builder = new StringBuilder();
					builder.append("ranking_item_id");
					builder.append(" == ");
					builder.append(itemId);
					builder.append(" AND ");
					builder.append("stage_id");
					builder.append(" LIKE '");
					builder.append(escapeQuotes(headerInfo.copyCompetition6));
					builder.append("'");
					insertOrUpdate(DBProvider.STAGE_RANKING_ITEM_URI, values, builder.toString());
					Logger.d(this, "Saved stage 6");
				

			} catch (NumberFormatException e) {
				Logger.e(this, "Error parsing %s", rankingItem.competition6Position);
			}

			// Reached after all six stage writes; it reports success for this wildcard item to
			// saveRanking.
			return true;

		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}

}
