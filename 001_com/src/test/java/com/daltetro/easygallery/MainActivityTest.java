package com.daltetro.easygallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import com.daltetro.easygallery.feature.Feature;
import com.daltetro.easygallery.feature.FeatureManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void mountStorageAndJoinAccessPoint() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setBSSID("aa:bb:cc:dd:ee:ff");
        shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    }

    @Test
    public void mainScreenOpensAsTheFreeEditionWaitingForStart() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertTrue(FeatureManager.isFeatureEnabled(activity, Feature.PICTURE));
        assertFalse(FeatureManager.isFeatureEnabled(activity, Feature.VIDEO));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.enable_all_button_wrapper).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.hide_button).getVisibility());
        assertEquals(activity.getString(R.string.url_press_start), ((TextView) activity.findViewById(R.id.url_left_text)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.url_box).getVisibility());
    }
}
