package com.paypal.android.MEP;

import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for PayPal's payment library (no registry serves it). A billing stand-in: it takes no
 * payment, and its checkout always answers that the payment was cancelled.
 */
public class PayPal {

    private static PayPal instance;

    private String language;

    private PayPal() {
    }

    /**
     * Null until {@link #initWithAppID} has run.
     */
    public static PayPal getInstance() {
        return instance;
    }

    /**
     * Ignores the app ID and the server, which in PayPal's library pick the merchant app and the
     * sandbox or live environment.
     */
    public static synchronized PayPal initWithAppID(Context context, String appId, int server) {
        if (instance == null) {
            instance = new PayPal();
        }
        return instance;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public boolean isLibraryInitialized() {
        return true;
    }

    public CheckoutButton getCheckoutButton(Context context, int style, int textType) {
        return new CheckoutButton(context);
    }

    /**
     * The intent that starts the checkout screen for this payment.
     */
    public Intent checkout(PayPalPayment payment, Context context) {
        return new Intent(context, CheckoutActivity.class)
                .putExtra(CheckoutActivity.EXTRA_DESCRIPTION, payment.getDescription())
                .putExtra(CheckoutActivity.EXTRA_TOTAL, payment.getSubtotal() + " " + payment.getCurrencyType());
    }
}
