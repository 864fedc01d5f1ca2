package pt.ss.android.image;

/**
 * Holds no members; the fade helpers are in FadeUtils2.
 */
public class FadeUtils {
}
