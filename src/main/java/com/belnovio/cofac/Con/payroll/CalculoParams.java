/*
 * Mutable holder for the inputs and result of one termination calculation, with a calculado flag
 * and a reference back to its dialog.
 */
package com.belnovio.cofac.Con.payroll;

import java.math.BigDecimal;
import java.time.LocalDate;

final class CalculoParams {
	LocalDate fecha;
	int anios;
	int meses;
	int dias;
	int diasLaborados;
	BigDecimal salario;
	BigDecimal salarioDiario;
	BigDecimal monto;
	boolean calculado;
	
	final TerminationPayrollDialog owner;
	
	CalculoParams(TerminationPayrollDialog owner) {
		this.owner = owner;
	}
}
