/*
 * Thin helpers over the default shared preferences; every write is committed at once.
 */
package com.daltetro.commons.androidutil;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * String values in the app's default shared preferences, the ones the settings screens and the
 * web console read.
 */
public class SharedPreferencesHelper {

    /**
     * @return the stored value, or "" when nothing is stored under the key
     */
    public static String getStringValue(Context context, String key) {
        // The "" default makes an absent key and a stored empty string look the same to callers.
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, "");
    }

    public static void saveStringValue(Context context, String key, String value) {
        // commit blocks until the value is written, so a read right after sees it.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value).commit();
    }

    public static void removeValue(Context context, String key) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().remove(key).commit();
    }
}
