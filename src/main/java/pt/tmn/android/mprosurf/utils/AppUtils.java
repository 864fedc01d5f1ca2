package pt.tmn.android.mprosurf.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.net.URLEncoder;
import java.util.List;

import pt.tmn.android.mprosurf.database.model.Stage;

public class AppUtils {

    /**
     * The image service (the thumbs string of the resources): height, width, quality and the
     * URL-encoded source image.
     */
    private static final String IMAGE_GEN_URL = "http://thumbs.example/?H=%1$d&W=%2$d&Q=%3$d&file=%4$s";
    private static final int IMAGE_GEN_QUALITY = 85;

    /**
     * The versionCode of the installed app.
     */
    public static int getVersionCode(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // The app's own package is always installed.
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * The index of the stage with that name in the list, -1 when there is none.
     */
    public static int getStageIdx(List<Stage> stages, String stageName) {
        for (int i = 0; i < stages.size(); i++) {
            if (stages.get(i).stageName != null && stages.get(i).stageName.equals(stageName)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The URL of the image resized to width x height by the image service.
     */
    @SuppressWarnings("deprecation")
    public static String getImageGenUrlForDimensions(String url, int width, int height) {
        return String.format(IMAGE_GEN_URL, height, width, IMAGE_GEN_QUALITY, URLEncoder.encode(url));
    }
}
