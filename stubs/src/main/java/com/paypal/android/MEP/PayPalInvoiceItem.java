package com.paypal.android.MEP;

import java.math.BigDecimal;

/**
 * Stand-in for one line of PayPal's invoice.
 */
public class PayPalInvoiceItem {

    private String name;
    private String id;
    private BigDecimal totalPrice;

    public void setName(String name) {
        this.name = name;
    }

    public void setID(String id) {
        this.id = id;
    }

    public void setTotalPrice(BigDecimal totalPrice) {
        this.totalPrice = totalPrice;
    }
}
