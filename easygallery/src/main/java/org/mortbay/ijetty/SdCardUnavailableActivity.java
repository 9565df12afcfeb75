/*
 * Tells the user external storage is unusable and lets them retry. On creation it shows a header
 * plus text for the current storage state. The retry button opens the main screen once storage is
 * mounted, otherwise it toasts and refreshes that text.
 */
package org.mortbay.ijetty;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.daltetro.easygallery.MainActivity;
import com.daltetro.easygallery.R;

import org.mortbay.ijetty.util.IJettyToast;

public class SdCardUnavailableActivity extends Activity {

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.screen_sd_unavailable);
        // Must follow setContentView, since refreshSDState looks up the message view inside that
        // layout.
        refreshSDState();
        
        final Button btn = (Button)findViewById(R.id.retry);
        btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				doRetry(v);
			}
		});
    }

    public static void show(Context ctx) {
        Intent intent = new Intent(ctx, SdCardUnavailableActivity.class);
        ctx.startActivity(intent);
    }
    
    public void doRetry(View v) {
		// Only a writable mount passes, so read-only or shared storage still fails here; this
		// activity does not finish itself after launching the main screen.
		if (isExternalStorageAvailable()) {
			//start main activity
			Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
		} else {
			IJettyToast.reallyShowQuickToast(this, R.string.sd_not_available);
			refreshSDState();
		}
	}
    
    /**
     * True only when the state equals MEDIA_MOUNTED; MEDIA_MOUNTED_READ_ONLY and every other state
     * give false.
     */
    public static boolean isExternalStorageAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
    
    private void refreshSDState() {
    	TextView message = (TextView)findViewById(R.id.message);
    	
    	// The header is followed by a blank line, then one sentence for the state; removed
    	// storage, for example, gives the header, two newlines, then the sd_media_removed text.
    	String state = getString(R.string.header_sd_media) + "\n\n";
    	String sdStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_REMOVED.equals(sdStorageState)) {
            state += getString(R.string.sd_media_removed);
        } else if (Environment.MEDIA_UNMOUNTED.equals(sdStorageState)) {
            state += getString(R.string.sd_media_unmounted);
        } else if (Environment.MEDIA_CHECKING.equals(sdStorageState)) {
            state += getString(R.string.sd_media_checking);
        } else if (Environment.MEDIA_NOFS.equals(sdStorageState)) {
            state += getString(R.string.sd_media_nofs);
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(sdStorageState)) {
        	state += getString(R.string.sd_media_mounted_read_only);
        } else if (Environment.MEDIA_SHARED.equals(sdStorageState)) {
        	state += getString(R.string.sd_media_shared);
        } else if (Environment.MEDIA_BAD_REMOVAL.equals(sdStorageState)) {
        	state += getString(R.string.sd_media_bad_removal);
        } else if (Environment.MEDIA_UNMOUNTABLE.equals(sdStorageState)) {
        	state += getString(R.string.sd_media_unmountable);
        } else {
        	// Any state not matched above is passed as a format argument, so its raw name appears
        	// in the message.
        	state += getString(R.string.sd_unknown, sdStorageState);
        }
        
        message.setText(state);
    }
}
