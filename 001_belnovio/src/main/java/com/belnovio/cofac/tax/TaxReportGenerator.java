package com.belnovio.cofac.tax;

import java.time.YearMonth;

import net.sf.jasperreports.engine.JasperPrint;

import org.json.JSONObject;

/**
 * Interface para generación de reportes de impuestos
 */
public interface TaxReportGenerator {

	/**
	 * Each method returns a filled JasperReports JasperPrint for one YearMonth, ready to view or
	 * export.
	 */
	public JasperPrint renderTaxReport(YearMonth period);

	public JasperPrint renderTaxSummary(YearMonth period);

	public JasperPrint renderTaxDetail(YearMonth period);

	public JasperPrint renderTaxAnnex(YearMonth period);

	public JasperPrint renderTaxBalance(YearMonth period);

	public JasperPrint renderTaxIvaReport(YearMonth period);

	public JasperPrint renderTaxIepsReport(YearMonth period);

	public JasperPrint renderTaxIshReport(YearMonth period);

	public JasperPrint renderIvaReport(YearMonth period);

	public JasperPrint renderIepsReport(YearMonth period);

	public JasperPrint renderIshReport(YearMonth period);

	/**
	 * The JSON variants take a parent id and an org.json JSONObject instead of a period.
	 */
	public JasperPrint renderTaxJson(int parentId, JSONObject data);

	public JasperPrint renderTaxJsonPreview(int parentId, JSONObject data);
}
