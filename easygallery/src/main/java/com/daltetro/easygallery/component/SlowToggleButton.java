/*
 * A toggle that starts and stops a server through an IJettyFacade, checking Wi-Fi first. Turning
 * it on shows a disabled loading state, then either starts the server at once, reports a missing
 * access point, or turns Wi-Fi on and waits for a network-state broadcast bounded by a timeout
 * runnable. The button shows checked only when the server's started broadcast arrives, and a
 * delayed consistency check later reconciles the button with the server's real state. setIJetty,
 * setCallingActivity and setPort must be called before the first check, as starting, stopping and
 * error styling use them.
 */
package com.daltetro.easygallery.component;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.daltetro.commons.wifi.DefaultWifiUtil;
import com.daltetro.commons.wifi.FakeWifiUtil;
import com.daltetro.commons.wifi.WifiUtil;
import com.daltetro.easygallery.GlobalConstants;
import com.daltetro.easygallery.R;
import com.daltetro.easygallery.constants.FlurryConstants;
import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

import org.mortbay.ijetty.IJettyFacade;
import org.mortbay.ijetty.util.IJettyToast;

/**
 * Button with an on/off state that runs slow start and stop logic.
 */
public class SlowToggleButton extends ToggleButton {

    private static final String TAG = SlowToggleButton.class.getSimpleName();

    /**
     * Milliseconds to wait after enabling Wi-Fi for a CONNECTED or DISCONNECTED broadcast before
     * notConnectedRunnable gives up.
     */
    private final static int NETWORK_STATE_CHANGED_ACTION_TIMEOUT = 9000;

    /**
     * Milliseconds the loading text stays up before an access-point failure resets the button, so
     * the failure is not shown instantly.
     */
    private final static int LOADING_FAKE_PERIOD = 2000;

    /**
     * Milliseconds between asking the server to start and running ensureStateConsistency.
     */
    private final static int TROUBLESHOOTING_TIMER_DELAY = 10000;

    private final Context context;

    /**
     * Posted only when this button turned Wi-Fi on. The Wi-Fi receiver removes it on CONNECTED or
     * DISCONNECTED.
     */
    private final Runnable notConnectedRunnable = new Runnable() {
        @Override
        public void run() {
            if (!wifiUtils.isConnectedToAccessPoint(context)) {
                Log.w(TAG, "Time out expired, and we're not connected to an access point");
                // The receiver is still registered here because neither end state arrived;
                // unregistering it stops a later CONNECTED broadcast from starting the server
                // after the failure was reported.
                context.unregisterReceiver(wifiStatusReceiver);
                notConnectedToWifiAp();

                FlurryAgent.onError("connection-timeout", "Time out expired, and we're not connected to an access point", "button");
            }
        }
    };
    private IJettyFacade iJetty;
    private WifiStatusBroadcastReceiver wifiStatusReceiver;
    private Activity callingActivity;
    private String port;

    /**
     * GlobalConstants.FAKE_IJETTY picks FakeWifiUtil instead of DefaultWifiUtil for every
     * access-point check in this class.
     */
    private final WifiUtil wifiUtils = GlobalConstants.FAKE_IJETTY ? new FakeWifiUtil() : new DefaultWifiUtil();

    public SlowToggleButton(final Context context) {
        super(context);
        this.context = context;
    }

    public SlowToggleButton(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public SlowToggleButton(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
    }

    public void setIJetty(IJettyFacade iJetty) {
        this.iJetty = iJetty;
    }

    public void setCallingActivity(Activity callingActivity) {
        this.callingActivity = callingActivity;
    }

    public void setPort(String port) {
        this.port = port;
    }

    /**
     * With a non-null context, checking never sets the checked state here: it becomes true only in
     * IJettyIsStartedBroadcastReceiver, while unchecking stops the server first and then updates
     * state and text. setCheckedFast skips all of this.
     */
    @Override
    public void setChecked(final boolean checked) {

        // The superclass constructor can call setChecked before this.context is assigned, and this
        // branch then falls back to plain toggle behaviour.
        if (context == null) {
            super.setChecked(checked);

        } else if (checked) {
            // The button stays disabled while the outcome is pending, so further taps cannot start
            // a second attempt.
            applyLoadingStyle();

            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            if (wifiManager.isWifiEnabled()) {
                if (wifiUtils.isConnectedToAccessPoint(context)) {
                    Log.d(TAG, "setChecked(" + checked + "): connected to AP: let's start the server");
                    startServer();

                } else {
                    Log.d(TAG, "setChecked(" + checked + "): connected to wifi but no AP: error");
                    // Wi-Fi is on but there is no access point: after LOADING_FAKE_PERIOD the
                    // button resets and shows the error style.
                    notConnectedToWifiAp();
                }

            } else {
                Log.d(TAG, "setChecked(" + checked + "): not connected to wifi: let's try to connect");
                // This receiver unregisters itself on CONNECTED or DISCONNECTED, and the timeout
                // unregisters it otherwise.
                context.registerReceiver(wifiStatusReceiver = new WifiStatusBroadcastReceiver(), new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));

                // The receiver is registered before enabling Wi-Fi so that the state broadcasts
                // this triggers are not missed.
                wifiManager.setWifiEnabled(true);
                IJettyToast.reallyShowServiceToast(context, R.string.wifi_was_turned_on);

                // If neither end state arrives within 9000 ms, notConnectedRunnable reports the
                // failure.
                postDelayed(notConnectedRunnable, NETWORK_STATE_CHANGED_ACTION_TIMEOUT);
            }

        } else {
            // iJetty may be unset when unchecking; the checked state and text still change.
            if (iJetty != null) {
                iJetty.stopServer(context, callingActivity);
            }
            super.setChecked(checked);
            applyUncheckedStyle();
        }
    }

    /**
     * Registers a fresh started-receiver on each call, then asks the server to start on the
     * configured port; iJetty must already be set, as it is used here without a null check.
     */
    private void startServer() {
        context.registerReceiver(new IJettyIsStartedBroadcastReceiver(), new IntentFilter(iJetty.getIJettyIsStartedIntentFilter()));
        iJetty.startServer(context, callingActivity, port);

        // Check the state again a few seconds later, in case the broadcast is missed
        postDelayed(new Runnable() {
            @Override
            public void run() {
                 ensureStateConsistency();
            }
        }, TROUBLESHOOTING_TIMER_DELAY);
    }

    /**
     * Runs 10 s after a start request. Every outcome logs an EVENT_SERVER_START event with the
     * result, and a mismatch also logs an error and resets the button, as does a start that never
     * came.
     */
    protected void ensureStateConsistency() {
        // Example: the started broadcast was missed, so the server runs but the button is
        // unchecked; the second branch below checks the button through setCheckedFast, because
        // setChecked(true) would go through the loading flow and start the server again.
        if (iJetty.isServerRunning(context)) {
            if (isChecked()) {
                Map<String, String> flurryParameters = new HashMap<String, String>();
                flurryParameters.put("Consistency check", "OK");
                FlurryAgent.onEvent(FlurryConstants.EVENT_SERVER_START, flurryParameters);

            } else {
                Log.e(TAG, "The server is running, but the button is not checked");
                setCheckedFast(true);
                applyCheckedStyle();

                Map<String, String> flurryParameters = new HashMap<String, String>();
                flurryParameters.put("Consistency check", "Server is up, button is down");
                FlurryAgent.onEvent(FlurryConstants.EVENT_SERVER_START, flurryParameters);
                FlurryAgent.onError("incoherent", "The server is running, but the button is not checked", "button");
            }
        } else {
            if (isChecked()) {
                Log.e(TAG, "The server is not running, but the button is checked");
                // This goes through the override, so it also asks the server to stop before
                // unchecking.
                setChecked(false);
                applyUncheckedStyle();

                Map<String, String> flurryParameters = new HashMap<String, String>();
                flurryParameters.put("Consistency check", "Server is down, button is up");
                FlurryAgent.onEvent(FlurryConstants.EVENT_SERVER_START, flurryParameters);
                FlurryAgent.onError("incoherent", "The server is not running, but the button is checked", "button");

            } else {
                // Still loading (disabled): the server did not start
                Map<String, String> flurryParameters = new HashMap<String, String>();
                // A still-disabled button means the loading state never ended, so the start is
                // logged as failed; an enabled one is logged as OK.
                flurryParameters.put("Consistency check", isEnabled() ? "OK" : "Server did not start");
                FlurryAgent.onEvent(FlurryConstants.EVENT_SERVER_START, flurryParameters);
                applyUncheckedStyle();
            }
        }
    }

    /**
     * The toast appears at once, while the reset waits LOADING_FAKE_PERIOD; the reset goes through
     * setChecked(false), which also calls iJetty.stopServer when iJetty is set, then applies the
     * error style.
     */
    private void notConnectedToWifiAp() {
        postDelayed(new Runnable() {
            @Override
            public void run() {
                setChecked(false);
                applyErrorStyle();
            }
        }, LOADING_FAKE_PERIOD);
        Log.w(TAG, "Could not connect to the WiFi network: set the button back to false");
        IJettyToast.reallyShowServiceToast(context, R.string.no_wifi_ap_found);
    }

    private void applyLoadingStyle() {
        Log.i(TAG, "Apply style after toggle change to \"loading\"");
        setEnabled(false);
        setText(getContext().getString(R.string.startstop_loading));
    }

    private void applyCheckedStyle() {
        Log.i(TAG, "Apply style after toggle change to \"checked\"");
        setEnabled(true);
        setText(getContext().getString(R.string.startstop_stop));
    }

    private void applyUncheckedStyle() {
        Log.i(TAG, "Apply style after toggle change to \"unchecked\"");
        setEnabled(true);
        setText(getContext().getString(R.string.startstop_start));
    }

    /**
     * Needs callingActivity to be set and its layout to contain url_info_text, url_left_text,
     * default_password and url_box, which are restyled or hidden to show the not-connected state.
     */
    private void applyErrorStyle() {

        applyUncheckedStyle();

        ((TextView) callingActivity.findViewById(R.id.url_info_text)).setTextColor(callingActivity.getResources().getColor(R.color.url_label_error));
        ((TextView) callingActivity.findViewById(R.id.url_info_text)).setText(R.string.url_error_not_connected);

        // Clear left box label
        ((TextView) callingActivity.findViewById(R.id.url_left_text)).setText("");

        callingActivity.findViewById(R.id.default_password).setVisibility(View.INVISIBLE);
        callingActivity.findViewById(R.id.url_box).setVisibility(View.INVISIBLE);
    }

    /**
     * Changes only the checked state through the superclass, skipping the server start or stop and
     * styling in setChecked; callers apply any style themselves.
     */
    public void setCheckedFast(final boolean checked) {
        Log.v(TAG, "Fast toggle to " + checked);
        super.setChecked(checked);
    }

    /**
     * Receiver to get a callback when the server is actually running.
     */
    public class IJettyIsStartedBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "Received IJetty broadcast");
            // Unregistered on first delivery, since startServer registers a new receiver for every
            // attempt.
            context.unregisterReceiver(this);

            // Calls the superclass directly, because this class's setChecked(true) would start the
            // loading flow again.
            SlowToggleButton.super.setChecked(true);

            applyCheckedStyle();
        }
    }

    /**
     * Receiver to catch the wifi status changes, to then start the server or report the missing access point.
     */
    private class WifiStatusBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            // CONNECTED and DISCONNECTED cancel the timeout and end the wait, DISCONNECTED reports
            // failure, and other states such as CONNECTING are ignored, as is the state delivered on
            // registration (sticky), which is the one from before Wi-Fi was turned on.
            if (intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION) && !isInitialStickyBroadcast()) {
                NetworkInfo netInfo = (NetworkInfo) intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);

                if (netInfo.getState().equals(NetworkInfo.State.CONNECTED)) {
                    // Connected in time: cancel the timeout check
                    removeCallbacks(notConnectedRunnable);
                    context.unregisterReceiver(this);

                    // The network state reporting connected is not enough: the access-point check
                    // decides between starting the server and reporting failure.
                    if (!wifiUtils.isConnectedToAccessPoint(context)) {
                        notConnectedToWifiAp();

                    } else {
                        Log.i(TAG, "The wifi was just enabled. Let's start the server");

                        startServer();
                    }

                } else if (netInfo.getState().equals(NetworkInfo.State.DISCONNECTED)) {
                    Log.i(TAG, "The wifi was just stopped");
                    removeCallbacks(notConnectedRunnable);
                    context.unregisterReceiver(this);
                    notConnectedToWifiAp();

                } else {
                    Log.d(TAG, "The new WiFi state is " + netInfo.getState() + " (not what we're after)");
                }
            }
        }
    }

}
