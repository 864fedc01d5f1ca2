/*
 * Database name, version and path; DBHelper copies the bundled database again whenever DB_VERSION
 * exceeds the saved version.
 */
package pt.tmn.android.mprosurf.config.constants;

public class DBConstants {

    public static final int DB_VERSION = 13;
    public static final String DB_NAME = "surfmoche_db";
    public static final String FIRST_LAUNCH_PREFERENCE = "first_launch_preference";
    public static final String DB_PATH = "/data/data/pt.tmn.android.mprosurf/databases/";
}
