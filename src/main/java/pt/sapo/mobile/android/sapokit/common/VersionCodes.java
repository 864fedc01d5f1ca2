package pt.sapo.mobile.android.sapokit.common;

import android.os.Build;

/**
 * What the running platform supports, by SDK level.
 */
public final class VersionCodes {

    public static final boolean SUPPORTS_FROYO = Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO;
    public static final boolean SUPPORTS_HONEYCOMB = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;

    private VersionCodes() {
    }
}
