/*
 * Mutable pair of a name and a BigDecimal amount, with a no-argument constructor, getters and
 * setters; both package-visible fields stay null until set.
 */
package com.belnovio.cofac.util.pair;

import java.math.BigDecimal;

public class NamedAmount {
    String name;
    BigDecimal amount;

    public NamedAmount() {

    }

    public NamedAmount(String name, BigDecimal amount) {
        this.name = name;
        this.amount = amount;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

}
