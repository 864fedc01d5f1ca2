/*
 * Key names for values kept in shared preferences, covering the database version, push
 * registration state, sync timestamps and the preference file name.
 */
package pt.tmn.android.mprosurf.config.constants;

public class SPConstants {
    public static final String SP_DB_VERSION = "database_version";

    // GCM
    public static final String GCM_REG_ID = "registration_id";
    public static final String GCM_APP_VERSION = "appVersion";

    public static final String GCM_REGISTERED_ONCE = "registered_once";
    public static final String RANKING_TIMESTAMP = "raking_timestamp";
    public static final String STAGE_TIMESTAMP = "stage_timestamp";
    /**
     * A value rather than a key, in year-month-day hour:minute form.
     */
    public static final String DEFAULT_TIMESTAMP = "2015-01-01 00:00";
    public static final String SURFMOCHE_STORAGE = "surfmoche_shared_preference";
}
