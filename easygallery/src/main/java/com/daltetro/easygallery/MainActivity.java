/*
 * Main screen of the gallery app: it switches an embedded web server on and off through a facade,
 * shows the URL and password a browser should use, and manages the pictures to hide and the quit
 * flow. onCreate enables features by package name and version code before the layout is built,
 * then wires the start/stop toggle, the action bar and the buttons that depend on features.
 * onResume refreshes the port and URL display every time the screen comes back. The Wi-Fi state
 * seen at first creation is kept across rotations in the saved-instance bundle, so onBackPressed
 * can offer to restore it. Pictures to hide travel to and from a picker activity and are stored in
 * shared preferences as a comma-separated URI list.
 */
package com.daltetro.easygallery;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.daltetro.commons.androidutil.ApplicationVersionHelper;
import com.daltetro.commons.androidutil.SharedPreferencesHelper;
import com.daltetro.commons.wifi.DefaultWifiUtil;
import com.daltetro.commons.wifi.FakeWifiUtil;
import com.daltetro.commons.wifi.WifiUtil;
import com.daltetro.easygallery.component.SlowToggleButton;
import com.daltetro.easygallery.feature.Feature;
import com.daltetro.easygallery.feature.FeatureManager;
import com.flurry.android.FlurryAgent;
import com.kg.emailalbum.SelectPictures;
import com.markupartist.android.widget.ActionBar;

import org.mortbay.ijetty.DefaultIJettyFacade;
import org.mortbay.ijetty.IJetty;
import org.mortbay.ijetty.IJettyFacade;
import org.mortbay.ijetty.util.IJettyToast;

public class MainActivity extends IJetty {

    private static final String TAG = MainActivity.class.getSimpleName();

    /**
     * Bundle name to preserve the current Wifi state between orientations of the phone
     */
    private static final String WIFI_START_STATE_BUNDLE_NAME = "com.daltetro.easygallery.wifiStateOnStart";

    /**
     * Int code to identify the request to pick pictures to hide from the gallery
     */
    private static final int REQ_CODE_ACTIVITY_SELECT_PICTURES = 2;

    /**
     * Last version code of the free version with video feature enabled
     */
    private static final int VIDEO_FEATURE_FREE_VERSION_CODE = 7;

    /**
     * iJetty facade to manage all the server operations (start/stop the server)
     */
    private IJettyFacade iJetty;

    /**
     * Boolean to know if the wifi was enabled on start, so it can be restored if the server was
     * running and user decides to stop it when leaving the app
     */
    private boolean wifiStateOnStart;

    /**
     * Helper to get the information of the current Wifi connection
     */
    private final WifiUtil wifiUtils = GlobalConstants.FAKE_IJETTY ? new FakeWifiUtil() : new DefaultWifiUtil();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Features must be enabled before configureFeatures reads them at the end of onCreate,
        // otherwise the first launch would show the buttons for the previous feature state.
        enableFeatures();
        setContentView(R.layout.main_layout);
        // The facade is chosen by the same GlobalConstants.FAKE_IJETTY flag as the Wi-Fi helper.
        // It must exist before configureStartStopButton hands it to the toggle.
        iJetty = GlobalConstants.FAKE_IJETTY ? new FakeIJettyFacade() : new DefaultIJettyFacade();
        iJetty.onInitialInstallFinished(this);
        configureStartStopButton();
        configureActionBar();
        configureFeatures();

        // On a fresh start the current Wi-Fi state is recorded. After a rotation the saved value
        // wins, so Wi-Fi that was switched on while serving is not mistaken for the starting
        // state; the live state is only used if the key is missing.
        if (savedInstanceState == null) {
            wifiStateOnStart = wifiUtils.isWifiOn(this);
        } else {
            wifiStateOnStart = savedInstanceState.getBoolean(WIFI_START_STATE_BUNDLE_NAME, wifiUtils.isWifiOn(this));
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The analytics session opens here and closes in onStop, so each visible period of the
        // screen counts as one session.
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The port may have changed in the settings: start on the one the URL shows
        ((SlowToggleButton) findViewById(R.id.startstop)).setPort(getPort());
        // initUrlStyle draws the URL area from the real server state. configureUrlStyle then
        // installs the toggle listener and sets the toggle to that same state, so later presses
        // keep the URL area in step.
        initUrlStyle(iJetty);
        configureUrlStyle(iJetty);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Stored so onCreate can take the original Wi-Fi state back after a rotation instead of
        // reading the current one.
        outState.putBoolean(WIFI_START_STATE_BUNDLE_NAME, wifiStateOnStart);
        super.onSaveInstanceState(outState);
    }

    /**
     * Callback to show a dialog with the Premium features that can be purchased
     *
     * @param target The view that was clicked
     */
    public void onMarketGoProClick(View target) {
        FlurryAgent.logEvent("Features dialog");
        Intent intent = new Intent(getApplicationContext(), MarketGoProActivity.class);
        startActivity(intent);
    }

    /**
     * Callback to open picture in gallery activity as "pick mode", to allow
     * users pick the pictures they want to hide in the web
     *
     * @param target The view that was clicked
     */
    public void onHideClick(View target) {
        // Pick pictures in gallery
        Intent intent = new Intent(getApplicationContext(), SelectPictures.class);

        // Add previously selected images, if any, to the intent.
        String urisCSV = SharedPreferencesHelper.getStringValue(this, getResources().getString(R.string.pref_hide_pictures_key));
        // transformUrisFromCSV returns null for an empty stored value, so in that case the picker
        // is started without the extra.
        Uri[] uris = transformUrisFromCSV(urisCSV);
        if (uris != null && uris.length > 0) {
            // The earlier selection is handed to the picker under the "uris" key as a Uri array.
            intent.putExtra("uris", uris);
        }

        // Now wait for the result data by startActivityForResult
        startActivityForResult(intent, REQ_CODE_ACTIVITY_SELECT_PICTURES);
    }

    /*
     * Stores the pictures picked to be hidden from the gallery
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the picker request is handled; any other request code is ignored.
        switch (requestCode) {
            // Process result from the gallery picker
            case REQ_CODE_ACTIVITY_SELECT_PICTURES:
                // A cancelled picker, or one that returns no data, leaves the stored selection
                // untouched.
                if (resultCode == RESULT_OK && data != null) {
                    Parcelable results[] = data.getParcelableArrayExtra("RESULT_URIS");
                    if (results != null && results.length != 0) {
                        // Transform Parcelable array into URI array
                        Uri uris[] = new Uri[results.length];
                        int count = 0;
                        // Each element is cast to Uri, which relies on the picker returning only
                        // Uri objects under "RESULT_URIS".
                        for (Parcelable elem : results) {
                            uris[count] = (Uri) elem;
                            count++;
                        }
                        String urisCSV = transformUrisFromArray(uris);
                        // The list is saved only when it produced text; it replaces the whole
                        // earlier selection rather than adding to it.
                        if (!urisCSV.equals("")) {
                            Log.i(TAG, "Saving in preferences " + results.length + " images to hide from the gallery");
                            SharedPreferencesHelper.saveStringValue(this, getResources().getString(R.string.pref_hide_pictures_key), urisCSV);

                            IJettyToast.reallyShowQuickToast(this, R.string.toast_action_picked_pictures);
                        }
                    } else {
                        // No pictures selected
                        Log.i(TAG, "No images to hide from the gallery");
                        // An empty result means the user deselected everything, so the key is
                        // removed and nothing stays hidden; the same confirmation toast is shown.
                        SharedPreferencesHelper.removeValue(this, getResources().getString(R.string.pref_hide_pictures_key));
                        IJettyToast.reallyShowQuickToast(this, R.string.toast_action_picked_pictures);
                    }
                }
                break;
            default:
                break;
        }
    }

    /*
     * Asks the user whether to stop the server and restore the wifi state before leaving
     */
    @Override
    public void onBackPressed() {
        String dialogForUser = null;
        boolean serverRunning = iJetty.isServerRunning(this);
        // Restoring only matters when Wi-Fi is on now but was off at start. For example, if the
        // user switched it on to serve pictures, this is true; if it was already on at start,
        // there is nothing to restore.
        boolean wifiShouldBeRestoredIfUserAccepts = wifiUtils.isWifiOn(this) && !wifiStateOnStart;

        // This should be a matrix (3 cases x 3 buttons) to make this easier to grok
        if (serverRunning) {
            // Four cases: running with restore gives the combined message, running alone gives the
            // stop message, restore alone gives the Wi-Fi message, and neither leaves
            // dialogForUser null.
            if (wifiShouldBeRestoredIfUserAccepts) {
                dialogForUser = getResources().getString(R.string.quit_dialog_stop_server_and_restore_wifi);
            } else {
                dialogForUser = getResources().getString(R.string.quit_dialog_stop_server);
            }
        } else {
            if (wifiShouldBeRestoredIfUserAccepts) {
                dialogForUser = getResources().getString(R.string.quit_dialog_restore_wifi);
            } else {
                // Do nothing; dialogForUser should be null
            }
        }

        // Should the app be closed straight away, without asking the user?
        if (dialogForUser == null) {
            // With nothing to ask, the default back behaviour runs at once.
            super.onBackPressed();
        } else {
            new AlertDialog.Builder(this)
                    .setTitle(getResources().getString(R.string.quit_dialog_title))
                    .setMessage(getResources().getString(R.string.quit_dialog_sentence, dialogForUser))
                    .setPositiveButton(R.string.quit_yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // "Yes" stops the server and sets Wi-Fi back to the starting state;
                            // when Wi-Fi was on at start, setWifiEnabled(true) simply leaves it
                            // on. MainActivity.super calls the inherited onBackPressed and skips
                            // this override, so the dialog is not shown again.
                            iJetty.stopServer(MainActivity.this, MainActivity.this);
                            ((WifiManager) getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(wifiStateOnStart);
                            MainActivity.super.onBackPressed();
                        }
                    })
                    .setNegativeButton(R.string.quit_only_quit, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // "Quit only" leaves the server and the Wi-Fi as they are and just
                            // leaves the screen.
                            MainActivity.super.onBackPressed();
                        }
                    })
                    .setNeutralButton(R.string.quit_cancel, new DialogInterface.OnClickListener() {
                        // Cancel, like dismissing the cancelable dialog, keeps the user on this
                        // screen.
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Do nothing
                        }
                    })
                    .setCancelable(true)
                    .show();
        }
    }

    /**
     * Enable to all the application features. If this is the PRO version, all the features will be enabled.
     * On the contrary, if this is the free version, only some features will be enabled depending on
     * the APK version code: the video feature is enabled only up to
     * {@link #VIDEO_FEATURE_FREE_VERSION_CODE}.
     */
    private void enableFeatures() {
        // The running package name alone decides between the full feature set and the free set.
        if (getApplicationContext().getPackageName().equals("com.daltetro.easygallerypro")) {
            // Gallery Pro. Enable all the features
            Log.i(TAG, "Enable all features");
            FeatureManager.enableFeature(getApplicationContext(), Feature.ALL);
        } else {
            // Gallery Free
            Log.i(TAG, "Enable " + Feature.PICTURE + " feature");
            FeatureManager.enableFeature(getApplicationContext(), Feature.PICTURE);

            // Enable video feature due to the current version code
            if (ApplicationVersionHelper.getApplicationVersionCode(this) <= VIDEO_FEATURE_FREE_VERSION_CODE) {
                Log.i(TAG, "Enable " + Feature.VIDEO + " feature");
                FeatureManager.enableFeature(getApplicationContext(), Feature.VIDEO);
            }
        }
    }

    private void configureStartStopButton() {
        // The toggle needs the facade, the activity and the port before it can start or stop the
        // server; onResume sets the port again later.
        SlowToggleButton button = (SlowToggleButton) findViewById(R.id.startstop);
        button.setIJetty(iJetty);
        button.setCallingActivity(this);
        button.setPort(getPort());
    }

    private void configureActionBar() {
        ActionBar actionBar = (ActionBar) findViewById(R.id.actionbar);
        // Share opens a chooser with the promotion text, settings opens the preference activity,
        // and info is a custom action that shows the help dialog.
        ActionBar.Action shareAction = new ActionBar.IntentAction(this, createShareIntent(), R.drawable.ic_title_share_default);
        ActionBar.Action configureAction = new ActionBar.IntentAction(this,
                new Intent(this, GalleryPreferenceActivity.class),
                R.drawable.ic_title_settings_default);
        ActionBar.Action infoAction = new ActionBar.Action() {
            @Override
            public void performAction(View view) {
                FlurryAgent.onEvent("Help dialog");
                showInfoDialog();
            }

            @Override
            public int getDrawable() {
                return R.drawable.ic_title_info_default;
            }
        };
        // Actions are added in this order: info, share, settings.
        actionBar.addAction(infoAction);
        actionBar.addAction(shareAction);
        actionBar.addAction(configureAction);
    }

    private void configureFeatures() {
        // With ALL enabled the upgrade wrapper is hidden; the hide button is shown only when HIDE
        // itself is enabled.
        if (FeatureManager.isFeatureEnabled(this, Feature.ALL)) {
            Log.i(TAG, "The feature " + Feature.ALL + " is enabled");
            findViewById(R.id.enable_all_button_wrapper).setVisibility(View.GONE);
        } else {
            Log.i(TAG, "The feature " + Feature.ALL + " is disabled");
            findViewById(R.id.enable_all_button_wrapper).setVisibility(View.VISIBLE);
        }

        if (FeatureManager.isFeatureEnabled(this, Feature.HIDE)) {
            Log.i(TAG, "The feature " + Feature.HIDE + " is enabled");
            findViewById(R.id.hide_button).setVisibility(View.VISIBLE);
        } else {
            Log.i(TAG, "The feature " + Feature.HIDE + " is disabled");
            findViewById(R.id.hide_button).setVisibility(View.GONE);
        }
    }

    private Intent createShareIntent() {
        String shareMessage = getResources().getString(R.string.title_bar_share_app);
        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareMessage);
        // Wrapping the send intent in a chooser makes the user pick a target app, under the given
        // header, each time.
        return Intent.createChooser(shareIntent,
                getResources().getString(R.string.title_bar_share_app_header));
    }

    private void initUrlStyle(IJettyFacade iJetty) {
        // Styling and text are both driven by the same live server state.
        setUrlStyle(iJetty.isServerRunning(getApplicationContext()));
        updateUrlText(iJetty.isServerRunning(getApplicationContext()));
    }

    private void configureUrlStyle(IJettyFacade iJetty) {
        SlowToggleButton startstopButton = (SlowToggleButton) findViewById(R.id.startstop);

        // The inner listener keeps the URL styling and text in step with every toggle change. It
        // is wrapped in ChainedOnCheckedChangeListener together with this activity.
        startstopButton.setOnCheckedChangeListener(new ChainedOnCheckedChangeListener(this, new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setUrlStyle(isChecked);
                updateUrlText(isChecked);
            }
        }));

        // The server may have started or stopped while the screen was away, so the toggle is
        // matched to the facade's real state.
        startstopButton.setCheckedFast(iJetty.isServerRunning(getApplicationContext()));
    }

    private void showInfoDialog() {
        new AlertDialog.Builder(this)
                .setTitle(getResources().getString(R.string.rate_us_dialog_title))
                .setMessage(getResources().getString(R.string.rate_us_dialog_sentence))
                .setPositiveButton(R.string.rate_us_support, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        FlurryAgent.onEvent("Long help");
                        startActivity(new Intent(MainActivity.this, Instructions.class));
                    }
                })
                .setNegativeButton(R.string.rate_us_go_market, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        FlurryAgent.onEvent("Rate us");
                        // Opens the store page of com.daltetro.easygallery through the market:
                        // scheme.
                        Intent goToMarket = new Intent(Intent.ACTION_VIEW)
                                .setData(Uri.parse("market://details?id=com.daltetro.easygallery"));
                        startActivity(goToMarket);
                    }
                })
                .setNeutralButton(R.string.rate_us_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Do nothing
                    }
                })
                .setCancelable(true)
                .show();
    }

    private void updateUrlText(boolean isChecked) {

        View urlBox = findViewById(R.id.url_box);
        TextView urlInfoText = (TextView) findViewById(R.id.url_info_text);
        TextView urlLeftText = (TextView) findViewById(R.id.url_left_text);
        TextView urlMainText = (TextView) findViewById(R.id.url_main_text);
        TextView passwordText = (TextView) findViewById(R.id.default_password);

        // Use default password text or custom password text
        int passwordTextId;
        // getStoredPassword falls back to the default when nothing is stored, so an empty
        // preference also shows the default-password text.
        if (getDefaultPassword().equals(getStoredPassword())) {
            passwordTextId = R.string.default_password;
        } else {
            passwordTextId = R.string.custom_password;
        }
        passwordText.setText(getResources().getString(passwordTextId));

        if (isChecked) {
            String ip = wifiUtils.getIp();
            // The server is considered unreachable when either check fails, even if the other one
            // passes.
            if (!wifiUtils.isConnectedToAccessPoint(getApplicationContext()) || ip == null) {
                // Error state
                urlInfoText.setTextColor(getResources().getColor(R.color.url_label_error));
                urlInfoText.setText(R.string.url_error_not_connected);

                urlLeftText.setText("");
                urlMainText.setText("");
                passwordText.setText("");

                passwordText.setVisibility(View.INVISIBLE);
                urlBox.setVisibility(View.INVISIBLE);
            } else {
                // Success state: we're ready to listen to requests
                urlInfoText.setTextColor(getResources().getColor(R.color.url_label_foreground_on));
                urlInfoText.setText(R.string.url_explanation);

                urlLeftText.setText("http://");

                urlMainText.setText(ip + ":" + getPort());

                passwordText.setVisibility(View.VISIBLE);
                urlBox.setVisibility(View.VISIBLE);
            }
        } else {
            // With Wi-Fi off entirely, the waiting state is shown rather than the error.
            if (wifiUtils.isWifiOn(this) && !wifiUtils.isConnectedToAccessPoint(this)) {
                // Error state
                urlInfoText.setTextColor(getResources().getColor(R.color.url_label_error));
                urlInfoText.setText(R.string.url_error_not_connected);

                urlLeftText.setText("");
                passwordText.setText("");

                passwordText.setVisibility(View.INVISIBLE);
                urlBox.setVisibility(View.INVISIBLE);
            } else {
                // Waiting state: we can start the server
                urlInfoText.setTextColor(getResources().getColor(R.color.url_label_foreground_on));
                urlInfoText.setText("");

                urlLeftText.setText(R.string.url_press_start);

                passwordText.setVisibility(View.INVISIBLE);
                urlBox.setVisibility(View.VISIBLE);
            }

            // Both stopped states clear the main URL text here, so an old address never stays on
            // screen.
            urlMainText.setText("");
        }
        // Forces a redraw of the changed views.
        urlInfoText.invalidate();
        urlLeftText.invalidate();
        urlMainText.invalidate();
        passwordText.invalidate();
    }

    private String getPort() {
        // The port stays a string; when the preference is unset, the value from resources is used.
        String portDefault = getText(R.string.pref_port_value).toString();
        String portKey = getText(R.string.pref_port_key).toString();
        return PreferenceManager.getDefaultSharedPreferences(this).getString(portKey, portDefault);
    }

    /**
     * Only the enabled flag changes, so the views can show their on or off look.
     */
    private void setUrlStyle(boolean enabled) {
        findViewById(R.id.url_box).setEnabled(enabled);
        findViewById(R.id.url_left_text).setEnabled(enabled);
        findViewById(R.id.url_main_text).setEnabled(enabled);
        findViewById(R.id.default_password).setEnabled(enabled);
    }

    /**
     * Transform a String CSV of Uri's into Uri[] array
     *
     * @param urisCSV String of combiend Uri's CVS formatted
     * @return array of Uri
     */
    private Uri[] transformUrisFromCSV(String urisCSV) {
        Uri[] resultUrisArray = null;
        String urisCSVSplitted[];
        if (!urisCSV.equals("")) {
            urisCSVSplitted = urisCSV.split(",");
            resultUrisArray = new Uri[urisCSVSplitted.length];
            int numUris = 0;
            for (String uri : urisCSVSplitted) {
                resultUrisArray[numUris] = Uri.parse(uri.trim());
                numUris++;
            }
        }
        return resultUrisArray;
    }

    /**
     * Transform a Uri array into CSV String
     *
     * @param uris Uri array
     * @return String of Uri's CSV formatted
     */
    private String transformUrisFromArray(Uri[] uris) {
        // Each URI is followed by a comma and the trailing one is removed: [a, b] becomes "a,b,",
        // then "a,b". An empty array gives "", which onActivityResult does not save.
        String urisCSV = "";
        for (Uri uri : uris) {
            urisCSV += uri.toString() + ",";
        }
        //Remove the last ','
        if (!urisCSV.equals("") && (urisCSV.substring(urisCSV.length() - 1).equals(","))) {
            urisCSV = urisCSV.substring(0, urisCSV.length() - 1);
        }
        return urisCSV;
    }

    private String getStoredPassword() {
        String password = SharedPreferencesHelper.getStringValue(this, getResources().getString(R.string.pref_console_pwd_key));
        // An empty stored password counts as the default one.
        return password.equals("") ? getDefaultPassword() : password;
    }

    private String getDefaultPassword() {
        return getResources().getString(R.string.pref_console_pwd_value);
    }
}
