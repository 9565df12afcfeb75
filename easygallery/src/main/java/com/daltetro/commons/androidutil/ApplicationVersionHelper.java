/*
 * Tracks app versions through the default shared preferences. savesCurrentVersionCode stores the
 * installed version code, and the two checks compare against that stored value. As a result, both
 * checks answer true only until the current code is saved again.
 */
package com.daltetro.commons.androidutil;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

/**
 * The installed version code, and the one stored when the user last opened the app.
 */
public class ApplicationVersionHelper {

    private static final String VERSION_CODE_KEY = "com.daltetro.commons.androidutil.versionCode";

    /**
     * Reads this package's own version code; failing to find its own package is treated as an
     * impossible state and thrown as IllegalStateException.
     */
    public static int getApplicationVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("This package is not installed", e);
        }
    }

    /**
     * True while no version code has been stored yet.
     */
    public static boolean isUserOpeningAppForFirstTime(Context context) {
        return !PreferenceManager.getDefaultSharedPreferences(context).contains(VERSION_CODE_KEY);
    }

    /**
     * commit writes synchronously, so a check made right after sees the new code.
     */
    public static void savesCurrentVersionCode(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putInt(VERSION_CODE_KEY, getApplicationVersionCode(context)).commit();
    }

    /**
     * True when the stored version code is lower than the installed one.
     */
    public static boolean isUserOpeningAppAfterUpdate(Context context) {
        // A stored 12 with 13 installed gives true; once 13 is saved, 13 < 13 is false. The
        // first-time check keeps the default 0 from ever being compared.
        return !isUserOpeningAppForFirstTime(context)
                && PreferenceManager.getDefaultSharedPreferences(context).getInt(VERSION_CODE_KEY, 0) < getApplicationVersionCode(context);
    }

    /**
     * True when that package is installed as a system package; false when it is not installed.
     */
    public static boolean isSystemPackage(Context context, String packageName) {
        try {
            return (context.getPackageManager().getApplicationInfo(packageName, 0).flags & ApplicationInfo.FLAG_SYSTEM) != 0;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
