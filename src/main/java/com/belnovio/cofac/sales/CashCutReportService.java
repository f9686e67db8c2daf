/*
 * Declares the cash-cut reports: full, summary, detail and totals views of a cut as
 * CorteCajaDtoSupport, a reference string for a cut, and JasperReports prints of a cut or of a
 * sales report described by ReporteVentasInfoDto.
 */
package com.belnovio.cofac.sales;

import com.belnovio.cofac.dto.empresa.ventas.support.CorteCajaDtoSupport;
import com.belnovio.cofac.dto.empresa.ventas.support.ReporteVentasInfoDto;

import net.sf.jasperreports.engine.JasperPrint;

/**
 * Construye reportes de cortes de caja y su impresión.
 */
public interface CashCutReportService {

    CorteCajaDtoSupport buildCashCut(int cashRegisterCutId);

    CorteCajaDtoSupport buildCashCutSummary(int id);

    CorteCajaDtoSupport buildCashCutDetail(int id);

    CorteCajaDtoSupport buildCashCutTotals(int id);

    String getCashCutReference(int id);

    JasperPrint printCashCut(int cashRegisterCutId);

    JasperPrint printSalesReport(ReporteVentasInfoDto report);
}
