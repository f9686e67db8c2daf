/*
 * Maps a Cheque element attached to an AccountMovement to and from XML attributes describing one
 * cheque payment. The required attributes are the number, national issuing bank, origin account,
 * date, beneficiary, RFC and amount, while the foreign bank, currency and exchange rate are
 * optional. All fields are strings, so dates and amounts are written exactly as set.
 */
package com.belnovio.cofac.policy;

import org.simpleframework.xml.Attribute;

public class ChequeRecord {

    @Attribute( required = true, name = "Num" )
    String number;

    /**
     * The national issuing bank is required while the foreign one below is optional, so a value
     * must be set here even when a foreign bank is also given.
     */
    @Attribute( required = true, name = "BanEmisNal" )
    String issuingBankNational;

    @Attribute( required = false, name = "BanEmisExt" )
    String issuingBankForeign;

    @Attribute( required = true, name = "CtaOri" )
    String originAccount;

    /**
     * Stored as text, so the serializer does not check the date format.
     */
    @Attribute( required = true, name = "Fecha" )
    String date;

    @Attribute( required = true, name = "Benef" )
    String beneficiary;

    @Attribute( required = true, name = "RFC" )
    String rfc;

    @Attribute( required = true, name = "Monto" )
    String amount;

    /**
     * Currency and exchange rate are optional and independent here; nothing forces an exchange
     * rate to be set when a currency is.
     */
    @Attribute( required = false, name = "Moneda" )
    String currency;

    @Attribute( required = false, name = "TipCamb" )
    String exchangeRate;

    public String getNumber() {
        return this.number;
    }

    public void setNumber( String value ) {
        this.number = value;
    }

    public String getIssuingBankNational() {
        return this.issuingBankNational;
    }

    public void setIssuingBankNational( String value ) {
        this.issuingBankNational = value;
    }

    public String getIssuingBankForeign() {
        return this.issuingBankForeign;
    }

    public void setIssuingBankForeign( String value ) {
        this.issuingBankForeign = value;
    }

    public String getOriginAccount() {
        return this.originAccount;
    }

    public void setOriginAccount( String value ) {
        this.originAccount = value;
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
