/*
 * Declares report renderers for tax calculations, each returning a filled JasperReports
 * JasperPrint. Eleven take a single YearMonth, and two take an int parentId with an org.json
 * JSONObject. The defaults at the bottom map one to one: each alias calls exactly one render
 * method with its arguments unchanged, and every render method has exactly one alias.
 */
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

	/**
	 * All the YearMonth renderers share one signature, so only the method name selects the report.
	 */
	public JasperPrint renderTaxSummary(YearMonth period);

	public JasperPrint renderTaxDetail(YearMonth period);

	public JasperPrint renderTaxAnnex(YearMonth period);

	public JasperPrint renderTaxBalance(YearMonth period);

	public JasperPrint renderTaxIvaReport(YearMonth period);

	public JasperPrint renderTaxIepsReport(YearMonth period);

	public JasperPrint renderTaxIshReport(YearMonth period);

	/**
	 * renderIvaReport, renderIepsReport and renderIshReport are separate methods from
	 * renderTaxIvaReport, renderTaxIepsReport and renderTaxIshReport, and each has its own alias.
	 */
	public JasperPrint renderIvaReport(YearMonth period);

	public JasperPrint renderIepsReport(YearMonth period);

	public JasperPrint renderIshReport(YearMonth period);

	/**
	 * The JSON variants take a parent id and an org.json JSONObject instead of a period.
	 */
	public JasperPrint renderTaxJson(int parentId, JSONObject data);

	/**
	 * Takes the same arguments as renderTaxJson.
	 * obtenerCalculoImpuestosAnualPersonaFisicaSimplificadoDeConfianza forwards here, while
	 * obtenerCalculoImpuestosAnual forwards to renderTaxJson.
	 */
	public JasperPrint renderTaxJsonPreview(int parentId, JSONObject data);

	/*
	 * Callers' other names for the methods above.
	 */

	default JasperPrint obtenerCalculoImpuestosParaActividadEmpresarial(YearMonth period) {
		return renderTaxReport(period);
	}

	default JasperPrint obtenerCalculoImpuestosParaServiciosProfesionales(YearMonth period) {
		return renderTaxSummary(period);
	}

	default JasperPrint obtenerCalculoImpuestosParaArrendamiento(YearMonth period) {
		return renderTaxDetail(period);
	}

	default JasperPrint obtenerCalculoImpuestosParaIncorporacionFiscal(YearMonth period) {
		return renderTaxAnnex(period);
	}

	default JasperPrint obtenerCalculoImpuestosParaSimplificadoDeConfianza(YearMonth period) {
		return renderTaxBalance(period);
	}

	default JasperPrint obtenerCalculoImpuestosParaPersonaMoralCoeficiente(YearMonth period) {
		// The three PersonaMoral aliases from here reach renderTaxIvaReport, renderTaxIepsReport
		// and renderTaxIshReport respectively.
		return renderTaxIvaReport(period);
	}

	default JasperPrint obtenerCalculoImpuestosParaPersonaMoralFlujoEfectivo(YearMonth period) {
		return renderTaxIepsReport(period);
	}

	default JasperPrint obtenerCalculoImpuestosParaPersonaMoralSimplificadoDeConfianza(YearMonth period) {
		return renderTaxIshReport(period);
	}

	default JasperPrint obtenerCalculoImpuestosIva(YearMonth period) {
		return renderIvaReport(period);
	}

	default JasperPrint obtenerCalculoImpuestosIeps(YearMonth period) {
		return renderIepsReport(period);
	}

	default JasperPrint obtenerCalculoImpuestosIsh(YearMonth period) {
		return renderIshReport(period);
	}

	default JasperPrint obtenerCalculoImpuestosAnual(int parentId, JSONObject data) {
		return renderTaxJson(parentId, data);
	}

	default JasperPrint obtenerCalculoImpuestosAnualPersonaFisicaSimplificadoDeConfianza(int parentId, JSONObject data) {
		return renderTaxJsonPreview(parentId, data);
	}
}
