/*
 * Declares tax-calculation operations with no base service. Creation takes five Strings and an
 * int, status change and removal work on an int id, and recalculateFrom takes a LocalDateTime with
 * a boolean. Most calculations take a YearMonth and a boolean and return CalculoDirectoDto or a
 * tax-specific DTO. The two annual ones take only an int year.
 */
package com.belnovio.cofac.tax;

import com.belnovio.cofac.dto.empresa.impuestos.CalculoImpuestosDto;
import com.belnovio.cofac.dto.empresa.impuestos.support.CalculoDirectoAnualDto;
import com.belnovio.cofac.dto.empresa.impuestos.support.CalculoDirectoAnualRegimenDto;
import com.belnovio.cofac.dto.empresa.impuestos.support.CalculoDirectoDto;
import com.belnovio.cofac.dto.empresa.impuestos.support.CalculoDirectoIepsDto;
import com.belnovio.cofac.dto.empresa.impuestos.support.CalculoDirectoIshDto;
import com.belnovio.cofac.dto.empresa.impuestos.support.CalculoDirectoIvaDto;
import com.belnovio.cofac.dto.empresa.impuestos.support.CalculoIncorporacionFiscalDirectoDto;
import com.belnovio.common.querier.Filter;

import java.time.LocalDateTime;
import java.time.YearMonth;
import java.util.List;

public interface TaxCalculationService {

  /**
   * Takes five Strings and one int in positional order and returns an int; nothing in the types
   * tells one String from another.
   */
  int createTaxCalculation(String pedimentoEsperado,
                           String dh,
                           int almacenRecibo,
                           String otherCosts,
                           String cfdiEmitidos,
                           String cfdiEmitidosXml);

  void updateTaxCalcStatus(int taxCalculationId, String status);

  void removeTaxCalc(int taxCalculationId);

  /**
   * Takes a LocalDateTime, not the YearMonth used by the calculate methods.
   */
  void recalculateFrom(LocalDateTime fecha, boolean xml);

  CalculoImpuestosDto getTaxCalculation(int id);

  List<CalculoImpuestosDto> searchTaxCalculations(List<Filter> filterList);

  /**
   * Every method from here to calculateDirectDebits takes a YearMonth and a boolean; all but
   * calculateFiscalIncorporation return CalculoDirectoDto.
   */
  CalculoDirectoDto calculateDirect(YearMonth ym, boolean xml);

  CalculoDirectoDto calculateDirectSummary(YearMonth ym, boolean xml);

  CalculoDirectoDto calculateDirectDetail(YearMonth ym, boolean xml);

  CalculoIncorporacionFiscalDirectoDto calculateFiscalIncorporation(YearMonth ym, boolean xml);

  CalculoDirectoDto calculateDirectTotals(YearMonth ym, boolean xml);

  CalculoDirectoDto calculateDirectBalance(YearMonth trimester, boolean xml);

  CalculoDirectoDto calculateDirectCredits(YearMonth ym, boolean xml);

  CalculoDirectoDto calculateDirectDebits(YearMonth ym, boolean xml);

  /**
   * calculateIva, calculateIeps and calculateIsh keep the same arguments and each returns its own
   * DTO type.
   */
  CalculoDirectoIvaDto calculateIva(YearMonth ym, boolean xml);

  CalculoDirectoIepsDto calculateIeps(YearMonth ym, boolean xml);

  CalculoDirectoIshDto calculateIsh(YearMonth ym, boolean xml);

  /**
   * Annual results take a plain int year and no boolean.
   */
  CalculoDirectoAnualDto calculateAnnualDirect(int year);

  CalculoDirectoAnualRegimenDto calculateAnnualByRegime(int year);

  void linkTaxCalc(String first, String second);
}
