package pt.tmn.android.mprosurf.utils;

import android.content.pm.PackageManager;

/**
 * Helpers around the runtime permission requests.
 */
public class PermissionUtils {

    /**
     * Checks the results of a permission request.
     *
     * @param grantResults the results given to onRequestPermissionsResult
     * @return true only when there is at least one result and every result is granted
     */
    public static boolean verifyPermissions(int[] grantResults) {

        // An empty result means the request was interrupted, so nothing was granted.
        if (grantResults.length < 1) {
            return false;
        }

        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }

        return true;
    }
}
