/*
 * Keeps a prebuilt SQLite database, shipped in the app assets, copied into the app's database
 * directory, and opens it read-only. The constructor runs updateDB, which compares
 * DBConstants.DB_VERSION with the version saved in shared preferences. When the constant is
 * higher, updateDB clears the ranking and stage timestamps, overwrites the database file from
 * assets, then saves the new version. The SQLiteOpenHelper callbacks onCreate and onUpgrade build
 * the table schema when the framework opens a file that is new or older. openDataBase sets the
 * read-only handle, and close releases both that handle and the helper's own.
 */
package pt.tmn.android.mprosurf.database;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import pt.ss.android.logger.Logger;
import pt.ss.android.managers.SharedPreferencesManager;
import pt.tmn.android.mprosurf.config.constants.DBConstants;
import pt.tmn.android.mprosurf.config.constants.SPConstants;

public class DBHelper extends SQLiteOpenHelper {

    /**
     * Used for shared preferences, assets and resolving the database file path; held for the
     * helper's lifetime.
     */
    private final Context context;

    /**
     * Read-only handle set by openDataBase; null until then, and closed by close.
     */
    private SQLiteDatabase mocheDataBase;

    public DBHelper(final Context context, final String name, final SQLiteDatabase.CursorFactory factory,
                    final int version) {
        super(context, name, factory, version);

        this.context = context;

        // Runs during construction, so building a helper may copy the asset file, and a copy
        // failure surfaces as an Error from the constructor.
        this.updateDB();
    }

    public void updateDB() {
        // The result is compared with DB_VERSION; for example, a saved 12 against 13 triggers a
        // copy, while a saved 13 does nothing. For a missing key the outcome depends on what
        // SharedPreferencesManager returns.
        final int dbVersion = SharedPreferencesManager.getInt(context,
                SPConstants.SP_DB_VERSION);

        if (DBConstants.DB_VERSION > dbVersion) {
            // The timestamps are written before the copy, so they are reset even if the copy below
            // fails.
            SharedPreferencesManager.savePreference(context, SPConstants.RANKING_TIMESTAMP, null);
            SharedPreferencesManager.savePreference(context, SPConstants.STAGE_TIMESTAMP, null);
            createDataBase();
        }
    }

    private void createDataBase() {
        final boolean dbExist = checkDataBase();

        if (!dbExist) {
            // Opening and closing the helper's database makes sure the databases directory exists
            // before copyDataBase writes there. If the helper was built with DB_NAME, onCreate
            // runs on the new file and the copy then overwrites it.
            this.getReadableDatabase();

            this.close();

            copyDB();

        } else {
            // Both branches copy, so an existing file is overwritten in place.
            Logger.i(this, "The database already exists. Updating it...");

            // Update to new data
            copyDB();
        }
    }

    private void copyDB() {
        try {
            Logger.i(this, "Copying database...");
            // The version is saved only after a complete copy, so a failed copy is tried again the
            // next time a helper is constructed.
            copyDataBase();

            // Update Database version
            SharedPreferencesManager.saveInt(context, SPConstants.SP_DB_VERSION,
                    DBConstants.DB_VERSION);

        } catch (final IOException e) {

            e.printStackTrace();

            // Rethrown as an unchecked Error, so a copy failure aborts the caller, which is the
            // constructor when reached through updateDB.
            throw new Error("Error copying database", e);

        }
    }

    private boolean checkDataBase() {
        try {
            // Checks only that the file exists, not that it is a valid database or which version
            // it holds.
            final String myPath = context.getDatabasePath(DBConstants.DB_NAME).getPath();
            final File dbFile = new File(myPath);
            return dbFile.exists();
        } catch (final SQLiteException e) {
            // database does't exist yet.
        }
        return false;
    }

    private void copyDataBase() throws IOException {
        // Reads the asset db/surfmoche_db and writes it over the path that Context.getDatabasePath
        // resolves for the same name.
        final InputStream myInput = context.getAssets().open("db/" + DBConstants.DB_NAME);

        final String outFileName = context.getDatabasePath(DBConstants.DB_NAME).getPath();

        final OutputStream myOutput = new FileOutputStream(outFileName);

        final byte[] buffer = new byte[1024];
        int length;
        // Copies in chunks of up to 1024 bytes until read returns -1 at end of stream.
        while ((length = myInput.read(buffer)) > 0) {
            myOutput.write(buffer, 0, length);
        }

        myOutput.flush();
        myOutput.close();
        myInput.close();
    }

    public void openDataBase() throws SQLException {
        final String myPath = context.getDatabasePath(DBConstants.DB_NAME).getPath();
        // Opens the copied file directly by path in read-only mode, outside the helper's version
        // handling; writes through this handle throw.
        mocheDataBase = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READONLY);
    }

    @Override
    public synchronized void close() {

        // Closes the direct handle first, then the helper-managed one, so a single call releases
        // both.
        if (mocheDataBase != null)
            mocheDataBase.close();

        super.close();

    }

    /**
     * An SQLiteException from any statement is logged and not rethrown, so the statements after
     * the failing one are skipped.
     */
    @Override
    public void onCreate(final SQLiteDatabase db) {
        try {
            final String tag = this.getClass().getSimpleName();

            Logger.printMessage(Logger.INFO, tag, "[Database] Creating database schema...");

            db.execSQL(NEWS_CREATE_TABLE);
            db.execSQL(STAGE_CREATE_TABLE);
            db.execSQL(GALLERY_CREATE_TABLE);
            db.execSQL(VIDEOS_CREATE_TABLE);
            db.execSQL(RANKING_CREATE_TABLE);
            db.execSQL(RANKING_ITEM_CREATE_TABLE);
            db.execSQL(STAGE_RANKING_CREATE_TABLE);

            Logger.printMessage(Logger.INFO, tag, "[Database] Schema created successfully.");
        } catch (final SQLiteException e) {
            Logger.printMessage(Logger.ERROR, this.getClass().getSimpleName(),
                    "Error creating database schema.");
        }
    }

    /**
     * Adds tables according to the old version. Versions 1 and 2 get ranking, ranking_item, stage,
     * rss_gallery and rss_video; version 3 gets stage, rss_gallery and rss_video; any other old
     * version runs no statements. For example, upgrading from 3 to 13 runs only the three
     * statements of the last branch. stage_ranking_item is created only by onCreate.
     */
    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        Logger.i(this, "[Database] Upgrading from version " + oldVersion + " to " + newVersion
                + ".");

        if (oldVersion == 1) {
            db.execSQL(GALLERY_CREATE_TABLE);
            db.execSQL(VIDEOS_CREATE_TABLE);
            db.execSQL(RANKING_CREATE_TABLE);
            db.execSQL(RANKING_ITEM_CREATE_TABLE);
            db.execSQL(STAGE_CREATE_TABLE);
        }
        else if(oldVersion == 2) {
            db.execSQL(RANKING_CREATE_TABLE);
            db.execSQL(RANKING_ITEM_CREATE_TABLE);
            db.execSQL(STAGE_CREATE_TABLE);
            db.execSQL(GALLERY_CREATE_TABLE);
            db.execSQL(VIDEOS_CREATE_TABLE);
        }
        else if(oldVersion == 3) {
            db.execSQL(STAGE_CREATE_TABLE);
            db.execSQL(GALLERY_CREATE_TABLE);
            db.execSQL(VIDEOS_CREATE_TABLE);
        }

    }

    /**
     * title is the primary key, so each title can appear in only one row; pub_date is declared
     * long.
     */
    private static final String NEWS_CREATE_TABLE = "create table news (_id integer auto_increment, "
            + "title text primary key, "
            + "description text, "
            + "comments text, "
            + "image_url text, "
            + "video_url text, "
            + "pub_date long, "
            + "link text, "
            + "width integer, "
            + "height integer);";

    /**
     * stage_name is the key that rss_gallery, rss_video and stage_ranking_item reference;
     * start_date and end_date are declared datetime.
     */
    private static final String STAGE_CREATE_TABLE = "create table stage "
            + "(stage_name text primary key, "
            + "stage_image text, "
            + "league text, "
            + "share_text text, "
            + "share_link text, "
            + "share_image text, "
            + "event_uri text, "
            + "stage_info text, "
            + "live_link text, "
            + "start_date datetime, "
            + "end_date datetime, "
            + "image_gallery_link text,"
            + "generic_scoreboard text,"
            + "female_scoreboard text,"
            + "gallery_id text,"
            + "male_scoreboard text,"
            + "wildCards_scoreboard text,"
            + "video_gallery_link text" + ");";

    /**
     * Has no primary key; each row links a ranking_item _id to a stage name. Deleting a stage
     * cascades to its rows only when SQLite foreign key enforcement is turned on.
     */
    private static final String STAGE_RANKING_CREATE_TABLE = "create table stage_ranking_item"
            + " (ranking_item_id integer,"
            + "stage_id text , "
            + "position integer, "
            + "score integer, "
            + " FOREIGN KEY(ranking_item_id) REFERENCES ranking_item (_id), "
            + "FOREIGN KEY(stage_id) REFERENCES stage( stage_name) ON DELETE CASCADE);";



    /**
     * uid is the primary key; rows are deleted along with their stage when foreign key enforcement
     * is on.
     */
    private static final String GALLERY_CREATE_TABLE = "create table rss_gallery "
            + "(_id integer auto_increment, "
            + "stage_name text,"
            + "uid text primary key, "
            + "title text, "
            + "description text, "
            + "thumb_url text, "
            + "image_url text, "
            + "gallery_url text, "
            + "pub_date long, "
            + "width integer, "
            + "height integer, "
            + "FOREIGN KEY(stage_name) REFERENCES stage (stage_name) ON DELETE CASCADE" + ");";

    /**
     * Same layout as rss_gallery, with synopse, link and video_url added and thumb_url and
     * gallery_url removed.
     */
    private static final String VIDEOS_CREATE_TABLE = "create table rss_video "
            + "(_id integer auto_increment, "
            + "stage_name text,"
            + "uid text primary key, "
            + "title text, "
            + "description text, "
            + "synopse text, "
            + "image_url text, "
            + "link text, "
            + "video_url text, "
            + "pub_date long, "
            + "width integer, "
            + "height integer, "
            + "FOREIGN KEY(stage_name) REFERENCES stage (stage_name) ON DELETE CASCADE" + ");";

    /**
     * typeRankMoche is the text primary key, allowing one row per value.
     */
    private static final String RANKING_CREATE_TABLE = "create table ranking "
            + "(_id integer auto_increment, "
            + "typeRankMoche text primary key, "
            + "typeTable text);";

    /**
     * The only table whose _id is INTEGER PRIMARY KEY AUTOINCREMENT, which gives new rows
     * increasing ids that stage_ranking_item.ranking_item_id references; totalPoints is stored as
     * text.
     */
    private static final String RANKING_ITEM_CREATE_TABLE = "create table ranking_item "
            + "( _id integer PRIMARY KEY AUTOINCREMENT, "
            + "ranking_id text,"
            + "type_table_id text,"
            + "birthDate text,"
            + "club text,"
            + "name text,"
            + "top5 text,"
            + "top text,"
            + "totalPoints text,"
            + "ranking integer);";

}
