/*
 * Stores and reads String, boolean and int values by key in one private preferences file. Every
 * method opens that same file, so all six share one store. Each save edits one key and commits;
 * each getter falls back to a fixed default when the key is absent.
 */
package pt.ss.android.managers;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Methods to access the android SharedPreferences in order to save and get data
 * using the application private storage.
 */
public class SharedPreferencesManager
{

    //store String value
    public static void savePreference( Context context, String itemKey, String value )
    {
        // This file name is repeated in every method; changing it in only one place would split
        // the store.
        SharedPreferences settings = context.getSharedPreferences( "shared_preferences_storage", Context.MODE_PRIVATE );
        SharedPreferences.Editor mEditor = settings.edit();
        mEditor.putString(itemKey, value);
        // commit writes synchronously on the calling thread before returning.
        mEditor.commit();
    }

    //retrive String value
    public static String getPreference( Context context, String itemKey ){
        SharedPreferences settings = context.getSharedPreferences( "shared_preferences_storage", Context.MODE_PRIVATE );
        // An absent key yields "", the same result as a stored empty string; reading a key saved
        // by saveInt or saveBool throws ClassCastException.
        return settings.getString( itemKey, "" );
    }

    //save bool value
    public static void saveBool( Context context, String itemKey, boolean value ){
        SharedPreferences settings = context.getSharedPreferences( "shared_preferences_storage", Context.MODE_PRIVATE );
        SharedPreferences.Editor mEditor = settings.edit();
        mEditor.putBoolean( itemKey, value );
        mEditor.commit();
    }

    //get a bool value
    public static boolean getBool( Context context, String itemKey ){
        SharedPreferences settings = context.getSharedPreferences( "shared_preferences_storage", Context.MODE_PRIVATE );
        // An absent key reads as false, indistinguishable from a stored false.
        return settings.getBoolean( itemKey, false );
    }

    //save int value
    public static void saveInt( Context context, String itemKey, int value ){
        SharedPreferences settings = context.getSharedPreferences( "shared_preferences_storage", Context.MODE_PRIVATE );
        SharedPreferences.Editor mEditor = settings.edit();
        mEditor.putInt( itemKey, value );
        mEditor.commit();
    }

    //get an int value
    public static int getInt( Context context, String itemKey ){
        SharedPreferences settings = context.getSharedPreferences( "shared_preferences_storage", Context.MODE_PRIVATE );
        // A never-saved key returns 0, exactly as after saveInt(context, key, 0).
        return settings.getInt( itemKey, 0 );
    }

}
