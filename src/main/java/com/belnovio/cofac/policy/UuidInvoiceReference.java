/*
 * Maps a CompNal element attached to an AccountMovement to and from XML attributes that identify a
 * domestic invoice by UUID. UUID, RFC and total amount are required, while currency and exchange
 * rate are optional.
 */
package com.belnovio.cofac.policy;

import org.simpleframework.xml.Attribute;

public class UuidInvoiceReference {

    /**
     * Stored as text, so the UUID format is not checked before writing.
     */
    @Attribute( required = true, name = "UUID_CFDI" )
    String uuid;

    @Attribute( required = true, name = "RFC" )
    String rfc;

    @Attribute( required = true, name = "MontoTotal" )
    String totalAmount;

    /**
     * When null, currency and exchange rate are omitted from the element.
     */
    @Attribute( required = false, name = "Moneda" )
    String currency;

    @Attribute( required = false, name = "TipCamb" )
    String exchangeRate;

    public String getUuid() {
        return this.uuid;
    }

    public void setUuid( String value ) {
        this.uuid = value;
    }

    public String getRfc() {
        return this.rfc;
    }

    public void setRfc( String value ) {
        this.rfc = value;
    }

    public String getTotalAmount() {
        return this.totalAmount;
    }

    public void setTotalAmount( String value ) {
        this.totalAmount = value;
    }

    public String getCurrency() {
        return this.currency;
    }

    public void setCurrency( String value ) {
        this.currency = value;
    }

    public String getExchangeRate() {
        return this.exchangeRate;
    }

    public void setExchangeRate( String value ) {
        this.exchangeRate = value;
    }
}
