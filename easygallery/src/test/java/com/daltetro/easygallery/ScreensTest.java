/*
 * Opens the screens that can be reached from the main one, each built under Robolectric from the
 * intent its caller started, and checks what they show and which intents they send on. Results of
 * screens opened for a result are fed back by hand through receiveResult, so each outcome of the
 * purchase flow can be tried in turn.
 */
package com.daltetro.easygallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.daltetro.easygallery.feature.Feature;
import com.daltetro.easygallery.feature.FeatureManager;
import com.markupartist.android.widget.ActionBar;
import com.paypal.android.MEP.CheckoutActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mortbay.ijetty.IJettyEditor;
import org.mortbay.ijetty.SdCardUnavailableActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The screens that the main screen, the action bar and the purchase flow lead to.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private static String featureState(Activity activity, Feature feature) {
        // Rows are found by a tag equal to the feature's enum name, searched across the whole
        // window.
        View line = activity.getWindow().getDecorView().findViewWithTag(feature.name());
        return ((TextView) line.findViewById(R.id.feature_enabled)).getText().toString();
    }

    @Test
    public void goProScreenShowsEachFeatureAndOpensTheMarket() {
        // Only PICTURE is enabled, so one row reads enabled and the rest read disabled.
        FeatureManager.enableFeature(app, Feature.PICTURE);
        MarketGoProActivity activity = Robolectric.buildActivity(MarketGoProActivity.class).setup().get();

        assertEquals(app.getString(R.string.feature_enabled), featureState(activity, Feature.PICTURE));
        assertEquals(app.getString(R.string.feature_disabled), featureState(activity, Feature.VIDEO));
        assertEquals(app.getString(R.string.feature_disabled), featureState(activity, Feature.HIDE));
        assertEquals(app.getString(R.string.feature_disabled), featureState(activity, Feature.DOWNLOAD));

        // The layout's root is the only child of the content frame, and its last child is the
        // market button.
        ViewGroup screen = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        screen.getChildAt(screen.getChildCount() - 1).performClick();
        // The button points to the pro package's store page, not to the free package's page.
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=com.daltetro.easygallerypro", market.getDataString());
    }

    @Test
    public void payPalScreenTurnsAllFeaturesOnOnlyWhenPaid() throws InterruptedException {
        PaypalGoProActivity activity = Robolectric.buildActivity(PaypalGoProActivity.class).setup().get();
        LinearLayout buttons = activity.findViewById(R.id.paypal_container_hide_pictures);
        // The library starts on a thread of its own
        for (int i = 0; i < 200 && buttons.getChildCount() == 0; i++) {
            // Up to 200 passes of 10 ms, about two seconds, idling the main looper each time so
            // the buttons the library posts get added.
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The loading indicator is gone once the buttons are in.
        assertEquals(View.GONE, activity.findViewById(R.id.paypal_loading_buttons).getVisibility());

        buttons.getChildAt(0).performClick();
        // The click only records the checkout intent; the test builds CheckoutActivity from it and
        // passes back whatever result that activity set on its own.
        ShadowActivity.IntentForResult checkout = shadowOf(activity).getNextStartedActivityForResult();
        Activity checkoutScreen = Robolectric.buildActivity(CheckoutActivity.class, checkout.intent).setup().get();
        shadowOf(activity).receiveResult(checkout.intent, shadowOf(checkoutScreen).getResultCode(), shadowOf(checkoutScreen).getResultIntent());
        // The result of that untouched checkout must leave everything locked.
        assertFalse(FeatureManager.isFeatureEnabled(app, Feature.ALL));

        // A non-OK code with the library's error extras is shown in a toast, with the message and
        // id joined as Declined (Error ID: 42), and still unlocks nothing.
        shadowOf(activity).receiveResult(checkout.intent, 2,
                new Intent().putExtra("com.paypal.android.ERROR_MESSAGE", "Declined").putExtra("com.paypal.android.ERROR_ID", "42"));
        assertEquals(app.getString(R.string.paypal_error_payment, "Declined (Error ID: 42)"), ShadowToast.getTextOfLatestToast());
        assertFalse(FeatureManager.isFeatureEnabled(app, Feature.ALL));

        // Only RESULT_OK unlocks ALL, even with no data intent; the buttons are hidden and the
        // discount note switches to purchased.
        shadowOf(activity).receiveResult(checkout.intent, Activity.RESULT_OK, null);
        assertTrue(FeatureManager.isFeatureEnabled(app, Feature.ALL));
        assertEquals(View.GONE, buttons.getVisibility());
        assertEquals(app.getString(R.string.gopro_beta_discount_purchased), ((TextView) activity.findViewById(R.id.gopro_beta_discount)).getText().toString());
    }

    @Test
    public void instructionsCloseContactUsAndActionBar() {
        Instructions activity = Robolectric.buildActivity(Instructions.class).setup().get();
        ActionBar actionBar = activity.findViewById(R.id.actionbar);

        // The action bar children, in order: back to the main screen, the share chooser, and the
        // settings.
        actionBar.getChildAt(0).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        actionBar.getChildAt(1).performClick();
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());
        actionBar.getChildAt(2).performClick();
        assertEquals(GalleryPreferenceActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // The contact button asks for confirmation first; confirming opens a mail chooser
        // addressed to the help address.
        activity.findViewById(R.id.instructions_button_contact).performClick();
        AlertDialog sure = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.instructions_are_you_sure_message), shadowOf(sure).getMessage().toString());
        sure.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idle so the dialog's click handler has posted the chooser.
        shadowOf(Looper.getMainLooper()).idle();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("help@contact.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        // OK just closes the instructions.
        activity.findViewById(R.id.instructions_button_ok).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void sdCardScreenShowsWhileStorageIsNotMountedAndRetries() {
        // Shared storage is one of the states that count as unavailable.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_SHARED);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The main screen finishes at once and hands over to the storage notice.
        assertTrue(main.isFinishing());
        Intent sdCard = shadowOf(main).getNextStartedActivity();
        assertEquals(SdCardUnavailableActivity.class.getName(), sdCard.getComponent().getClassName());

        SdCardUnavailableActivity activity = Robolectric.buildActivity(SdCardUnavailableActivity.class, sdCard).setup().get();
        // The message is the header, a blank line, and the reason for the current state.
        assertEquals(app.getString(R.string.header_sd_media) + "\n\n" + app.getString(R.string.sd_media_shared),
                ((TextView) activity.findViewById(R.id.message)).getText().toString());
        activity.findViewById(R.id.retry).performClick();
        // Retry while the storage is still shared keeps the notice up and shows a toast.
        assertEquals(app.getString(R.string.sd_not_available), ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        activity.findViewById(R.id.retry).performClick();
        // Once storage is mounted, retry reopens the main screen.
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void serverSettingsScreenOpensWithPortAndPassword() {
        // A bare activity serves only as the context that the editor's show helper starts from.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        IJettyEditor.show(activity);

        // The recorded intent builds the editor itself.
        PreferenceActivity editor = Robolectric.buildActivity(IJettyEditor.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        assertNotNull(editor.findPreference(app.getString(R.string.pref_port_key)));
        assertNotNull(editor.findPreference(app.getString(R.string.pref_console_pwd_key)));
    }
}
