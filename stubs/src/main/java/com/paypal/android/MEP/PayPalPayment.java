package com.paypal.android.MEP;

import java.math.BigDecimal;

/**
 * Stand-in for PayPal's payment description: holds what the caller sets.
 */
public class PayPalPayment {

    private BigDecimal subtotal;
    private String currencyType;
    private String recipient;
    private String merchantName;
    private String description;
    private int paymentType;
    private PayPalInvoiceData invoiceData;

    public void setSubtotal(BigDecimal subtotal) {
        this.subtotal = subtotal;
    }

    BigDecimal getSubtotal() {
        return subtotal;
    }

    public void setCurrencyType(String currencyType) {
        this.currencyType = currencyType;
    }

    String getCurrencyType() {
        return currencyType;
    }

    public void setRecipient(String recipient) {
        this.recipient = recipient;
    }

    public void setMerchantName(String merchantName) {
        this.merchantName = merchantName;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    String getDescription() {
        return description;
    }

    public void setPaymentType(int paymentType) {
        this.paymentType = paymentType;
    }

    public void setInvoiceData(PayPalInvoiceData invoiceData) {
        this.invoiceData = invoiceData;
    }
}
