package com.belnovio.cofac.payroll;

import com.belnovio.cofac.config.BaseDao;
import com.belnovio.cofac.dto.empresa.nominas.CalculoAnualNominaDto;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Map;

/**
 * Business contract for the annual payroll calculation.
 */
public interface AnnualPayrollCalcService extends BaseDao<CalculoAnualNominaDto> {

    /**
     * Calculates the annual concentrates of the indicated year.
     *
     * @param year The indicated year for concentrates.
     */
    void calculateYearEnd(int year, LocalDate currentDate);


    /**
     * Recalculates the annual concentrates of the indicated year.
     *
     * @param year Calendar year of the annual concentrates.
     */
    void recalculateAnnual(int year);

    /**
     * Closes the annual concentrates of the indicated year.
     *
     * @param year Calendar year of annual concentrates.
     */
    void closeAnnual(int year);

    /**
     * Sets the annual totals of the indicated year.
     *
     * @param year Calendar year of the annual concentrates.
     */
    void setAnnualTotals(int year, BigDecimal profitSharing, BigDecimal oldProfitSharing, BigDecimal wages, BigDecimal severeDisease,
                         BigDecimal profitSharingAmount, BigDecimal candeFile, BigDecimal instantAmount);

    /**
     * Reopens the annual concentrates of the indicated year.
     *
     * @param year The indicated year for concentrates.
     */
    void reopenAnnual(int year);

    /**
     * Applies annual adjustments per employee.
     *
     * @param year Calendar year of the annual concentrates.
     * @param adjustments Employee numbers and their values.
     */
    void applyAnnualAdjustments(int year, Map<Integer, BigDecimal> adjustments, boolean operation);

    /**
     * Stores annual adjustments per employee.
     *
     * @param year Calendar year of annual concentrates.
     * @param adjustments Employee numbers and their values.
     */
    void storeAnnualAdjustments(int year, Map<Integer, BigDecimal> adjustments, boolean merge);

    /**
     * Locks the annual concentrates.
     *
     * @param year The indicated year for concentrates.
     */
    void lockAnnual(int year);

    /**
     * Unlocks the annual concentrates.
     *
     * @param year The indicated year for concentrates.
     */
    void unlockAnnual(int year);

    /**
     * Refreshes the ISR compensated in the year's annual calculation of one employee from the
     * payroll compensations recorded for that year. Pass the year first and the employee second.
     */
    void refreshCompensacion(int year, int empleadoId);
}
