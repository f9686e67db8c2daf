/*
 * Declares payroll operations with no base service, built around one NominaDto and its parts:
 * PercepcionDto, DeduccionDto, IncapacidadDto and HoraExtraDto lists, a String-to-String Map and
 * one CompensacionNominaDto. These parts recur in the same order in buildPayrollRow, storePayroll,
 * insertInvoice and updateInvoice. The two invoice methods also take an IngresoDto with
 * PartidaIngresoDto items and a CfdiRelacionadoDto list. Per-id getters return each part
 * separately. Paged searches over perception and deduction query DTOs pair Filter and Order lists
 * with offset and limit, beside count methods that take Filter lists.
 */
package com.belnovio.cofac.payroll2;

import com.belnovio.cofac.dto.empresa.CfdiRelacionadoDto;
import com.belnovio.cofac.dto.empresa.IngresoDto;
import com.belnovio.cofac.dto.empresa.PartidaIngresoDto;
import com.belnovio.cofac.dto.empresa.nominas.CompensacionNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.DeduccionDto;
import com.belnovio.cofac.dto.empresa.nominas.HoraExtraDto;
import com.belnovio.cofac.dto.empresa.nominas.IncapacidadDto;
import com.belnovio.cofac.dto.empresa.nominas.NominaDto;
import com.belnovio.cofac.dto.empresa.nominas.PercepcionDto;
import com.belnovio.cofac.dto.empresa.nominas.support.DeduccionConsultaDto;
import com.belnovio.cofac.dto.empresa.nominas.support.PercepcionConsultaDto;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.Order;

import java.util.List;
import java.util.Map;

public interface PayrollService {

  /**
   * Returns an untyped Object[], so callers depend on element positions and casts. The payroll
   * parts come after two booleans, an int, a String, a Date, a String, three BigDecimals and the
   * CfdiRelacionadoDto list.
   */
  Object[] buildPayrollRow(boolean firstFlag, boolean secondFlag, int encoded, String state, java.util.Date hashDate, String issueDate, java.math.BigDecimal effectiveDate, java.math.BigDecimal startDate, java.math.BigDecimal paymentDate, List<CfdiRelacionadoDto> cancellationDateRefs, NominaDto paymentTerms, List<PercepcionDto> taxTypes, List<DeduccionDto> taxIds, List<IncapacidadDto> challenges, List<HoraExtraDto> adjustmentDetails, Map<String, String> adjustmentNotes, CompensacionNominaDto adjustmentCodes);

  /**
   * Takes the same seven payroll parts that form the tail of insertInvoice, without the invoice,
   * its items or related documents.
   */
  void storePayroll(NominaDto payroll, List<PercepcionDto> details, List<DeduccionDto> details1, List<IncapacidadDto> details2, List<HoraExtraDto> details3, Map<String, String> details4, CompensacionNominaDto details5);

  /**
   * Takes a list of ids and one String in a single call.
   */
  void updatePayrollStatus(List<Integer> amount2, String amount4);

  /**
   * The invoice, its items and related-document list come first, followed by the payroll parts in
   * storePayroll's order; the int result is the only value returned.
   */
  int insertInvoice(IngresoDto invoice,
                    List<PartidaIngresoDto> entry,
                    List<CfdiRelacionadoDto> items,
                    NominaDto payroll,
                    List<PercepcionDto> percepciones,
                    List<DeduccionDto> deducciones,
                    List<IncapacidadDto> incapacidades,
                    List<HoraExtraDto> horasExtra,
                    Map<String, String> others,
                    CompensacionNominaDto compensacionNominaDto);

  /**
   * Takes the same ten argument types in the same order as insertInvoice and returns nothing.
   */
  void updateInvoice(IngresoDto invoice,
                     List<PartidaIngresoDto> items,
                     List<CfdiRelacionadoDto> cfdiRelateds,
                     NominaDto nomina,
                     List<PercepcionDto> percepcion,
                     List<DeduccionDto> deduccion,
                     List<IncapacidadDto> incapacidad,
                     List<HoraExtraDto> horasExtra,
                     Map<String, String> others,
                     CompensacionNominaDto compensacionNominaDto);

  /**
   * Counts by two ints and a boolean, unlike countPayrollQuery, which takes filters.
   */
  int countPayrolls(int employeeId, int containerId, boolean includeCancelled);

  NominaDto getPayroll(int id);
  /**
   * Each getter from here to getCompensation takes the payroll's int id and returns one part,
   * typed like one argument of storePayroll.
   */
  List<PercepcionDto> getPerceptions(int payrollId);

  List<DeduccionDto> getDeductions(int payrollId);

  List<IncapacidadDto> getDisabilities(int payrollId);

  List<HoraExtraDto> getOvertime(int payrollId);

  Map<String, String> getPayrollExtras(int payrollId);

  CompensacionNominaDto getCompensation(int payrollId);

  List<PercepcionDto> getPerceptionsByIds(List<Integer> ids);

  List<DeduccionDto> getDeductionsByIds(List<Integer> ids);
  NominaDto findPayroll (int id);
  /**
   * Takes a java.util.Date besides the id, unlike getPayroll and findPayroll.
   */
  NominaDto getPayrollAt(int id, java.util.Date hashDate);

  int countPayrollQuery(List<Filter> filters);
  /**
   * Pages PercepcionConsultaDto rows by filters, orders, offset and limit; searchDeductions does
   * the same for DeduccionConsultaDto.
   */
  List<PercepcionConsultaDto> searchPerceptions(List<Filter> filters, List<Order> orders, int offset, int limit);
  int countDeductionQuery(List<Filter> filters);
  List<DeduccionConsultaDto> searchDeductions(List<Filter> filters, List<Order> orders, int offset, int limit);
}
