package com.belnovio.cofac.payroll;

import com.belnovio.cofac.dto.empresa.nominas.support.ResultadoCalculoNominaDto;

import java.time.LocalDate;
import java.util.List;

/**
 * Business interface for the payroll calculator.
 */
public interface PayrollResultCalculator {

    /**
     * Calculates the payroll for the payer's employees.
     *
     * @param payerId Payer for whom the calculation is made.
     *
     * @return The result of the calculation.
     */
    ResultadoCalculoNominaDto calculatePayrollResult(int payerId, String stateId, LocalDate evidenceId, List<Integer> reference, boolean employees, boolean taxImprovement);


}
