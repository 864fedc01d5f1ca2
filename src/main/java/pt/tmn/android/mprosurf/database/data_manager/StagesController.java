/*
 * Downloads the current year's stage list as JSON, turns it into Stage objects with Gson and
 * rewrites the stage table through the content provider. The call path is update, then parseJson,
 * then saveStages, then saveStage once per stage. Each level catches its own failures and reports
 * them upward as false. The "stage_timestamp" preference is written only when that chain returns
 * true. The stored Context is used both for the content resolver and for shared preferences.
 */
package pt.tmn.android.mprosurf.database.data_manager;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteException;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.util.ArrayList;

import pt.ss.android.datatypes.DateUtils;
import pt.ss.android.logger.Logger;
import pt.ss.android.managers.SharedPreferencesManager;
import pt.ss.android.server.ServerManager;
import pt.tmn.android.mprosurf.database.model.Stage;
import pt.tmn.android.mprosurf.providers.DBProvider;
import pt.tmn.android.mprosurf.utils.MocheDateUtils;

public class StagesController {

    private final Context context;

    public StagesController(Context context) {
        this.context = context;
    }

    /**
     * Returns true only when a non-empty response was fetched, parsed into a non-null list and
     * handed to saveStages. A null or empty response leaves success false and skips the timestamp.
     * Any exception from encoding, the network call or parsing that escapes the lower levels ends
     * up in the catch and also gives false.
     */
    public boolean update() {
        boolean success = false;
        try {
            String currentDate = DateUtils.getCurrentDate();
            // The date is URL-encoded because it goes into the query string as the cachehack
            // value, which changes the URL on each call.
            currentDate = URLEncoder.encode(currentDate, "UTF-8");

            final String url = "http://stages.example/api/MobileStages/GetAllStagesByYear?year="+ MocheDateUtils.getCurrentYear() +"&cachehack=" + currentDate;

            Logger.i(this, "Calling '%s'...", url);
            String responseJson = ServerManager.connecServerWithUrl(url);

            if (responseJson != null && responseJson.length() != 0) {
                Logger.d(this, "[RESPONSE]%s", responseJson);

                success = parseJson(responseJson);

                if(success){
                    SharedPreferencesManager.savePreference(context, "stage_timestamp", DateUtils.today(DateUtils.formaterSQLLITE));
                }
            }
        } catch (Exception e) {
            success = false;
            e.printStackTrace();
        }
        return success;

    }

    /**
     * Gson needs the full generic type ArrayList<Stage>, which erasure removes from a plain class
     * literal, so the anonymous TypeToken subclass captures it. Malformed JSON throws inside the
     * try, is logged and gives false. A JSON literal null makes fromJson return null, and
     * saveStages then returns false.
     */
    private boolean parseJson(String json) {
        boolean success = false;
        try {

            Type listType = new TypeToken<ArrayList<Stage>>() {}.getType();
            Gson gson = new Gson();
            ArrayList<Stage> stages = gson.fromJson(json, listType);
            success = saveStages(stages);

        } catch (Exception e) {
            Logger.e(this, "Error getting Stages.");
        }
        return success;
    }

    /**
     * A non-null list, even an empty one, clears the stage table and returns true. The return
     * values of the individual saveStage calls do not change this result.
     */
    private boolean saveStages(ArrayList<Stage> stages) {
        boolean success = true;
        if (stages != null) {

            // Every existing stage row is removed before the new list is written, so the table
            // afterwards holds only this response's stages.
            context.getContentResolver().delete(DBProvider.STAGE_URI, null, null);

            Logger.i(this, "There are %d stages", stages.size());
            for (Stage stage : stages) {
                saveStage(stage);
            }
        } else {
            success = false;
        }
        return success;
    }

    /**
     * Upserts one stage keyed by name. Single quotes are doubled before the name goes into the SQL
     * literal, so O'Neill becomes 'O''Neill'. The match uses LIKE, which in SQLite ignores ASCII
     * case and treats % and _ as wildcards. A null name turns into the text null in the clause.
     * Only SQLiteException is caught here; other exceptions reach update's catch.
     */
    private boolean saveStage(Stage stage) {
        boolean succeded = true;
        // Quotes in the name are doubled so they stay inside the SQL literal
        String escapedName = stage.stageName == null ? null : stage.stageName.replace("'", "''");
        int rows = DBProvider.getNRows(context, DBProvider.STAGE_URI, Stage.STAGE_NAME + " LIKE '" + escapedName + "'");

        Logger.i(this, "The database has %d rows equal to '%s'.", rows, stage.stageName);
        try {
            ContentValues values = new ContentValues();

            values.put(Stage.STAGE_IMAGE, stage.stageImage);
            values.put(Stage.STAGE_INFO, stage.stageInfo);
            values.put(Stage.LIVE_LINK, stage.liveLink);
            // The start and end columns are left out of the values when the server sent no date,
            // instead of being set to null.
            if (stage.startDate != null) {
                values.put(Stage.START_DATE, MocheDateUtils.getSQLiteFormattedDateFromBO(stage.startDate));
            }

            if (stage.endDate != null) {
                values.put(Stage.END_DATE, MocheDateUtils.getSQLiteFormattedDateFromBO(stage.endDate));
            }
            values.put(Stage.IMAGE_GALLERY_LINK, stage.imageGalleryLink);
            values.put(Stage.VIDEO_GALLERY_LINK, stage.videoGalleryLink);
            values.put(Stage.LEAGUE, stage.league);
            values.put(Stage.SHARE_TEXT, stage.shareText);
            values.put(Stage.SHARE_LINK, stage.shareLink);
            values.put(Stage.SHARE_IMAGE, stage.shareImageUrl);
            values.put(Stage.GENERIC_SCOREBOARD, stage.scoreboardGeralLink);
            values.put(Stage.FEMALE_SCOREBOARD, stage.scoreboardFemaleLink);
            values.put(Stage.MALE_SCOREBOARD, stage.scoreboardMaleLink);
            values.put(Stage.WILDCARDS_SCOREBOARD, stage.wildCardslLink);
            values.put(Stage.GALLERY_ID, stage.galleryNodeId);

            // If two stages in one response share a name, the first is inserted and the second
            // then finds one row and updates it. The name is added to the values only on insert,
            // because on update the WHERE clause already fixes it.
            if (rows == 0) {
                values.put(Stage.STAGE_NAME, stage.stageName);
                context.getContentResolver().insert(DBProvider.STAGE_URI, values);
                Logger.i(this, "Stage inserted successfully.");
            } else {
                context.getContentResolver().update(DBProvider.STAGE_URI, values, Stage.STAGE_NAME + " LIKE '" + escapedName + "'", null);
                Logger.i(this, "Stage updated successfully.");
            }

        } catch (SQLiteException ex) {
            Logger.e(this, "[Database] Error inserting into database.");
            ex.printStackTrace();
            succeded = false;
        }

        return succeded;
    }
}
