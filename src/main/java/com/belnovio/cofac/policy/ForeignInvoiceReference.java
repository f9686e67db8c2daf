/*
 * Maps a CompExt element attached to an AccountMovement to and from XML attributes for a foreign
 * invoice. Only the invoice number and total amount are required, while tax ID, currency and
 * exchange rate are left out of the output when null.
 */
package com.belnovio.cofac.policy;

import org.simpleframework.xml.Attribute;

public class ForeignInvoiceReference {

    @Attribute( required = true, name = "NumFactExt" )
    String foreignInvoiceNumber;

    /**
     * Unlike the domestic reference types, this class carries no RFC attribute, and its tax ID is
     * optional.
     */
    @Attribute( required = false, name = "TaxID" )
    String taxId;

    @Attribute( required = true, name = "MontoTotal" )
    String totalAmount;

    @Attribute( required = false, name = "Moneda" )
    String currency;

    @Attribute( required = false, name = "TipCamb" )
    String exchangeRate;

    public String getForeignInvoiceNumber() {
        return this.foreignInvoiceNumber;
    }

    public void setForeignInvoiceNumber( String value ) {
        this.foreignInvoiceNumber = value;
    }

    public String getTaxId() {
        return this.taxId;
    }

    public void setTaxId( String value ) {
        this.taxId = value;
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
