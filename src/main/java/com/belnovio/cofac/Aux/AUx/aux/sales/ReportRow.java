/*
 * Holds one report line's counts, label, money amounts, quantity, issue date, rate and reference
 * as mutable package-visible fields, bound to the SaleServiceImpl given at construction.
 */
package com.belnovio.cofac.Aux.AUx.aux.sales;

import java.math.BigDecimal;
import java.time.LocalDate;

class ReportRow {
    int sequence;
    int count;
    String label;

    BigDecimal subtotal;
    BigDecimal discount;
    BigDecimal grandTotal;
    BigDecimal shipping;
    BigDecimal tax;

    int quantity;
    LocalDate issueDate;
    BigDecimal unitPrice;
    BigDecimal balance;
    BigDecimal rate;
    String reference;

    final SaleServiceImpl context;

    ReportRow(SaleServiceImpl context) {
        this.context = context;
    }

}
