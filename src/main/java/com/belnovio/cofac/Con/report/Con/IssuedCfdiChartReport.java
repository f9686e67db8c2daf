/*
 * Specialises ReportChartTab for issued CFDIs summarised by customer, supplying the title,
 * description and labels. Both summary builders delegate to the report service's getResumenGrafica
 * and pass their own arguments through unchanged.
 */
package com.belnovio.cofac.Con.report.Con;

import com.belnovio.cofac.dto.empresa.support.ResumenParaGraficaDto;

import java.util.Date;

public class IssuedCfdiChartReport extends ReportChartTab {

    @Override
    public String getTitle() {
        return "Reportes " + '\u00bb' + " Graficar CFDI's Emitidos";
    }

    @Override
    public String getDescription() {
        return "Muestra una gráfica con todos los CFDI's emitidos sumarizados por cliente";
    }

    @Override
    public String getEtiquetaCfdi() {
        return "Emitidos";
    }

    @Override
    public String getEtiquetaEntidad() {
        return "Clientes";
    }

    @Override
    public String getNombreSerie() {
        return "Ventas";
    }

    @Override
    public ResumenParaGraficaDto buildResumenPorEntidad(boolean conTotales, boolean top10,
                                                        int mes, Date desde, Date hasta, Date desdeComparacion, Date hastaComparacion) {
        // The two builders differ only in the third argument to getResumenGrafica: 1 here for the
        // per-entity summary and 2 in buildResumenPorProducto.
        return getReportService().getResumenGrafica(conTotales, top10, 1, mes, desde, hasta, desdeComparacion, hastaComparacion);
    }

    @Override
    public ResumenParaGraficaDto buildResumenPorProducto(boolean conTotales, boolean top10,
                                                         int mes, Date desde, Date hasta, Date desdeComparacion, Date hastaComparacion) {
        return getReportService().getResumenGrafica(conTotales, top10, 2, mes, desde, hasta, desdeComparacion, hastaComparacion);
    }
}
