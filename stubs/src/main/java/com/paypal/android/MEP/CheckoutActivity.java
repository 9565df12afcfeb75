package com.paypal.android.MEP;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Stand-in for PayPal's checkout screen. It shows what would be paid and answers
 * RESULT_CANCELED at once: this stand-in never reports a payment.
 */
public class CheckoutActivity extends Activity {

    static final String EXTRA_DESCRIPTION = "com.paypal.android.MEP.description";
    static final String EXTRA_TOTAL = "com.paypal.android.MEP.total";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText(getIntent().getStringExtra(EXTRA_DESCRIPTION) + ": " + getIntent().getStringExtra(EXTRA_TOTAL));
        setContentView(text);
        setResult(RESULT_CANCELED);
        finish();
    }
}
