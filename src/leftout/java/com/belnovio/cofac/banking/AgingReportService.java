/*
 * Declares aging and balance reports with no base service. Results are lists of
 * AntiguedadSaldosDto, org.json JSONObject values, a JasperReports JasperPrint, or a list of
 * SaldoDtoSupport. The methods mix int, String, boolean, java.util.Date and LocalDateTime
 * arguments, so callers must match each method's date type.
 */
package com.belnovio.cofac.banking;

import com.belnovio.cofac.dto.empresa.bancos.support.AntiguedadSaldosDto;
import com.belnovio.cofac.dto.empresa.ventas.support.SaldoDtoSupport;

import java.time.LocalDateTime;
import java.util.List;

import net.sf.jasperreports.engine.JasperPrint;

import org.json.JSONObject;

public interface AgingReportService {

  List<AntiguedadSaldosDto> getAgingReport(int baseAmount, boolean fecha, String type);

  List<AntiguedadSaldosDto> getAgingReportAt(int containerId, String cutOffDate, java.util.Date start);

  JSONObject getBalanceJson(String pdfMapperClassLoader, java.util.Date type, java.util.Date nominaDto, boolean source);

  JSONObject getBalanceSummaryJson(String integer, java.util.Date cutOffDate, java.util.Date archivo, boolean stamped);

  /**
   * Takes LocalDateTime values, while the JSON methods take java.util.Date.
   */
  JasperPrint printAgingReport(int uuid, LocalDateTime periodId, LocalDateTime line);

  List<SaldoDtoSupport> getBalances(int key, int currentGroupIndex);
}
