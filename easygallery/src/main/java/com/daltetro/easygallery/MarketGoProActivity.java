/*
 * Shows a static layout and, when its market button is pressed, records an analytics event and
 * opens another package's store page.
 */
package com.daltetro.easygallery;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.daltetro.easygallery.constants.FlurryConstants;
import com.flurry.android.FlurryAgent;

/**
 * The features of the app, each on or off, and a button to get the PRO version in the market.
 */
public class MarketGoProActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.market_go_pro);
    }

    /**
     * Callback of the market button, set in the layout
     *
     * @param target The view that was clicked
     */
    public void onMarketClick(View target) {
        FlurryAgent.logEvent(FlurryConstants.EVENT_MARKET);
        // The event is logged before the intent is sent; if no app can open a market URI,
        // startActivity throws ActivityNotFoundException.
        startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse("market://details?id=com.daltetro.easygallerypro")));
    }
}
