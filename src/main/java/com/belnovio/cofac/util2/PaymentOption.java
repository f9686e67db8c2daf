/*
 * Holds one payment option as a name, code, display label, active flag and amount, set in the
 * constructor and read through getters. The fields are package-private and not final, so code in
 * the same package can change them.
 */
package com.belnovio.cofac.util2;

import java.math.BigDecimal;

public final class PaymentOption {

    String name;
    String code;
    BigDecimal amount;
    String label;
    boolean active;

    public PaymentOption(String name, String code, String label, boolean active, BigDecimal amount) {
        this.name = name;
        this.code = code;
        this.label = label;
        this.active = active;
        this.amount = amount;
    }

    public String getName() {
        return name;
    }

    public String getCode() {
        return code;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public String getLabel() {
        return label;
    }

    public boolean isActive() {
        return active;
    }
}
