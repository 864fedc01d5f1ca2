/*
 * Static logging front that forwards to android.util.Log only when LEVEL allows the priority. With
 * LEVEL at DEBUG, verbose messages are dropped, debug, info and warning messages pass, and errors
 * are written whatever LEVEL is.
 */
package pt.sapo.mobile.android.sapokit.common;

/**
 * Level-gated wrapper over {@link android.util.Log}: messages below {@link #LEVEL} are dropped.
 */
public final class Log {

    /** The lowest {@link android.util.Log} priority that is written. */
    public static final int LEVEL = android.util.Log.DEBUG;

    /**
     * Only static members are used, so no instance is ever made.
     */
    private Log() {
    }

    public static boolean isVerbose() {
        return LEVEL <= android.util.Log.VERBOSE;
    }

    public static boolean isDebug() {
        return LEVEL <= android.util.Log.DEBUG;
    }

    public static boolean isWarn() {
        return LEVEL <= android.util.Log.WARN;
    }

    public static void v(String tag, String msg) {
        // String.valueOf turns a null message into the text "null" before it reaches the platform
        // logger.
        if (isVerbose()) android.util.Log.v(tag, String.valueOf(msg));
    }

    public static void d(String tag, String msg) {
        if (isDebug()) android.util.Log.d(tag, String.valueOf(msg));
    }

    public static void i(String tag, String msg) {
        if (LEVEL <= android.util.Log.INFO) android.util.Log.i(tag, String.valueOf(msg));
    }

    public static void w(String tag, String msg) {
        if (isWarn()) android.util.Log.w(tag, String.valueOf(msg));
    }

    public static void w(String tag, String msg, Throwable tr) {
        if (isWarn()) android.util.Log.w(tag, String.valueOf(msg), tr);
    }

    public static void e(String tag, String msg) {
        // Errors skip the level check.
        android.util.Log.e(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg, Throwable tr) {
        android.util.Log.e(tag, String.valueOf(msg), tr);
    }
}
