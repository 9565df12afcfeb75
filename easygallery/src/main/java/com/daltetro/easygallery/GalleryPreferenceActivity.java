/*
 * Shows the preference screen built from the gallery_preference XML resource and logs a Flurry
 * event each time the activity is created.
 */
package com.daltetro.easygallery;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.flurry.android.FlurryAgent;

/**
 * Shows all the config options.
 */
public class GalleryPreferenceActivity extends PreferenceActivity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
	 FlurryAgent.logEvent("Config dialog");
    super.onCreate(savedInstanceState);
    addPreferencesFromResource(R.xml.gallery_preference);
  }
}
