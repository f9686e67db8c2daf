package com.belnovio.aux.cfdi.node;

import com.belnovio.aux.base.XmlNode;

/**
 * Name, rate and amount are kept exactly as given, as strings, with no numeric parsing.
 */
public abstract class TaxNodeBase extends XmlNode {

    String taxName;
    String rate;
    String amount;

    public String getTaxName() {
        return taxName;
    }

    public void setTaxName(String taxName) {
        this.taxName = taxName;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getRate() {
        return rate;
    }

    public void setRate(String rate) {
        this.rate = rate;
    }
}
