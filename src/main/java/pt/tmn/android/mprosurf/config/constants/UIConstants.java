/*
 * Default news width and height; both fields are non-final.
 */
package pt.tmn.android.mprosurf.config.constants;

public class UIConstants {
    public static int NEWS_WIDTH = 321;
    public static int NEWS_HEIGHT = 205;
}
