/*
 * Declares the payroll operations on NominaDto records on top of the CatalogDao contract it
 * extends. These cover building row arrays, storing detail records, registering or saving CFDIs,
 * setting status, and lookups by key, by date or by filters with paging. The same detail bundle
 * appears throughout: perception, deduction, disability and overtime lists, a String-to-String map
 * and one CompensacionNominaDto. The row builders, savePayrollDetails, registerPayrollCfdi and
 * savePayrollCfdi all take it in that order. The single-key find methods return each part in
 * matching types, so what is read back fits the writers' arguments.
 */
package com.belnovio.cofac.payroll;

import com.belnovio.cofac.dto.empresa.CfdiRelacionadoDto;
import com.belnovio.cofac.dto.empresa.IngresoDto;
import com.belnovio.cofac.dto.empresa.PartidaIngresoDto;
import com.belnovio.cofac.dto.empresa.nominas.CompensacionNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.DeduccionDto;
import com.belnovio.cofac.dto.empresa.nominas.EmpleadoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.HoraExtraDto;
import com.belnovio.cofac.dto.empresa.nominas.IncapacidadDto;
import com.belnovio.cofac.dto.empresa.nominas.NominaDto;
import com.belnovio.cofac.dto.empresa.nominas.PercepcionDto;
import com.belnovio.cofac.dto.empresa.nominas.support.DeduccionConsultaDto;
import com.belnovio.cofac.dto.empresa.nominas.support.PercepcionConsultaDto;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.Order;
import com.belnovio.querier.jdbc.CatalogDao;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Business contract for payrolls and related features.
 */
public interface PayrollEntryService extends CatalogDao<NominaDto> {

    /**
     * Takes scalar header values first, then the related CFDIs, the payroll and its detail bundle
     * in the same order savePayrollDetails uses. It returns an untyped Object array, so callers
     * must know each element's position and type.
     */
    Object[] buildPayrollRow(boolean label,
                             int periodicity,
                             String currency,
                             Date closing,
                             String reference,
                             BigDecimal creationDate,
                             BigDecimal cancellationDate,
                             BigDecimal number,
                             List<CfdiRelacionadoDto> relations,
                             NominaDto payroll,
                             List<PercepcionDto> payments,
                             List<DeduccionDto> deductions,
                             List<IncapacidadDto> disabilities,
                             List<HoraExtraDto> overtime,
                             Map<String, String> documents,
                             CompensacionNominaDto compensation);

    /**
     * Employee form of buildPayrollRow: it adds an EmpleadoNominaDto plus operationDate, area and
     * a Date named start. The arguments from relations through compensation keep the same order
     * and types, though the string map is named additional here.
     */
    Object[] buildEmployeePayrollRow(boolean label,
                                     EmpleadoNominaDto employee,
                                     String operationDate,
                                     String area,
                                     String reference,
                                     Date start,
                                     String currency,
                                     BigDecimal creationDate,
                                     BigDecimal cancellationDate,
                                     BigDecimal netPay,
                                     List<CfdiRelacionadoDto> relations,
                                     NominaDto payroll,
                                     List<PercepcionDto> payments,
                                     List<DeduccionDto> deductions,
                                     List<IncapacidadDto> disabilities,
                                     List<HoraExtraDto> overtime,
                                     Map<String, String> additional,
                                     CompensacionNominaDto compensation);

    /**
     * Registers the detail records of a payroll.
     *
     * @param payroll       Payroll to which the records are assigned.
     * @param payments      Perception records.
     * @param deductions    Deduction records.
     * @param disabilities  Disability records.
     * @param overtime      Overtime records.
     * @param documents     Additional entries.
     * @param compensation  Compensation record.
     */
    void savePayrollDetails(NominaDto payroll,
                            List<PercepcionDto> payments,
                            List<DeduccionDto> deductions,
                            List<IncapacidadDto> disabilities,
                            List<HoraExtraDto> overtime,
                            Map<String, String> documents,
                            CompensacionNominaDto compensation);

    /**
     * Takes one status value for a whole list of integer keys, so one call cannot give different
     * entries different statuses.
     */
    void setPayrollStatus(List<Integer> asap, String status);

    /**
     * Takes an IngresoDto with its PartidaIngresoDto lines and related CFDIs ahead of the payroll
     * detail bundle, and returns an int.
     */
    int registerPayrollCfdi(IngresoDto voucher,
                            List<PartidaIngresoDto> products,
                            List<CfdiRelacionadoDto> relation,
                            NominaDto payroll,
                            List<PercepcionDto> payments,
                            List<DeduccionDto> deductions,
                            List<IncapacidadDto> disabilities,
                            List<HoraExtraDto> overtime,
                            Map<String, String> documents,
                            CompensacionNominaDto compensation);

    /**
     * Same argument list as registerPayrollCfdi but returns nothing, so a caller that needs the
     * int result must use registerPayrollCfdi.
     */
    void savePayrollCfdi(IngresoDto voucher,
                         List<PartidaIngresoDto> products,
                         List<CfdiRelacionadoDto> relation,
                         NominaDto payroll,
                         List<PercepcionDto> payments,
                         List<DeduccionDto> deductions,
                         List<IncapacidadDto> disabilities,
                         List<HoraExtraDto> overtime,
                         Map<String, String> documents,
                         CompensacionNominaDto compensation);

    /**
     * Creates the nómina and ingreso of one cfdinomina entry and returns the new ingreso id.
     */
    int createPayrollIncome(int cfdiNominaId, int ingresoSustituidoId);

    /**
     * Returns the PercepcionDto list for one integer key, the element type that savePayrollDetails
     * and the row builders accept.
     */
    List<PercepcionDto> findPerceptions(int payroll);

    /**
     * Deduction counterpart of findPerceptions; its key parameter is named income.
     */
    List<DeduccionDto> findDeductions(int income);

    /**
     * Disability records for one integer key, here named workers.
     */
    List<IncapacidadDto> findDisabilities(int workers);

    List<HoraExtraDto> findOvertime(int id);

    /**
     * Returns a String-to-String map of the same shape passed as documents to savePayrollDetails.
     */
    Map<String, String> getPayrollExtras(int id);

    /**
     * Returns a single CompensacionNominaDto rather than a list, matching the single compensation
     * argument the writers take.
     */
    CompensacionNominaDto findCompensation(int payer);

    /**
     * Batch form that takes a list of integer keys and returns one flat list that is not grouped
     * per key.
     */
    List<PercepcionDto> findPerceptionsByEmployees(List<Integer> rows);

    List<DeduccionDto> findDeductionsByEmployees(List<Integer> rows);

    NominaDto getPayroll(int index);

    /**
     * Finds one NominaDto by an integer key and a java.util.Date, not a LocalDate.
     */
    NominaDto findPayrollOn(int employer, Date available);

    int countPayrolls(List<Filter> nil);

    /**
     * Paged search by filters, orders, offset and size that returns PercepcionConsultaDto rows
     * rather than PercepcionDto.
     */
    List<PercepcionConsultaDto> searchPerceptions(List<Filter> nil, List<Order> socio, int offset, int size);

    int countPayrollEntries(List<Filter> payroll);

    /**
     * Deduction counterpart of searchPerceptions, returning DeduccionConsultaDto rows.
     */
    List<DeduccionConsultaDto> searchDeductions(List<Filter> filters, List<Order> orders, int offset, int size);
}
