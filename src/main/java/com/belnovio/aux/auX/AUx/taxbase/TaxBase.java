/*
 * Abstract attribute holder for four tax values (base, rate, amount and factor) kept as unparsed
 * strings with plain accessors. The fields are package-private, so same-package code can set them
 * without the setters.
 */
package com.belnovio.aux.auX.AUx.taxbase;

import com.belnovio.aux.base.AttributeHolder;

public abstract class TaxBase extends AttributeHolder {
    String base;
    String rate;
    String amount;
    String factor;


    public String getBase() {
        return base;
    }

    public void setBase(String base) {
        this.base = base;
    }

    public String getRate() {
        return rate;
    }

    public void setRate(String rate) {
        this.rate = rate;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getFactor() {
        return factor;
    }

    public void setFactor(String factor) {
        this.factor = factor;
    }
}
