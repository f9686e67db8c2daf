/*
 * Maps one ComprExt entry of a PolicyDetail: a foreign invoice identified by its invoice number.
 * It has an optional tax id and the same optional payment, currency and exchange-rate attributes
 * as the national receipts.
 */
package com.belnovio.cofac.cfdi.accounting.folios;

import org.simpleframework.xml.Attribute;

public class ForeignReceipt {
    /**
     * Invoice number and total amount are the only required attributes, so a read without either
     * fails.
     */
    @Attribute(required = true, name = "NumFactExt")
    String invoiceNumber;

    /**
     * TaxID is optional and is omitted while null.
     */
    @Attribute(required = false, name = "TaxID")
    String taxId;

    /**
     * The amount stays as the string text of the attribute, with no numeric check.
     */
    @Attribute(required = true, name = "MontoTotal")
    String totalAmount;

    @Attribute(required = false, name = "MetPagoAux")
    String paymentMethod;

    @Attribute(required = false, name = "Moneda")
    String currency;

    @Attribute(required = false, name = "TipCamb")
    String exchangeRate;

    public String getInvoiceNumber() {
        return invoiceNumber;
    }

    public void setInvoiceNumber(String value) {
        this.invoiceNumber = value;
    }

    public String getTaxId() {
        return taxId;
    }

    public void setTaxId(String value) {
        this.taxId = value;
    }

    public String getTotalAmount() {
        return totalAmount;
    }

    public void setTotalAmount(String value) {
        this.totalAmount = value;
    }

    public String getPaymentMethod() {
        return paymentMethod;
    }

    public void setPaymentMethod(String value) {
        this.paymentMethod = value;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String value) {
        this.currency = value;
    }

    public String getExchangeRate() {
        return exchangeRate;
    }

    public void setExchangeRate(String value) {
        this.exchangeRate = value;
    }
}
