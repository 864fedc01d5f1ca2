/*
 * Title text and launcher icon resource for Google Cloud Messaging notifications.
 */
package pt.tmn.android.mprosurf.config.constants;

import pt.tmn.android.mprosurf.R;

public class GCMConstants {

    public static final String GCM_TITLE = "Surf MOCHE";
    public static final int GCM_ICON = R.drawable.ic_launcher;
}
