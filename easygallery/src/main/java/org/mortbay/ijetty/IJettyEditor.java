/*
 * Shows a settings screen built from the ijetty_preference XML resource, where the preferences are
 * read and saved by the framework; the static show helper starts it from any context.
 */
package org.mortbay.ijetty;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.daltetro.easygallery.R;

public class IJettyEditor extends PreferenceActivity {
    
    @Override
    public void onCreate(Bundle savedInstanceState) { 
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.ijetty_preference);
    }
    
    public static void show(Context ctx) {
        Intent intent = new Intent(ctx, IJettyEditor.class);
        ctx.startActivity(intent);
    }
}
