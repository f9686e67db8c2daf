/*
 * Maps a Transferencia element attached to an AccountMovement to and from XML attributes
 * describing one bank transfer. It holds the origin and destination accounts and banks, the date,
 * beneficiary, RFC and amount, with currency and exchange rate optional. Each bank side has a
 * required national field and an optional foreign one. Values are strings written exactly as set,
 * and nothing here validates them.
 */
package com.belnovio.cofac.policy;

import org.simpleframework.xml.Attribute;

public class TransferRecord {

    /**
     * The origin account is optional here, unlike the destination account and unlike the origin
     * account of ChequeRecord, so a null value is omitted from the element.
     */
    @Attribute( required = false, name = "CtaOri" )
    String originAccount;

    /**
     * Required even when the foreign origin bank below is set; a null national bank makes
     * serialization fail.
     */
    @Attribute( required = true, name = "BancoOriNal" )
    String originBankNational;

    @Attribute( required = false, name = "BancoOriExt" )
    String originBankForeign;

    @Attribute( required = true, name = "CtaDest" )
    String destinationAccount;

    /**
     * The destination side follows the same rule: the national bank must be present, while the
     * foreign bank may be null.
     */
    @Attribute( required = true, name = "BancoDestNal" )
    String destinationBankNational;

    @Attribute( required = false, name = "BancoDestExt" )
    String destinationBankForeign;

    @Attribute( required = true, name = "Fecha" )
    String date;

    @Attribute( required = true, name = "Benef" )
    String beneficiary;

    @Attribute( required = true, name = "RFC" )
    String rfc;

    /**
     * Amount is text, so whatever format or decimal precision the caller supplies is passed
     * through unchanged.
     */
    @Attribute( required = true, name = "Monto" )
    String amount;

    @Attribute( required = false, name = "Moneda" )
    String currency;

    @Attribute( required = false, name = "TipCamb" )
    String exchangeRate;

    public String getOriginAccount() {
        return this.originAccount;
    }

    public void setOriginAccount( String value ) {
        this.originAccount = value;
    }

    public String getOriginBankNational() {
        return this.originBankNational;
    }

    public void setOriginBankNational( String value ) {
        this.originBankNational = value;
    }

    public String getOriginBankForeign() {
        return this.originBankForeign;
    }

    public void setOriginBankForeign( String value ) {
        this.originBankForeign = value;
    }

    public String getDestinationAccount() {
        return this.destinationAccount;
    }

    public void setDestinationAccount( String value ) {
        this.destinationAccount = value;
    }

    public String getDestinationBankNational() {
        return this.destinationBankNational;
    }

    public void setDestinationBankNational( String value ) {
        this.destinationBankNational = value;
    }

    public String getDestinationBankForeign() {
        return this.destinationBankForeign;
    }

    public void setDestinationBankForeign( String value ) {
        this.destinationBankForeign = value;
    }

    public String getDate() {
        return this.date;
    }

    public void setDate( String value ) {
        this.date = value;
    }

    public String getBeneficiary() {
        return this.beneficiary;
    }

    public void setBeneficiary( String value ) {
        this.beneficiary = value;
    }

    public String getRfc() {
        return this.rfc;
    }

    public void setRfc( String value ) {
        this.rfc = value;
    }

    public String getAmount() {
        return this.amount;
    }

    public void setAmount( String value ) {
        this.amount = value;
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
