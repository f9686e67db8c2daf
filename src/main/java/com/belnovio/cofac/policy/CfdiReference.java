/*
 * Maps a CompNalOtr element attached to an AccountMovement to and from XML attributes; folio
 * number, RFC and total amount are required, while series, currency and exchange rate are optional
 * and are left out of the output when null.
 */
package com.belnovio.cofac.policy;

import org.simpleframework.xml.Attribute;

public class CfdiReference {

    /**
     * Optional, so a null series is omitted from the element rather than written as an empty
     * attribute.
     */
    @Attribute( required = false, name = "CFD_CBB_Serie" )
    String series;

    @Attribute( required = true, name = "CFD_CBB_NumFol" )
    String folioNumber;

    @Attribute( required = true, name = "RFC" )
    String rfc;

    /**
     * The total is plain text, so its numeric format is not checked before writing.
     */
    @Attribute( required = true, name = "MontoTotal" )
    String totalAmount;

    @Attribute( required = false, name = "Moneda" )
    String currency;

    @Attribute( required = false, name = "TipCamb" )
    String exchangeRate;

    public String getSeries() {
        return this.series;
    }

    public void setSeries( String value ) {
        this.series = value;
    }

    public String getFolioNumber() {
        return this.folioNumber;
    }

    public void setFolioNumber( String value ) {
        this.folioNumber = value;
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
