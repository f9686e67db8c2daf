/*
 * Holds a mutable BigDecimal running total, starting at NumericUtils.ZERO, tied to the
 * PayrollReportGenerator that created it.
 */
package com.belnovio.cofac.nomina.calculo;

import com.belnovio.common.util.NumericUtils;

import java.math.BigDecimal;

final class AmountAccumulator {
    BigDecimal amount;
    final PayrollReportGenerator parent;

    AmountAccumulator(PayrollReportGenerator generator) {
        super();
        this.parent = generator;
        amount = NumericUtils.ZERO;
    }

}
