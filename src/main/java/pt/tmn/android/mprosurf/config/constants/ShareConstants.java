/*
 * Holds one link constant, SHARE_LINK, which is the same URL as the server base.
 */
package pt.tmn.android.mprosurf.config.constants;

public class ShareConstants {
    public static final String SHARE_LINK = "http://league-portal.example/";
}
