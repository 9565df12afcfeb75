/*
 * Plays the phone's part under Robolectric: storage and Wi-Fi state, the app's port setting, and
 * running the service that Android would start for a startService request. MainActivityTest and
 * PhoneStart both use it, so they see the same phone.
 */
package com.daltetro.easygallery;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;

import com.daltetro.commons.androidutil.SharedPreferencesHelper;

import java.io.IOException;
import java.net.ServerSocket;

import org.mortbay.ijetty.IJettyService;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * The host's part, for the tests and the start: what a phone and its system would do.
 */
public final class PhoneHost {

    private PhoneHost() {
    }

    public static WifiManager wifi() {
        // Robolectric's shadowed manager, whose enabled flag and connection info the tests set
        // directly.
        return (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * External storage mounted and Wi-Fi associated with an access point.
     */
    public static void mountStorageAndJoinAccessPoint() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        WifiInfo info = ShadowWifiInfo.newInstance();
        // The BSSID is what makes the connection count as joined to an access point; a fresh
        // WifiInfo without one does not.
        shadowOf(info).setBSSID("aa:bb:cc:dd:ee:ff");
        shadowOf(wifi()).setConnectionInfo(info);
    }

    /**
     * Sets a free port in the app's port setting, as a user would in Settings.
     */
    public static int useFreePort() throws IOException {
        // Port 0 lets the OS pick a free port, and the socket closes on leaving the block so the
        // server can take that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            Application app = RuntimeEnvironment.getApplication();
            SharedPreferencesHelper.saveStringValue(app, app.getString(R.string.pref_port_key), String.valueOf(socket.getLocalPort()));
            return socket.getLocalPort();
        }
    }

    /**
     * Presses the main screen's toggle, then runs the service that the app asked for.
     */
    public static ServiceController<IJettyService> pressToggleAndRunService(MainActivity activity) {
        activity.findViewById(R.id.startstop).performClick();
        return runRequestedService();
    }

    /**
     * Runs the service that the app asked for and delivers what it broadcasts.
     */
    public static ServiceController<IJettyService> runRequestedService() {
        // Robolectric only records a startService intent; building the service from it, then
        // calling create and startCommand, does what the system would do.
        ServiceController<IJettyService> service = Robolectric.buildService(IJettyService.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).create().startCommand(0, 1);
        // Delivers the service's started broadcast to the screen.
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }
}
