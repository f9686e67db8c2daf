/*
 * Types into two fields built by GuiUtils.createBigDecimal with different digit limits, and checks
 * the parsed value after accepted and refused text.
 */
package com.belnovio.common.swing.components;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

/**
 * The amount fields of the tax and payroll tables (GuiUtils.createBigDecimal(10, 6, ...)) take up to
 * ten digits before the point and six after it, as typed with grouping commas; anything longer is
 * refused and the field keeps what it had.
 */
class BigDecimalTextFieldTest {

	@Test
	void takesTheDigitsBeforeAndAfterThePointThatTheCallerAsks() {
		BigDecimalTextField limite = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormat);
		limite.setText("75,984.55");
		assertEquals(new BigDecimal("75984.55"), limite.getValue());
		// Exactly ten digits before the point and six after it: the widest value the field takes.
		limite.setText("1,234,567,890.123456");
		assertEquals(new BigDecimal("1234567890.123456"), limite.getValue());
		// Eleven integer digits, then seven decimals: both are refused. The value stays at the
		// last accepted one, 1234567890.123456.
		limite.setText("12,345,678,901");
		limite.setText("1.1234567");
		assertEquals(new BigDecimal("1234567890.123456"), limite.getValue());

		// the ISR retention percentage: two digits before the point, four after
		BigDecimalTextField porcentaje = GuiUtils.createBigDecimal(2, 4, FormatUtils.MillionFormatFourDigits);
		porcentaje.setText("10.6667");
		assertEquals(new BigDecimal("10.6667"), porcentaje.getValue());
		// Three integer digits exceed the limit of two, so 10.6667 stays.
		porcentaje.setText("100");
		assertEquals(new BigDecimal("10.6667"), porcentaje.getValue());
	}
}
