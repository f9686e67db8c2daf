/*
 * Declares payroll report builders, and the interface extends no DAO type. They return JasperPrint
 * documents, a byte array, lists of folio or UUID strings, and report DTO lists, mostly scoped by
 * dates and a currency string.
 */
package com.belnovio.cofac.payroll;

import com.belnovio.cofac.dto.empresa.nominas.support.AnualSueldosSalariosDto;
import com.belnovio.cofac.dto.empresa.nominas.support.AsistenciaReporteDto;
import com.belnovio.cofac.dto.empresa.nominas.support.EmpleadoImpuestoSobreNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.support.SaldoMovimientosNominaDtoSupport;
import com.belnovio.cofac.dto.empresa.nominas.support.VacacionesReporteDto;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;

import net.sf.jasperreports.engine.JasperPrint;

/**
 * Business contract for payroll and related reports.
 */
public interface PayrollReportService {

    /**
     * Builds the printable document for the requested payroll.
     *
     * @param payroll  Unique number assigned to the payroll to print.
     *
     * @return A JasperPrint object with the document.
     */
    JasperPrint buildPayrollReport(int payroll, String currency);

    /**
     * Builds one JasperPrint from a list of integer keys and, unlike buildPayrollReport, takes no
     * currency argument.
     */
    JasperPrint buildPayrollReportByIds(List<Integer> entryIds);

    List<EmpleadoImpuestoSobreNominaDto> findEmployeeTaxReport(LocalDateTime start, LocalDateTime end, BigDecimal floor, String currency);

    List<String> listPayrollFolios(LocalDate start, String currency);

    List<String> listPayrollFolioCodes(LocalDate order, String currency);

    List<String> listPayrollUuids(LocalDate issuer, String credit);

    /**
     * Range form of listPayrollUuids, taking start and end dates instead of one date.
     */
    List<String> listPayrollUuidsInRange(LocalDate start, LocalDate end, String currency);

    List<AsistenciaReporteDto> buildAttendanceReport(LocalDate start, LocalDate end,
            String computed, String currency);

    List<VacacionesReporteDto> buildVacationReport(int year, int startMonth, String return_, String currency,
            boolean a, boolean b);

    List<SaldoMovimientosNominaDtoSupport> buildBalanceReport(String move, String currency, LocalDate end, boolean hours, int limit);

    /**
     * Returns the report as raw bytes for the same int and currency arguments that
     * buildPayrollReport takes.
     */
    byte[] exportPayrollReport(int payroll, String currency);

    /**
     * Takes a year together with a start and end date.
     */
    List<AnualSueldosSalariosDto> buildAnnualSalaryReport(int year, LocalDate start, LocalDate end);
}
