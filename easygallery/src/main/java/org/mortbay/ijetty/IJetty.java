/*
 * Blocks any screen built on this activity while external storage is unmounted, and sends the user
 * to the storage notice instead.
 */
package org.mortbay.ijetty;

import android.app.Activity;
import android.os.Bundle;

/**
 * Base of the app's main screen: while external storage is not mounted it opens
 * SdCardUnavailableActivity instead and finishes.
 */
public class IJetty extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!SdCardUnavailableActivity.isExternalStorageAvailable()) {
            SdCardUnavailableActivity.show(this);
            // finish() does not end onCreate; the activity only closes once it returns.
            finish();
        }
    }
}
