/*
 * Pairs a mutable BigDecimal amount, starting at NumericUtils.ZERO, with the fixed
 * PayrollReportGenerator given at construction.
 */
package com.belnovio.cofac.nomina.persistence;

import com.belnovio.common.util.NumericUtils;

import java.math.BigDecimal;

final class AmountHolder {
	
	AmountHolder(PayrollReportGenerator payrollReportService){
		this.owner = payrollReportService;
		this.amount = NumericUtils.ZERO;
	}
	
	BigDecimal amount;
	final PayrollReportGenerator owner;

}
