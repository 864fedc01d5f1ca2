/*
 * Defines a debug flag, a sentinel value and the menu layout, which is a read-only map from each
 * section title to its subtitles.
 */
package pt.tmn.android.mprosurf.config.constants;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class AppConstants {
    public static boolean DEBUG = false;
    public static final int NOT_DEFINED = -1;

    public static final String[] TITLES = {"NOTÍCIAS", "LIGA MOCHE", "ALERTAS MOCHE", "SOBRE"};
    public static final String[] LEAGUE_SUBTITLES = {"RANKING"};

    public static final Map<String, String[]> MENU;
    static {
        Map<String, String[]> map = new HashMap<>();
        // Only index 1 gets subtitles (the one ranking entry); every other title maps to an empty
        // array, never null.
        for (int i = 0; i < TITLES.length; i++) {
            switch (i) {
                case 1:
                    map.put(TITLES[i], LEAGUE_SUBTITLES);
                    break;
                default:
                    map.put(TITLES[i], new String[0]);
                    break;
            }
        }
        // The map is a HashMap, so its iteration order does not follow TITLES; use TITLES for
        // display order.
        MENU = Collections.unmodifiableMap(map);
    }
}
