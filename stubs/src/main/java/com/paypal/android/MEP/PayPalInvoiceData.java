package com.paypal.android.MEP;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for PayPal's invoice: the list of items the caller adds.
 */
public class PayPalInvoiceData {

    private final List<PayPalInvoiceItem> invoiceItems = new ArrayList<PayPalInvoiceItem>();

    public List<PayPalInvoiceItem> getInvoiceItems() {
        return invoiceItems;
    }
}
