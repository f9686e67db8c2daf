package com.belnovio.cofac.payroll;

import com.belnovio.cofac.config.BaseDao;
import com.belnovio.cofac.dto.empresa.nominas.CalculoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.CfdiCanceladoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.CfdiHoraExtraNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.CfdiIncapacidadNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.CfdiNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.CompensacionNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.EmpleadoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.MetadatoCalculoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.PrestamoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.RegistroNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.support.ResultadoCalculoNominaDto;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.Order;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;

/**
 * Business contract for the management and processing of payrolls.
 */
public interface PayrollCalcService extends BaseDao<CalculoNominaDto> {

    /**
     * Calculates the payroll.
     *
     * @param payerId Number that identifies the company that issues the payroll.
     * @param employees List of keys that identify the employees to include.
     *
     * @return The result of the calculation.
     */
    ResultadoCalculoNominaDto calculatePayroll(int payerId, int stateId, String evidenceId, LocalDate contract, boolean overtime, boolean disabilities, List<Integer> employees, boolean extraordinary);


    /**
     * Deletes a payroll.
     *
     * @param payroll Value that identifies the payroll.
     */
    void deletePayroll(int payroll);

    /**
     * Registers a record of the processed payroll.
     *
     * @param record Payroll record.
     */
    void addPayrollRecord(RegistroNominaDto record);

    /**
     * Records the metadata of a payroll calculation.
     *
     * @param payroll Value that identifies the payroll.
     * @param metadatum Metadata to record.
     */
    void setPayrollMetadata(int payroll, MetadatoCalculoNominaDto metadatum);

    /**
     * Records the compensation of a payroll.
     *
     * @param payroll Value that identifies the payroll.
     * @param compensation Compensation data.
     */
    void setCompensation(int payroll, CompensacionNominaDto compensation);

    /**
     * Registers a payroll CFDI.
     *
     * @param stamp Payroll CFDI.
     */
    void stampPayrollCfdi(CfdiNominaDto stamp);

    /**
     * Registers the disability data of a payroll CFDI.
     *
     * @param stamp Disability record.
     */
    void stampDisabilityCfdi(CfdiIncapacidadNominaDto stamp);

    /**
     * Registers the overtime data of a payroll CFDI.
     *
     * @param stamp Overtime record.
     */
    void stampOvertimeCfdi(CfdiHoraExtraNominaDto stamp);

    /**
     * Applies a loan deduction to an employee in the payroll.
     *
     * @param payroll Payroll calculation.
     * @param taxpayer Employee.
     * @param loan Loan to be discounted.
     * @param amount Amount to be discounted.
     * @param interest Interest to be discounted.
     */
    void applyLoanDeduction(CalculoNominaDto payroll, EmpleadoNominaDto taxpayer, PrestamoNominaDto loan, BigDecimal amount, BigDecimal interest);

    /**
     * Applies a deduction to an employee in the payroll.
     *
     * @param payroll Payroll calculation.
     * @param taxpayer Employee.
     * @param kind Code that identifies the kind of deduction.
     */
    void applyEmployeeDeduction(CalculoNominaDto payroll,
                                EmpleadoNominaDto taxpayer,
                                String kind,
                                String period,
                                BigDecimal amount,
                                BigDecimal taxAmount);

    /**
     * Notifies the recipients of the selected payrolls.
     *
     * @param payrolls Keys identifying the payrolls.
     */
    void notifyPayrollRecipients(List<Integer> payrolls, String tenantId, String id, String title, String detail, String host);

    /**
     * Cancels a payroll CFDI with the given reason and returns the canceled-CFDI record it stores.
     */
    CfdiCanceladoNominaDto cancelPayrollCfdi(int cfdiId, String motivo);

    /**
     * Pages through payroll records. The filter list is named hasta and the first int desde, so go
     * by type and position: filters, orders, then the two ints.
     */
    List<RegistroNominaDto> searchPayrollRecords(List<Filter> hasta, List<Order> orders, int desde, int max);

    /**
     * Returns the records of one payroll, narrowed by a list of tenants and a list of folios.
     */
    List<RegistroNominaDto> findPayrollRecords(int payroll, List<String> tenants, List<String> folios);

    /**
     * Paged search of calculation metadata; the sort list is named socio here.
     */
    List<MetadatoCalculoNominaDto> searchPayrollMetadata(List<Filter> filters, List<Order> socio, int offset, int size);

    /**
     * Fetches metadata for the given employees and payers, both passed as lists of int keys.
     */
    List<MetadatoCalculoNominaDto> findPayrollMetadata(List<Integer> empleados, List<Integer> payers);

    /**
     * Returns compensations for an int named registro and an int list named payroll.
     */
    List<CompensacionNominaDto> findCompensations(int registro, List<Integer> payroll);

    /**
     * Paged search of payroll CFDIs; offset and size select the slice.
     */
    List<CfdiNominaDto> searchPayrollCfdis(List<Filter> filtros, List<Order> order, int offset, int size);

    /**
     * Lists the CFDIs for one int key, named empleado here.
     */
    List<CfdiNominaDto> findPayrollCfdis(int empleado);

    CfdiNominaDto getPayrollCfdi(int id);

    /**
     * Counts payroll records matched by the filters, to go with searchPayrollRecords.
     */
    int countPayrollRecords(List<Filter> filtros);

    /**
     * Paged search of canceled CFDIs; first and size select the slice.
     */
    List<CfdiCanceladoNominaDto> searchCanceledCfdis(List<Filter> filters, List<Order> order, int first, int size);

    /**
     * Returns one canceled CFDI chosen by filters.
     */
    CfdiCanceladoNominaDto findCanceledCfdiByFilter(List<Filter> filters);
}
