/*
 * Checks NumericUtils.bgPercentOf for three of four and for zero of zero.
 */
package com.belnovio.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

/**
 * The share the reconciliation screens (Bancos > Conciliar REP's) show: linked rows as a
 * percentage of the rows listed, where an empty list is 0 %.
 */
class NumericUtilsTest {

	@Test
	void percentOfAListAndOfAnEmptyOne() {
		// compareTo ignores scale, so 75 and 75.00 both pass. Three of four gives 75. Zero of zero
		// must return 0 instead of dividing by zero.
		assertEquals(0, new BigDecimal("75").compareTo(NumericUtils.bgPercentOf(NumericUtils.newBg(3), NumericUtils.newBg(4))));
		assertEquals(0, BigDecimal.ZERO.compareTo(NumericUtils.bgPercentOf(NumericUtils.newBg(0), NumericUtils.newBg(0))));
	}
}
