/*
 * Purchase screen that sells the hide-pictures feature through the PayPal mobile payments library.
 * onCreate starts the library initialization on a background thread, which posts success or
 * failure to a Handler on the main thread. Only on success is the checkout button created and
 * attached; the loading text is hidden in either case. Pressing the button builds a payment with a
 * two-item invoice and launches the library's checkout activity, whose result enables features,
 * logs a cancel or shows the error. onResume and a successful payment both collapse the purchase
 * UI once a feature is enabled.
 */
package com.daltetro.easygallery;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.daltetro.easygallery.feature.Feature;
import com.daltetro.easygallery.feature.FeatureManager;
import com.paypal.android.MEP.CheckoutButton;
import com.paypal.android.MEP.PayPal;
import com.paypal.android.MEP.PayPalInvoiceData;
import com.paypal.android.MEP.PayPalInvoiceItem;
import com.paypal.android.MEP.PayPalPayment;

import java.math.BigDecimal;
import java.util.Locale;

public class PaypalGoProActivity extends Activity {

	private static final String TAG = "PaypalGoProActivity";

	/**
	 * Paypal initialization variables
	 */
	private static final String PAYPAL_APP_ID = "YOUR_PAYPAL_APP_ID";
	/**
	 * INITIALIZE_SUCCESS and INITIALIZE_FAILURE are message codes posted to hRefresh,
	 * PAYPAL_SERVER is passed to initWithAppID, and RETURN_CODE_PAYPAL_ACTIVITY is the checkout
	 * request code.
	 */
	private static final int INITIALIZE_SUCCESS = 0;
	private static final int INITIALIZE_FAILURE = 1;
	private static final int PAYPAL_SERVER = 2;
	private static final int RETURN_CODE_PAYPAL_ACTIVITY = 1;

	/**
	 * Paypal button to purchase the hide pictures feature
	 */
	private CheckoutButton paypalButtonHidePictures;

	// Notified once the PayPal library initialization has finished
	Handler hRefresh = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			// The Handler is created along with the activity on the main thread, so setupButtons
			// and showFailure update views on that thread.
			switch (msg.what) {
			case INITIALIZE_SUCCESS:
				setupButtons();
				break;

			case INITIALIZE_FAILURE:
				showFailure();
				break;

			default:
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Set layout
		setContentView(R.layout.paypal_go_pro);

		// The initialization runs off the main thread, and its outcome reaches the UI only through
		// hRefresh messages.
		new Thread() {
			@Override
			public void run() {
				initLibrary();
				// Success is judged by the library's own flag, so an instance that was already
				// initialized also counts as success.
				if (PayPal.getInstance().isLibraryInitialized()) {
					hRefresh.sendEmptyMessage(INITIALIZE_SUCCESS);
				} else {
					hRefresh.sendEmptyMessage(INITIALIZE_FAILURE);
				}
			}
		}.start();
	}

	@Override
	public void onResume() {
		super.onResume();

		// If hide pictures feature was already purchased, change the UI
		if (FeatureManager.isFeatureEnabled(this, Feature.HIDE)) {
			changeUIWhenUserPayed();
		}
	}

	/**
	 * Add listeners and views to layout buttons
	 */
	public void setupButtons() {

		// //////////////////////////
		// Hide pictures button
		// //////////////////////////
		 paypalButtonHidePictures = PayPal.getInstance().getCheckoutButton( this, 1, 0);
		 // The click listener is attached before the button is added to its container.
		 paypalButtonHidePictures.setOnClickListener(hidePicturesListener); 
		 ((LinearLayout) findViewById(R.id.paypal_container_hide_pictures)) .addView(paypalButtonHidePictures);


		// //////////////////////////
		// Hide loading text
		// //////////////////////////
		hideLoadingText();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode,
			Intent resultIntent) {
		// The switch is on resultCode alone. Value 2 is treated as a failed payment whose message
		// and ID are read from the result intent's extras.
		switch (resultCode) {
		case Activity.RESULT_OK:
			// The payment succeeded
			Log.i(TAG,
					"User have successfully completed this payment");
			// Enable all the features in the application
			FeatureManager.enableFeature(getApplicationContext(), Feature.ALL);
			// A successful payment enables Feature.ALL and collapses the purchase UI straight
			// away, without waiting for onResume.
			changeUIWhenUserPayed();
			break;
		case Activity.RESULT_CANCELED:
			// The payment was cancelled
			Log.i(TAG, "User have cancelled this payment");
			break;
		case 2:
			// The payment failed.
			// Get the error from the response string
			String errorMessage = resultIntent
					.getStringExtra("com.paypal.android.ERROR_MESSAGE");
			String correlationId = "Error ID: "
					+ resultIntent.getStringExtra("com.paypal.android.ERROR_ID");
			Log.e(TAG,
					"There has been an error in the payment process: " + errorMessage + " (" + correlationId + ")");
			String errorToShowUser = String.format(getResources().getString(
					R.string.paypal_error_payment), errorMessage + " (" + correlationId + ")");
			Toast.makeText(this, errorToShowUser, Toast.LENGTH_LONG)
					.show();
			break;
		default:
			break;
		}

		// The button is refreshed after every result, whatever the outcome.
		paypalButtonHidePictures.updateButton();
	}

	/**
	 * Listener to hide pictures payment
	 */
	View.OnClickListener hidePicturesListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			// The subtotal of 0.95 USD matches the invoice lines: hide pictures at 0.95 plus all
			// features at 0 gives 0.95.
			PayPalPayment payment = new PayPalPayment();

			payment.setSubtotal(new BigDecimal("0.95"));

			payment.setCurrencyType("USD");

			payment.setRecipient("payments@merchant.example");
			payment.setMerchantName("Example Merchant");
			payment.setDescription("Show media on PC - android application");

			payment.setPaymentType(0);

			PayPalInvoiceData invoice = new PayPalInvoiceData();

			// Set up the individual items:

			Resources resources = getResources();

			// Hide pictures feature
			PayPalInvoiceItem hideFeatureItem = new PayPalInvoiceItem();
			hideFeatureItem.setName(resources.getString(R.string.paypal_feature_item_hide_pictures));
			hideFeatureItem.setID(Feature.HIDE.getPaypalId());
			hideFeatureItem.setTotalPrice(new BigDecimal("0.95"));
			invoice.getInvoiceItems().add(hideFeatureItem);
			
			// All features
			PayPalInvoiceItem allFeaturesItem = new PayPalInvoiceItem();
			allFeaturesItem.setName(resources.getString(R.string.paypal_feature_item_future_features));
			allFeaturesItem.setID(Feature.ALL.getPaypalId());
			allFeaturesItem.setTotalPrice(new BigDecimal("0"));
			invoice.getInvoiceItems().add(allFeaturesItem);

			// Don't forget to set the payment details!
			payment.setInvoiceData(invoice);

			// Use checkout to create our Intent.
			Intent paypalIntent = PayPal.getInstance().checkout(payment,
					PaypalGoProActivity.this);

			// Use the android's startActivityForResult() and pass in our
			// Intent. This will start the library.
			startActivityForResult(paypalIntent, RETURN_CODE_PAYPAL_ACTIVITY);
		}
	};

	/**
	 * Init the Paypal library
	 * 
	 * Called from a background thread
	 */
	private void initLibrary() {
		// A null instance means the library has not been initialized yet; otherwise the existing
		// instance is kept as it is.
		PayPal pp = PayPal.getInstance();

		// If the library is already initialized, then we don't need to
		// initialize it again.
		if (pp == null) {

			// This is the main initialization call that takes in your Context,
			// the Application ID, and the server you would like to connect to.
			pp = PayPal.initWithAppID(this, PAYPAL_APP_ID, PAYPAL_SERVER);

			// The library language comes from the device locale string, e.g. "en_US".
			pp.setLanguage(Locale.getDefault().toString()); // Set language of
															// user for the
															// library
		}
	}

	/**
	 * Show failure error message and hide loading text
	 */
	private void showFailure() {
		Toast.makeText(this,
				getResources().getString(R.string.paypal_error_initializing),
				Toast.LENGTH_LONG).show();
		// The loading text is hidden on failure too, so the screen does not keep showing it after
		// the error toast.
		hideLoadingText();
	}

	/**
	 * Hide loading text
	 */
	private     void hideLoadingText() {
		((TextView) findViewById(R.id.paypal_loading_buttons))
				.setVisibility(View.GONE);
	}

	/**
	 * Change user interface after the user have purchased the application
	 */
	private void changeUIWhenUserPayed() {
		// Remove HIDE_FEATURE button
		((LinearLayout) findViewById(R.id.paypal_container_hide_pictures)).setVisibility(View.GONE);

		// Modify beta promotion text
		((TextView) findViewById(R.id.gopro_beta_discount))
				.setText(R.string.gopro_beta_discount_purchased);
	}
}
