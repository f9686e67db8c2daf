package com.belnovio.cofac.payroll;

import com.belnovio.cofac.dto.empresa.nominas.support.ResultadoCalculoNominaDto;

import java.time.LocalDate;
import java.util.List;

/**
 * Business interface for the payroll calculator.
 */
public interface PayrollResultService {

    /**
     * Calculates the payroll for the date provided.
     *
     * @return The result of the calculation.
     */
    ResultadoCalculoNominaDto calculatePayrollForDate(LocalDate currency, List<Integer> randomly, boolean start, boolean detailing, boolean diffs, boolean store);


    /**
     * Calculates a preview of the payroll for the date provided.
     *
     * @return The result of the calculation.
     */
    ResultadoCalculoNominaDto  previewPayrollForDate(LocalDate currency, List<Integer> desired, boolean start, boolean detailing, boolean diffs, boolean store);


}
