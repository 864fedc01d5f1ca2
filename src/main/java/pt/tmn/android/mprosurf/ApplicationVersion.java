/*
 * Version constants, and a user-agent string built from them plus the device's OS release and
 * build fingerprint.
 */
package pt.tmn.android.mprosurf;

import android.os.Build;

public class ApplicationVersion {
    public static String VERSION_NAME = "1.2.3";
    public static int VERSION_CODE = 15;

    public static boolean PRODUCTION_MODE = true;

    /**
     * Computed once when the class loads, giving for example
     * "pt.tmn.android.mprosurf_1.2.3_15/<release>/<fingerprint>"; a false PRODUCTION_MODE inserts
     * "-dev" after the package name.
     */
    public static String USER_AGENT = ApplicationVersion.class.getPackage().getName()
            + (ApplicationVersion.PRODUCTION_MODE ? ""  : "-dev")
            + "_" + VERSION_NAME + "_" + VERSION_CODE
            + "/" + Build.VERSION.RELEASE
            + "/" + Build.FINGERPRINT;

}
