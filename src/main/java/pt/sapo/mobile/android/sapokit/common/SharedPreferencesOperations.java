package pt.sapo.mobile.android.sapokit.common;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;

/**
 * Reads and writes values of one private preferences file, named when the instance is got.
 */
public class SharedPreferencesOperations {

    private static HashMap<String, SharedPreferencesOperations> mInstances = new HashMap<String, SharedPreferencesOperations>();

    private final String mPrefsName;

    private SharedPreferencesOperations(String prefsName) {
        mPrefsName = prefsName;
    }

    /**
     * One instance per preferences file name.
     */
    public static synchronized SharedPreferencesOperations getInstance(String prefsName) {
        SharedPreferencesOperations instance = mInstances.get(prefsName);
        if (instance == null) {
            instance = new SharedPreferencesOperations(prefsName);
            mInstances.put(prefsName, instance);
        }
        return instance;
    }

    private SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(mPrefsName, Context.MODE_PRIVATE);
    }

    /**
     * @return The stored value, or defaultValue when the key was never stored.
     */
    public long retrieveLongValue(Context context, String key, long defaultValue) {
        return getPreferences(context).getLong(key, defaultValue);
    }

    public void storeValue(Context context, String key, long value) {
        getPreferences(context).edit().putLong(key, value).commit();
    }
}
