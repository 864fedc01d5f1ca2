/*
 * Server base URL, service paths, media type strings and HTML templates that String.format fills
 * in.
 */
package pt.tmn.android.mprosurf.config.constants;

public class ServerConstants {
    public static final String MOCHE_URL = "http://league-portal.example/";
    /**
     * The single %s slot receives the body content, and the inline style sets the body's margin
     * and padding to zero.
     */
    public static final String GENERIC_HTML = "<html xmlns=\"http://www.w3.org/1999/xhtml\"> <head> <style type=\"text/css\">" +
        "body{ " +
        "margin: 0; " +
        "padding: 0; " +
        "} " +
        "</style> </head> <body> %s </body> </html>";
    /**
     * Under String.format, %% becomes a literal %, so the frame gets width 100% and height 98%
     * around the URL put in %s.
     */
    public static String LIVE_IFRAME = "<iframe src=\"%s\" width=\"100%%\" frameborder=\"0\" height=\"98%%\"></iframe>";
    public static final String CACHE_HACK = "cachehack=";
    public static final String RSS_FEED = "http://www.onfiresurfmag.com/feed/";
    public static final String RANKING_SERVICE = "api/Ranking/GetRanking";
    public static final String STAGES_SERVICE = "api/MobileStages/GetAllStagesByYear";
    public static final String VIDEO_TYPE = "video";
    public static final String IMAGE_TYPE = "image/jpg";
    public static final String GALLERY_SERVICE = "/api/LigaMocheGallery/GetDays/";
    /**
     * Ends in "DeviceId=" so that a device id can be appended directly.
     */
    public static final String GCM_SERVICE = "api/NotificationAppleSubscriptions/Get?DeviceId=";

}
