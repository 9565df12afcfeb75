package com.daltetro.easygallery.constants;

/**
 * Analytics key and event names sent to Flurry. Changing one of these strings changes the name
 * recorded in reports, so past and new data end up under different names.
 */
public class FlurryConstants {

    public static final String FLURRY_APP_KEY_PRO = "YOUR_FLURRY_APP_KEY_PRO";
    public static final String FLURRY_APP_KEY_FREE = "YOUR_FLURRY_APP_KEY_FREE";

    /**
     * The single key the rest of the code should use. Change this line to switch between the two
     * keys above.
     */
    public static final String FLURRY_APP_KEY = FLURRY_APP_KEY_FREE;

    /**
     * Click on the toggle button to start the server
     */
    public static final String EVENT_SERVER_START = "Server start";

    /**
     * View the help screen
     */
    public static final String EVENT_HELP = "Help dialog"   ;

    /**
     * View the extra chapter in the help screen
     */
    public static final String EVENT_LONG_HELP = "Long help";

    /**
     * View the help screen explaining extra features
     */
    public static final String EVENT_FEATURES_DIALOG = "Features dialog";

    /**
     * Click on the configuration menu icon
     */
    public static final String EVENT_CONFIG = "Config dialog";

    /**
     * See the share app options
     */
    public static final String EVENT_SHARE = "Share dialog";

    /**
     * Start sending an email
     */
    public static final String EVENT_EMAIL = "Email";

    /**
     * Open the market
     */
    public static final String EVENT_MARKET = "Grab PRO";

    /**
     * Open the market
     */
    public static final String EVENT_RATE_US = "Rate us";
}
