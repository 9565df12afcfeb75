/*
 * Drives the main screen under Robolectric against the simulated phone in PhoneHost. Each test
 * opens MainActivity, acts through clicks, broadcasts and the back key, then checks views, toasts,
 * dialogs, started intents and preferences. The app's timers run only when a test advances the
 * main looper, so idle calls stand in for the seconds a user would wait. A service the screen
 * requests is only recorded; a test that needs the server running hands the request to PhoneHost
 * and keeps the controller, so teardown can stop Jetty and free its port.
 */
package com.daltetro.easygallery;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.Parcelable;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.daltetro.commons.androidutil.SharedPreferencesHelper;
import com.daltetro.easygallery.component.SlowToggleButton;
import com.daltetro.easygallery.feature.Feature;
import com.daltetro.easygallery.feature.FeatureManager;
import com.kg.emailalbum.SelectPictures;
import com.markupartist.android.widget.ActionBar;

import java.io.IOException;
import java.net.ServerSocket;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mortbay.ijetty.IJettyService;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Preference holding the last version code the app ran as; seeding it with a lower value makes
     * the next open look like an update.
     */
    private static final String VERSION_KEY = "com.daltetro.commons.androidutil.versionCode";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by tests that run the server, and nulled by tests that destroy it themselves so that
     * teardown does not destroy it a second time.
     */
    private ServiceController<IJettyService> service;

    @Before
    public void setUpPhone() throws IOException {
        // Every test starts with storage mounted and an access point joined, so the screen opens
        // instead of redirecting, and with a free port in the settings, so a started server can
        // bind.
        PhoneHost.mountStorageAndJoinAccessPoint();
        PhoneHost.useFreePort();
    }

    @After
    public void stopServer() {
        if (service != null) {
            // Stops Jetty so its port and threads do not carry over into the next test.
            service.destroy();
        }
    }

    private static MainActivity open() {
        // setup() runs create, start, postCreate, resume and visible, so the screen is fully
        // shown.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static void idle(Duration duration) {
        // Advances the paused main looper's clock and runs every task that falls due within the
        // duration; the toggle's timeouts depend on this.
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static Intent wifiState(NetworkInfo.State state) {
        // The detailed state is looked up by name, so CONNECTED gives DetailedState.CONNECTED.
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.valueOf(state.name()), 1, 0, true, state);
        return new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, info);
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Runs whatever the button's handler posted, such as a started activity or a service
        // request.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void mainScreenOpensAsTheFreeEditionWaitingForStart() {
        MainActivity activity = open();

        // With nothing bought, only pictures are on.
        assertTrue(FeatureManager.isFeatureEnabled(activity, Feature.PICTURE));
        assertFalse(FeatureManager.isFeatureEnabled(activity, Feature.VIDEO));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.enable_all_button_wrapper).getVisibility());
        // The hide button stays gone until the HIDE feature is enabled.
        assertEquals(View.GONE, activity.findViewById(R.id.hide_button).getVisibility());
        assertEquals(app.getString(R.string.url_press_start), text(activity, R.id.url_left_text));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.url_box).getVisibility());
        // With no stored version the open counts as a first run: no change log appears, and the
        // current version code, 8 here, is recorded.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(8, PreferenceManager.getDefaultSharedPreferences(app).getInt(VERSION_KEY, 0));
    }

    @Test
    public void freeEditionBrowsesVideosUpToVersionCode7() {
        // Lowering the installed version code to 7 before opening makes the screen grant video
        // browsing to the free edition.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 7;

        MainActivity activity = open();

        assertTrue(FeatureManager.isFeatureEnabled(activity, Feature.VIDEO));
        assertFalse(FeatureManager.isFeatureEnabled(activity, Feature.ALL));
    }

    @Test
    public void changeLogShowsAfterAnUpdate() {
        // A stored 7 below the installed 8 reads as an update, so the change log opens and the
        // stored value is raised to 8.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt(VERSION_KEY, 7).commit();

        open();

        AlertDialog changeLog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.changelog_title), shadowOf(changeLog).getTitle().toString());
        assertTrue(shadowOf(changeLog).getMessage().toString().startsWith("Version 1.8"));
        assertEquals(8, PreferenceManager.getDefaultSharedPreferences(app).getInt(VERSION_KEY, 0));
    }

    @Test
    public void hideButtonShowsWithTheHideFeature() {
        FeatureManager.enableFeature(app, Feature.HIDE);

        assertEquals(View.VISIBLE, open().findViewById(R.id.hide_button).getVisibility());
    }

    @Test
    public void toggleWithoutAccessPointShowsTheErrorStateAndToast() {
        // A connection info without a BSSID counts as not joined to any access point.
        shadowOf(PhoneHost.wifi()).setConnectionInfo(ShadowWifiInfo.newInstance());
        MainActivity activity = open();
        SlowToggleButton toggle = activity.findViewById(R.id.startstop);

        toggle.performClick();
        assertEquals(app.getString(R.string.no_wifi_ap_found), ShadowToast.getTextOfLatestToast());
        // The toggle shows the loading text at once and falls back to start within the two idled
        // seconds.
        assertEquals(app.getString(R.string.startstop_loading), toggle.getText().toString());
        idle(Duration.ofSeconds(2));
        assertEquals(app.getString(R.string.startstop_start), toggle.getText().toString());
        assertEquals(app.getString(R.string.url_error_not_connected), text(activity, R.id.url_info_text));
        // The URL box is hidden while there is no connection to give an address for.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.url_box).getVisibility());

        // Wi-Fi off: the toggle turns it on, and no connection comes within the timeout
        PhoneHost.wifi().setWifiEnabled(false);
        toggle.performClick();
        assertTrue(PhoneHost.wifi().isWifiEnabled());
        assertEquals(app.getString(R.string.wifi_was_turned_on), ShadowToast.getTextOfLatestToast());
        // No broadcast arrives, so within the nine idled seconds the wait times out with the same
        // toast.
        idle(Duration.ofSeconds(9));
        assertEquals(app.getString(R.string.no_wifi_ap_found), ShadowToast.getTextOfLatestToast());
        idle(Duration.ofSeconds(2));
        // Two more seconds let the toggle settle unchecked, and no service has been requested.
        assertFalse(toggle.isChecked());
        assertNull(shadowOf(app).getNextStartedService());

        // A connection after the timeout starts nothing
        PhoneHost.mountStorageAndJoinAccessPoint();
        app.sendBroadcast(wifiState(NetworkInfo.State.CONNECTED));
        idle(Duration.ofSeconds(2));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void toggleTurnsWifiOnAndStartsTheServerOnceConnected() {
        PhoneHost.wifi().setWifiEnabled(false);
        // Sticky, so any receiver that registers later gets this stale state at once.
        app.sendStickyBroadcast(wifiState(NetworkInfo.State.DISCONNECTED));
        MainActivity activity = open();

        activity.findViewById(R.id.startstop).performClick();
        assertTrue(PhoneHost.wifi().isWifiEnabled());
        // The state from before Wi-Fi was on is no answer
        idle(Duration.ofSeconds(2));
        assertEquals(app.getString(R.string.startstop_loading), text(activity, R.id.startstop));
        app.sendBroadcast(wifiState(NetworkInfo.State.CONNECTED));
        // Delivers the broadcast and the start request it triggers.
        shadowOf(Looper.getMainLooper()).idle();
        // The request is only recorded; PhoneHost runs it so that the started broadcast reaches
        // the screen.
        service = PhoneHost.runRequestedService();

        assertTrue(((SlowToggleButton) activity.findViewById(R.id.startstop)).isChecked());
        assertEquals(app.getString(R.string.url_explanation), text(activity, R.id.url_info_text));
    }

    @Test
    public void toggleReportsAServerThatCannotStart() throws IOException {
        // The socket holds the port named in the settings for the whole test, so Jetty cannot bind
        // it and the start fails.
        try (ServerSocket busy = new ServerSocket(PhoneHost.useFreePort())) {
            MainActivity activity = open();
            service = PhoneHost.pressToggleAndRunService(activity);

            assertEquals(app.getString(R.string.jetty_not_started), ShadowToast.getTextOfLatestToast());
            assertFalse(IJettyService.isRunning(app));
            SlowToggleButton toggle = activity.findViewById(R.id.startstop);
            assertFalse(toggle.isChecked());
            // Ten seconds let the toggle's delayed reset run; the toggle must end up enabled so
            // the user can try again.
            idle(Duration.ofSeconds(10));
            assertEquals(app.getString(R.string.startstop_start), toggle.getText().toString());
            assertTrue(toggle.isEnabled());
        }
    }

    @Test
    public void consistencyCheckResetsTheToggleOfAServerThatStopped() {
        MainActivity activity = open();
        service = PhoneHost.pressToggleAndRunService(activity);
        SlowToggleButton toggle = activity.findViewById(R.id.startstop);
        assertTrue(toggle.isChecked());

        // Stops the server behind the screen's back; nothing informs the screen directly.
        service.destroy();
        service = null;
        // Within ten seconds the screen's consistency check sees isRunning return false and resets
        // the toggle.
        idle(Duration.ofSeconds(10));

        assertFalse(toggle.isChecked());
        assertEquals(app.getString(R.string.startstop_start), toggle.getText().toString());
    }

    @Test
    public void backWithTheServerRunningStopsItAndRestoresWifi() {
        PhoneHost.wifi().setWifiEnabled(false);
        MainActivity activity = open();
        // Wi-Fi was off when the screen opened and is on now, so quitting offers to restore it.
        PhoneHost.wifi().setWifiEnabled(true);
        service = PhoneHost.pressToggleAndRunService(activity);

        activity.onBackPressed();
        AlertDialog quit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.quit_dialog_sentence, app.getString(R.string.quit_dialog_stop_server_and_restore_wifi)),
                shadowOf(quit).getMessage().toString());
        // Positive stops the service, turns Wi-Fi back off and closes the screen.
        click(quit, DialogInterface.BUTTON_POSITIVE);

        assertNotNull(shadowOf(app).getNextStoppedService());
        assertFalse(PhoneHost.wifi().isWifiEnabled());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backCanOnlyQuitOrQuitsAtOnceWithNothingToStop() {
        MainActivity activity = open();
        service = PhoneHost.pressToggleAndRunService(activity);

        activity.onBackPressed();
        AlertDialog quit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.quit_dialog_sentence, app.getString(R.string.quit_dialog_stop_server)),
                shadowOf(quit).getMessage().toString());
        // Negative only quits, and the server keeps running without the screen.
        click(quit, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(app).getNextStoppedService());
        assertTrue(IJettyService.isRunning(app));

        service.destroy();
        service = null;
        // With nothing to stop, back closes the screen at once; the latest dialog is still the
        // earlier one, so no new dialog opened.
        MainActivity idleActivity = open();
        idleActivity.onBackPressed();
        assertTrue(idleActivity.isFinishing());
        assertSame(quit, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void infoActionOpensInstructionsOrTheMarket() {
        MainActivity activity = open();
        // The action bar's children are its actions in order: info, share, settings.
        View info = ((ActionBar) activity.findViewById(R.id.actionbar)).getChildAt(0);

        info.performClick();
        AlertDialog help = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.rate_us_dialog_title), shadowOf(help).getTitle().toString());
        click(help, DialogInterface.BUTTON_POSITIVE);
        // Positive leads to the instructions and negative to the app's store page.
        assertEquals(Instructions.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        info.performClick();
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=com.daltetro.easygallery", market.getDataString());
    }

    @Test
    public void shareAndSettingsActionsOpenTheChooserAndTheSettings() {
        MainActivity activity = open();
        ActionBar actionBar = activity.findViewById(R.id.actionbar);

        actionBar.getChildAt(1).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(app.getString(R.string.title_bar_share_app), share.getStringExtra(Intent.EXTRA_TEXT));

        // The settings intent is given to a real preference screen to check that it holds the port
        // and password settings.
        actionBar.getChildAt(2).performClick();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        PreferenceActivity screen = Robolectric.buildActivity(GalleryPreferenceActivity.class, settings).setup().get();
        assertNotNull(screen.findPreference(app.getString(R.string.pref_port_key)));
        assertNotNull(screen.findPreference(app.getString(R.string.pref_console_pwd_key)));
    }

    @Test
    public void toggleStartsOnThePortSetInTheSettings() {
        // The screen is paused and resumed around the change, so it must read the port again on
        // resume instead of keeping the value from creation.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        controller.pause();
        SharedPreferencesHelper.saveStringValue(app, app.getString(R.string.pref_port_key), "8123");
        controller.resume();

        controller.get().findViewById(R.id.startstop).performClick();
        // Only the request is checked, so the service never runs and 8123 does not need to be
        // free.
        assertEquals("8123", shadowOf(app).getNextStartedService().getStringExtra("org.mortbay.ijetty.port"));
    }

    @Test
    public void hidePicturesPickerGetsTheSavedSelectionAndItsResultIsSaved() {
        FeatureManager.enableFeature(app, Feature.HIDE);
        String hideKey = app.getString(R.string.pref_hide_pictures_key);
        // The saved selection is a single comma-joined string of content URIs.
        SharedPreferencesHelper.saveStringValue(app, hideKey, "content://media/external/images/media/3,content://media/external/images/media/5");
        MainActivity activity = open();

        activity.findViewById(R.id.hide_button).performClick();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(SelectPictures.class.getName(), picker.getComponent().getClassName());
        // The picker receives the selection split back into URIs, in the same order.
        assertArrayEquals(new Parcelable[] {Uri.parse("content://media/external/images/media/3"), Uri.parse("content://media/external/images/media/5")},
                picker.getParcelableArrayExtra("uris"));

        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra("RESULT_URIS", new Parcelable[] {Uri.parse("content://media/external/images/media/7")}));
        // The result is saved in the same comma-joined form.
        assertEquals("content://media/external/images/media/7", SharedPreferencesHelper.getStringValue(app, hideKey));
        assertEquals(app.getString(R.string.toast_action_picked_pictures), ShadowToast.getTextOfLatestToast());

        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("RESULT_URIS", new Parcelable[0]));
        // An empty selection clears the saved value.
        assertEquals("", SharedPreferencesHelper.getStringValue(app, hideKey));
    }
}
