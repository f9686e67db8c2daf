/*
 * Maps an OtrMetodoPago element to and from XML attributes; these elements fill the list that
 * AccountMovement keeps beside its cheque and transfer lists. Method, date, beneficiary, RFC and
 * amount are required and must be non-null when written, while currency and exchange rate are
 * optional.
 */
package com.belnovio.cofac.policy;

import org.simpleframework.xml.Attribute;

public class PaymentRecord {

    /**
     * The method is a free string, and no set of allowed values is enforced in this class, so any
     * value set is written unchanged.
     */
    @Attribute( required = true, name = "MetPagoPol" )
    String paymentMethod;

    @Attribute( required = true, name = "Fecha" )
    String date;

    @Attribute( required = true, name = "Benef" )
    String beneficiary;

    @Attribute( required = true, name = "RFC" )
    String rfc;

    @Attribute( required = true, name = "Monto" )
    String amount;

    @Attribute( required = false, name = "Moneda" )
    String currency;

    @Attribute( required = false, name = "TipCamb" )
    String exchangeRate;

    public String getPaymentMethod() {
        return this.paymentMethod;
    }

    public void setPaymentMethod( String value ) {
        this.paymentMethod = value;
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
