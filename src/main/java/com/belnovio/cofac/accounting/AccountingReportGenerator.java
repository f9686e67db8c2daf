/*
 * Declares how accounting reports are built and filled. Each build method returns a String-keyed
 * parameter map for one report, and renderReport turns such a map into a filled JasperReports
 * JasperPrint, so a caller builds a map first and then renders it. renderTrialBalance and
 * renderEntries produce a JasperPrint directly. The defaults at the end are aliases that forward
 * their arguments unchanged and in order.
 */
package com.belnovio.cofac.accounting;

import com.belnovio.cofac.dto.empresa.contabilidad.support.CuentaContableTreeDto;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Date;
import java.util.List;
import java.util.Map;

import net.sf.jasperreports.engine.JasperPrint;

public interface AccountingReportGenerator {
	/**
	 * Takes a parameter map of the same type the build methods return.
	 */
	JasperPrint renderReport(Map<String, Object> params);

	/**
	 * Takes no arguments, unlike the other build methods, so its map cannot depend on a period or
	 * account chosen by the caller.
	 */
	Map<String, Object> buildReportParams();

	/**
	 * The ledger takes LocalDate, while buildAccountTreeData and renderTrialBalance take
	 * java.util.Date.
	 */
	Map<String, Object> buildLedgerData(int accountId, LocalDate initialDate, LocalDate finalDate, int level);

	Map<String, Object> buildAccountTreeData(Date initialDate, Date finalDate, int level,
			List<CuentaContableTreeDto> accounts);

	/**
	 * month and mes are both int, so swapped arguments still compile. Keep the declared order here
	 * and in buildBalanceSheetData.
	 */
	Map<String, Object> buildTrialBalanceData(int year, int level, int month, int finalYear, int mes, int finalDay);

	Map<String, Object> buildMonthlyData(int year, int level, int month);

	Map<String, Object> buildDetailData(int year, int level, int month, int type);

	/**
	 * The bounds are LocalDateTime, so the range carries a time of day; report is a List of
	 * Integer values.
	 */
	Map<String, Object> buildEntriesData(List<Integer> report, LocalDateTime initialDate, LocalDateTime finalDate);

	Map<String, Object> buildSummaryData(int year, int level, int month, int type);

	Map<String, Object> buildBalanceSheetData(int year, int level, int month, int finalYear, int mes, int finalDay);

	JasperPrint renderTrialBalance(Date initialDate, Date finalDate, boolean showAuxiliary);

	JasperPrint renderEntries(List<Integer> entries, boolean startFresh);

	/*
	 * Callers' other names for the methods above.
	 */

	default JasperPrint obtenerReportesDeContabilidad(Map<String, Object> params) {
		return renderReport(params);
	}

	/**
	 * obtenerMovimientosAuxiliares and buildAuxiliarMovements are two names for
	 * buildAccountTreeData and return the same map.
	 */
	default Map<String, Object> obtenerMovimientosAuxiliares(Date initialDate, Date finalDate, int level, List<CuentaContableTreeDto> accounts) {
		return buildAccountTreeData(initialDate, finalDate, level, accounts);
	}

	default Map<String, Object> buildAuxiliarMovements(Date initialDate, Date finalDate, int level, List<CuentaContableTreeDto> accounts) {
		return buildAccountTreeData(initialDate, finalDate, level, accounts);
	}

	/**
	 * Keeps the six int arguments in the declared order of buildTrialBalanceData, so month and mes
	 * land where that method expects them.
	 */
	default Map<String, Object> obtenerBalanzaComprobacion(int year, int level, int month, int finalYear, int mes, int finalDay) {
		return buildTrialBalanceData(year, level, month, finalYear, mes, finalDay);
	}

	default JasperPrint obtenerPolizas(Date initialDate, Date finalDate, boolean showAuxiliary) {
		return renderTrialBalance(initialDate, finalDate, showAuxiliary);
	}

	default JasperPrint obtenerPolizasPorIds(List<Integer> entries, boolean startFresh) {
		return renderEntries(entries, startFresh);
	}
}
