/*
 * Declares operations on CalculoAnualNominaDto records, extending BaseDtoService with that type.
 * Some methods are keyed by an int year and others by an int id. Amounts are passed as BigDecimal,
 * either as eight separate values or as a Map from Integer to BigDecimal with a boolean flag.
 */
package com.belnovio.cofac.payroll2;

import com.belnovio.cofac.Rows.service.core.BaseDtoService;
import com.belnovio.cofac.dto.empresa.nominas.CalculoAnualNominaDto;

import java.time.LocalDate;
import java.util.Map;

public interface AnnualPayrollCalcService extends BaseDtoService<CalculoAnualNominaDto> {

  void applyCalculationDate(int year, LocalDate date);

  void finishCalculation(int year);

  void cancelCalculation(int year);

  /**
   * Eight BigDecimal values follow the int in a fixed positional order, which the caller must
   * match.
   */
  void setCalculationAmounts(int launchInvoice, java.math.BigDecimal amount1, java.math.BigDecimal paymentDate, java.math.BigDecimal collectionDate, java.math.BigDecimal amount4, java.math.BigDecimal amount5,
      java.math.BigDecimal amount6, java.math.BigDecimal amount7);

  void resetCalculation(int calId);

  void applyRetentions(int calId, Map<Integer, java.math.BigDecimal> additionalInfo, boolean applyCreditUsage);

  /**
   * Takes exactly the same arguments as applyRetentions.
   */
  void distributeRetentions(int calId, Map<Integer, java.math.BigDecimal> additionalInfo, boolean applyCreditUsage);

  void lockCalculation(int calId);

  void unlockCalculation(int calId);

  void assignPeriod(int year, int periodId);
}
