/*
 * Shows string resources as toasts: short ones for quick feedback, long ones for messages the
 * service raises without a screen of its own.
 */
package org.mortbay.ijetty.util;

import android.content.Context;
import android.widget.Toast;

/**
 * Toasts of the app's string resources.
 */
public class IJettyToast {

    public static void reallyShowQuickToast(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }

    public static void reallyShowServiceToast(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_LONG).show();
    }
}
