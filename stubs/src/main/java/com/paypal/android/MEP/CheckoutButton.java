package com.paypal.android.MEP;

import android.content.Context;
import android.widget.Button;

/**
 * Stand-in for PayPal's checkout button: a plain button with the word "PayPal".
 */
public class CheckoutButton extends Button {

    public CheckoutButton(Context context) {
        super(context);
        updateButton();
    }

    /**
     * Shows the button ready for a new checkout.
     */
    public void updateButton() {
        setText("PayPal");
        setEnabled(true);
    }
}
