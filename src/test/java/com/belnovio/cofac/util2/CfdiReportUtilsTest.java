/*
 * Checks CfdiReportUtils.amountInWords on whole, fractional, large, currency-less and negative
 * amounts.
 */
package com.belnovio.cofac.util2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.belnovio.cofac.dto.global.MonedaDto;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

/**
 * The total in words ("totalLetra") that invoices, quotes, payroll and sales receipts print.
 */
class CfdiReportUtilsTest {

	/**
	 * The word after the integer part comes from enteros and the suffix after the cents from
	 * decimales. The code decides which form is used.
	 */
	static MonedaDto moneda(String codigo) {
		MonedaDto dto = new MonedaDto();
		dto.setCodigo(codigo);
		dto.setEnteros("PESOS");
		dto.setDecimales("M.N.");
		return dto;
	}

	static String letra(String amount, String codigo) {
		return CfdiReportUtils.amountInWords(new BigDecimal(amount), moneda(codigo));
	}

	@Test
	void writesTheTotalInWords() {
		assertEquals("MIL DOSCIENTOS TREINTA Y CUATRO PESOS 56/100 M.N.", letra("1234.56", "MXN"));
		// The third decimal rounds the cents up, from .005 to 01. The integer takes the short form
		// VEINTIUN before the currency word.
		assertEquals("VEINTIUN PESOS 01/100 M.N.", letra("21.005", "MXN"));
		assertEquals("CERO PESOS 99/100 M.N.", letra("0.99", "MXN"));
		assertEquals("CIEN PESOS 00/100 M.N.", letra("100", "MXN"));
		assertEquals("CIENTO DIECISEIS MIL PESOS 00/100 M.N.", letra("116000", "MXN"));
		assertEquals("UN MILLON DOSCIENTOS UN MIL QUINIENTOS TREINTA Y UN PESOS 10/100 M.N.", letra("1201531.10", "MXN"));
		// Round millions go straight to the currency word, with no linking word.
		assertEquals("DOS MILLONES PESOS 00/100 M.N.", letra("2000000", "MXN"));
		assertEquals("MIL MILLONES PESOS 00/100 M.N.", letra("1000000000", "MXN"));
		// without a currency (XXX) only the words; a negative total has none
		assertEquals("NOVENTA Y NUEVE", letra("99.99", "XXX"));
		assertNull(letra("-1", "MXN"));
	}
}
