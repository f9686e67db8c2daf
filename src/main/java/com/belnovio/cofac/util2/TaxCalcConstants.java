/*
 * Holds the step constant of the tax base search. The private constructor prevents instances.
 */
package com.belnovio.cofac.util2;

import java.math.BigDecimal;

/**
 * Constants of the tax base search in CfdiReportUtils.solveTaxBase.
 */
public final class TaxCalcConstants {

    /**
     * The smallest move of the base: one cent, the precision amounts are rounded to.
     */
    public static final BigDecimal MIN_STEP = new BigDecimal("0.01");

    private TaxCalcConstants() {
    }
}
