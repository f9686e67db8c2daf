/*
 * Gives the chart tab for received CFDIs its fixed title, description, labels and series name, and
 * answers both summary queries by passing every argument straight to the report service's
 * getResumenGrafica, adding one fixed selector value.
 */
package com.belnovio.cofac.Con.report.Con;

import com.belnovio.cofac.dto.empresa.support.ResumenParaGraficaDto;

import java.util.Date;

/**
 * This is the chart tab for received CFDIs. It supplies the labels and the two summary queries
 * that ReportChartTab uses.
 */
public class GraficaCfdiRecibidosPanel extends ReportChartTab {

    public GraficaCfdiRecibidosPanel() {
    }

    @Override
    public String getTitle() {
        return "Reportes » Graficar CFDI's Recibidos";
    }

    @Override
    public String getDescription() {
        return "Muestra una gráfica con los CFDI's recibidos sumarizados de proveedores";
    }

    @Override
    public String getEtiquetaCfdi() {
        return "Recibidos";
    }

    @Override
    public String getEtiquetaEntidad() {
        return "Proveedores";
    }

    @Override
    public String getNombreSerie() {
        return "Gastos";
    }

    @Override
    public ResumenParaGraficaDto buildResumenPorEntidad(boolean useConcepts, boolean isNomina, int tipo, Date inicio, Date fin1, Date inicio2, Date fin2) {
        // Passes 3 as the third argument. This is the only difference from
        // buildResumenPorProducto, and the flags and four dates go through unchanged and in the
        // same order.
        return getReportService().getResumenGrafica(useConcepts, isNomina, 3, tipo, inicio, fin1, inicio2, fin2);
    }

    @Override
    public ResumenParaGraficaDto buildResumenPorProducto(boolean useConcepts, boolean isNomina, int tipo, Date inicio, Date fin1, Date inicio2, Date fin2) {
        // Same pass-through as buildResumenPorEntidad, but with 4 as the third argument.
        return getReportService().getResumenGrafica(useConcepts, isNomina, 4, tipo, inicio, fin1, inicio2, fin2);
    }
}
