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
     * Sets an int value, named vat here, for the annual concentrates of the year. Like the other
     * annual operations it is keyed only by calendar year and takes no employee, so one call
     * applies to the whole year. Pass the year first and the int value second, since both are
     * plain ints and the compiler cannot tell them apart.
     */
    void setAnnualPeriod(int year, int vat);
}
