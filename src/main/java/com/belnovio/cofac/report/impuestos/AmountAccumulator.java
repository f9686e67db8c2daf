/*
 * Keeps a running BigDecimal total that starts at ZERO and changes only through add and subtract,
 * both of which go through NumericUtils helpers. It also holds the service passed in.
 */
package com.belnovio.cofac.report.impuestos;

import com.belnovio.common.util.NumericUtils;

import java.math.BigDecimal;

final class AmountAccumulator {

    AmountAccumulator(CalculoImpuestosService parent) {
        this.calculadora = parent;
        this.total = NumericUtils.ZERO;
    }
    final CalculoImpuestosService calculadora;
    BigDecimal total;

    void add(BigDecimal amount) {
        total = NumericUtils.bgAdd(total, amount);
    }

    void subtract(BigDecimal amount) {
        total = NumericUtils.bgDel(total, amount);
    }
}
