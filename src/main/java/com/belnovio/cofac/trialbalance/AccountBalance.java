/*
 * Maps one Ctas element of the Balanza document to and from XML attributes; it holds one account's
 * initial balance, debit, credit and final balance. All five attributes are required, so each must
 * be non-null when a TrialBalance is written.
 */
package com.belnovio.cofac.trialbalance;

import org.simpleframework.xml.Attribute;

public class AccountBalance {

    @Attribute( required = true, name = "NumCta" )
    String accountNumber;

    /**
     * The balances, debit and credit are separate strings; this class neither computes the final
     * balance from the other three figures nor checks it against them.
     */
    @Attribute( required = true, name = "SaldoIni" )
    String initialBalance;

    @Attribute( required = true, name = "Debe" )
    String debit;

    @Attribute( required = true, name = "Haber" )
    String credit;

    @Attribute( required = true, name = "SaldoFin" )
    String finalBalance;

    public String getAccountNumber() {
        return this.accountNumber;
    }

    public void setAccountNumber( String value ) {
        this.accountNumber = value;
    }

    public String getInitialBalance() {
        return this.initialBalance;
    }

    public void setInitialBalance( String value ) {
        this.initialBalance = value;
    }

    public String getDebit() {
        return this.debit;
    }

    public void setDebit( String value ) {
        this.debit = value;
    }

    public String getCredit() {
        return this.credit;
    }

    public void setCredit( String value ) {
        this.credit = value;
    }

    public String getFinalBalance() {
        return this.finalBalance;
    }

    public void setFinalBalance( String value ) {
        this.finalBalance = value;
    }
}
