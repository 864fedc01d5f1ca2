/*
 * Holds the SUCCESS string for comparing against JSON response values.
 */
package pt.tmn.android.mprosurf.config.constants;

public class JsonConstants {
    public static final String SUCCESS = "SUCCESS";
}
