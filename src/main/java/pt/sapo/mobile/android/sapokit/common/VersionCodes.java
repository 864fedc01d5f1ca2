package pt.sapo.mobile.android.sapokit.common;

import android.os.Build;

/**
 * What the running platform supports, by SDK level.
 */
public final class VersionCodes {

    public static final boolean SUPPORTS_FROYO = Build.VERSION.SDK_INT >= 8;
    public static final boolean SUPPORTS_HONEYCOMB = Build.VERSION.SDK_INT >= 11;

    private VersionCodes() {
    }
}
