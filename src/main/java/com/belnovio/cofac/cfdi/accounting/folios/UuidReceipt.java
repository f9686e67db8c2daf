/*
 * Maps one ComprNal entry of a PolicyDetail: a national voucher identified by its UUID, with a
 * required total and RFC and optional payment, currency and exchange-rate attributes, all kept as
 * strings.
 */
package com.belnovio.cofac.cfdi.accounting.folios;

import org.simpleframework.xml.Attribute;

public class UuidReceipt {
    /**
     * UUID, amount and RFC are required, so a read fails when any of them is absent and a write
     * fails when any of these fields is null. No format check is made on the UUID text.
     */
    @Attribute(required = true, name = "UUID_CFDI")
    String cfdiUuid;

    @Attribute(required = true, name = "MontoTotal")
    String totalAmount;

    @Attribute(required = true, name = "RFC")
    String rfc;

    /**
     * The remaining three attributes are optional and are omitted while null.
     */
    @Attribute(required = false, name = "MetPagoAux")
    String paymentMethod;

    @Attribute(required = false, name = "Moneda")
    String currency;

    @Attribute(required = false, name = "TipCamb")
    String exchangeRate;

    public String getCfdiUuid() {
        return cfdiUuid;
    }

    public void setCfdiUuid(String value) {
        this.cfdiUuid = value;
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
