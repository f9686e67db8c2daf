/*
 * Declares the report operations for CFDI records: text reports and a summary for an income, a
 * JasperReports print of an income, an egreso report, chart and tax summaries over month and date
 * ranges, a related-document summary for one income, and reports for issued and received payment
 * retentions.
 */
package com.belnovio.cofac.config;

import com.belnovio.cofac.dto.empresa.EgresoDto;
import com.belnovio.cofac.dto.empresa.IngresoDto;
import com.belnovio.cofac.dto.empresa.cfdi.retencionpago.RetencionPagoEmitidoDto;
import com.belnovio.cofac.dto.empresa.cfdi.retencionpago.RetencionPagoRecibidoDto;
import com.belnovio.cofac.dto.empresa.support.ResumenCfdiRelacionadosDto;
import com.belnovio.cofac.dto.empresa.support.ResumenParaGraficaDto;

import java.time.LocalDate;
import java.util.Date;
import java.util.List;

import net.sf.jasperreports.engine.JasperPrint;

import org.json.JSONObject;

/**
 * Provee métodos para generar reportes y resúmenes de CFDI (ingresos, egresos, gráficas, relaciones, retenciones).
 */
public interface CfdiReportService {
	
	String buildReportTitle(int idEmpresa);

	String buildIncomeReport(IngresoDto income);

	String buildIncomeSummary(IngresoDto ingreso);

	JasperPrint printIncome(IngresoDto income);

	String buildEgresoReport(EgresoDto egreso);
	
	/**
	 * Takes month numbers and four Date values together with the oneSerie and oneYear switches in
	 * a single call.
	 */
	ResumenParaGraficaDto buildChartSummary(boolean oneSerie, boolean oneYear, int monthFrom, int month, Date dateFrom, Date dateTo, Date dateOn, Date dateJust);

	/**
	 * Returns the tax summary as an org.json JSONObject rather than a typed DTO.
	 */
	JSONObject buildTaxSummary(LocalDate dateFrom, LocalDate dateTo, boolean oneSerie, int selectedSeries, boolean oneYear, int year, int monthFrom, int month);

	ResumenCfdiRelacionadosDto buildRelatedSummary(int idIngreso, LocalDate from, LocalDate to, List<String> inclStatus, boolean showEgresos);
	
	String buildRetencionEmitida(RetencionPagoEmitidoDto retencion);
	
	String buildRetencionRecibida(RetencionPagoRecibidoDto rec);

}
