/*
 * Declares JasperReports printing, where each method returns a JasperPrint; most take a single
 * YearMonth, and two take an int with an org.json JSONObject.
 */
package com.belnovio.cofac.tax;

import java.time.YearMonth;

import net.sf.jasperreports.engine.JasperPrint;

import org.json.JSONObject;

public interface TaxReportService {

  JasperPrint printMonthlyReport(YearMonth periodo);

  JasperPrint printMonthlySummary(YearMonth periodo);

  JasperPrint printTaxDetail(YearMonth periodo);

  JasperPrint printRetentionReport(YearMonth periodo);

  JasperPrint printIvaReport(YearMonth periodo);

  JasperPrint printIsrReport(YearMonth periodo);

  JasperPrint printIepsReport(YearMonth periodo);

  JasperPrint printIshReport(YearMonth periodo);

  /**
   * The annual reports take one YearMonth, the same type as the monthly ones.
   */
  JasperPrint printAnnualReport(YearMonth beginDate);

  JasperPrint printAnnualSummary(YearMonth beginDate);

  JasperPrint printAnnualDetail(YearMonth beginDate);

  /**
   * printWithOptions has the same int and JSONObject shape.
   */
  JasperPrint printWithParams(int value, JSONObject rfc);

  JasperPrint printWithOptions(int setd, JSONObject direct);
}
