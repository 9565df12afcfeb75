/*
 * Stores feature unlocks as booleans in the private preferences file featurePreferences, keyed by
 * each Feature's prefKey. A feature counts as enabled when its own key or ALL's key is true;
 * missing keys read as false, and enableFeature only ever writes true.
 */
package com.daltetro.easygallery.feature;

import android.content.Context;
import android.content.SharedPreferences;

public class FeatureManager {

    private static final String PREFS_NAME = "featurePreferences";

    public static boolean isFeatureEnabled(final Context context, final Feature f) {
        final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
        return prefs.getBoolean(Feature.ALL.getPrefKey(), false) || prefs.getBoolean(f.getPrefKey(), false);
    }

    public static void enableFeature(final Context context, final Feature f) {
        final SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
        final SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(f.getPrefKey(), true);
        editor.commit();
    }
}
