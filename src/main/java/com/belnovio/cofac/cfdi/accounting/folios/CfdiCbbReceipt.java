/*
 * Maps one ComprNalOtr entry of a PolicyDetail: a national voucher identified by series and folio
 * number rather than by UUID. Its amount and payment data are kept as raw strings.
 */
package com.belnovio.cofac.cfdi.accounting.folios;

import org.simpleframework.xml.Attribute;

public class CfdiCbbReceipt {

    /**
     * The series is optional but the folio number is required, so reading an entry without
     * CFD_CBB_NumFol fails.
     */
    @Attribute(required = false, name = "CFD_CBB_Serie")
    String cbbSeries;

    @Attribute(required = true, name = "CFD_CBB_NumFol")
    String cbbFolioNumber;

    /**
     * The amount stays as the attribute text, so no decimal parsing or rounding happens here.
     * Writing fails while it or the RFC is null.
     */
    @Attribute(required = true, name = "MontoTotal")
    String totalAmount;

    @Attribute(required = true, name = "RFC")
    String rfc;

    /**
     * Payment method, currency and exchange rate are optional and are left off the element while
     * null.
     */
    @Attribute(required = false, name = "MetPagoAux")
    String paymentMethod;

    @Attribute(required = false, name = "Moneda")
    String currency;

    @Attribute(required = false, name = "TipCamb")
    String exchangeRate;

    public String getCbbSeries() {
        return cbbSeries;
    }

    public void setCbbSeries(String value) {
        this.cbbSeries = value;
    }

    public String getCbbFolioNumber() {
        return cbbFolioNumber;
    }

    public void setCbbFolioNumber(String value) {
        this.cbbFolioNumber = value;
    }

    public String getTotalAmount() {
        return totalAmount;
    }

    public void setTotalAmount(String value) {
        this.totalAmount = value;
    }

    public String getRfc() {
        return rfc;
    }

    public void setRfc(String value) {
        this.rfc = value;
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
