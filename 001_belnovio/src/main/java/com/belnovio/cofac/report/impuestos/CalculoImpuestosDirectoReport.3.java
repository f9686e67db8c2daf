package com.belnovio.cofac.report.impuestos;

import com.belnovio.cofac.util2.CatalogConstants;
import com.belnovio.cofac.util2.JsonNumberUtils;
import com.belnovio.cofac.util2.VentaJsonUtils;
import com.belnovio.cofac.dto.empresa.impuestos.CalculoImpuestosDto;
import com.belnovio.cofac.dto.empresa.impuestos.support.CalculoComprobanteDto;
import com.belnovio.cofac.dto.empresa.impuestos.support.CalculoDirectoDto;
import com.belnovio.cofac.jasper.CalculoImpuestosDirectoCfdi;
import com.belnovio.cofac.jasper.CalculoImpuestosDirectoConcepto;
import com.belnovio.cofac.jasper.CalculoImpuestosPar;
import com.belnovio.cofac.jasper.CalculoImpuestosTituloPar;
import com.belnovio.cofac.tax.TaxReportGenerator;
import com.belnovio.cofac.dao.ReportFillerBase;
import com.belnovio.cofac.spring.main.EmpresaDataContext;
import com.belnovio.cofac.spring.main.GlobalDataContext;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.DateUtils;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.NumericUtils;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.List;

import net.sf.jasperreports.engine.JasperPrint;

import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.Assert;

/**
 * This class renders direct-method ISR reports from data supplied by the company-scoped DAOs.
 */
public class CalculoImpuestosDirectoReport extends ReportFillerBase implements TaxReportGenerator {
    @Autowired
    private GlobalDataContext globalDataContext;
    @Autowired
    private EmpresaDataContext empresaDataContext;

    @Override
    public JasperPrint renderTaxSummary(YearMonth yearMonth) {
        // The summary is built straight from the direct calculation. It does not require a stored
        // calculation or run the staleness check that the detail report enforces.
        final CalculoDirectoDto calculo = empresaDataContext.calculoImpuestosDao().calculoDirectoResumen(yearMonth, true);
        return buildDirectoReport(yearMonth, calculo, "Servicios Profesionales", "__350__");
    }

    // Builds the ISR calculation report for rental income (Arrendamiento) of the given month.
    @Override
    public JasperPrint renderTaxDetail(YearMonth yearMonth) {
        final List<CalculoImpuestosDto> lista = empresaDataContext.calculoImpuestosDao().searchTaxCalculations(CollectionUtils.toList(new Filter[]{
                FilterFactory.eq("e.tipo", "F"),
                FilterFactory.eq("e.aplicapara", "Arrendamiento"),
                FilterFactory.eq("e.anio", yearMonth.getYear()),
                FilterFactory.eq("e.periodicidad", CatalogConstants.monthNameByMonth(yearMonth.getMonth()))}));
        // Exactly one stored calculation must match the type, period and month. Zero matches and
        // duplicates both fail with the same "not calculated" message.
        Assert.isTrue(lista.size() == 1, "El cálculo de impuestos no ha sido realizado");
        final CalculoImpuestosDto calculo = lista.get(0);
        // A stored calculation is stale once any change is newer than its last run. A null change
        // time counts as never changed, and equal timestamps pass because lte is inclusive.
        Assert.isTrue(calculo.getUltimoCambio() == null || DateUtils.lte(calculo.getUltimoCambio(), calculo.getUltimoCalculo()), "No se puede imprimir por que han habido cambios, por favor recalcule primero");

        // Both flags are read once per render, so one report never mixes the itemized and
        // blind-deduction layouts.
        final boolean quitarEgresos = empresaDataContext.configuracionDao().getConfigBoolean("__360__");
        final boolean usarTresMeses = empresaDataContext.configuracionDao().getConfigBoolean("__361__");

        final CalculoDirectoDto directo = empresaDataContext.calculoImpuestosDao().calculoDirectoDetalle(yearMonth, true);
        final List<CalculoImpuestosDirectoConcepto> lstConceptos = new ArrayList<>();
        CalculoImpuestosDirectoConcepto concepto = null;
        // Each section appears only when its total is strictly positive, so zero or negative
        // totals drop the section and all of its CFDIs.
        if (NumericUtils.gtZero(directo.getIngresos())) {
            concepto = new CalculoImpuestosDirectoConcepto("Ingresos de Clientes", directo.getIngresos());
            lstConceptos.add(concepto);
            // The raw cast only relabels the list. An element of another type would throw
            // ClassCastException here, during iteration.
            for (CalculoComprobanteDto comp : (List<CalculoComprobanteDto>) (List) directo.getIngresosList()) {
                concepto.getCfdis().add(new CalculoImpuestosDirectoCfdi(comp));
            }
        }
        // Expenses are only itemized when the simplified (blind deduction) calculation is not used
        if (!quitarEgresos) {
            if (NumericUtils.gtZero(directo.getEgresos())) {
                concepto = new CalculoImpuestosDirectoConcepto("Egresos Realizados", directo.getEgresos());
                lstConceptos.add(concepto);
                for (CalculoComprobanteDto comp : (List<CalculoComprobanteDto>) (List) directo.getEgresosList()) {
                    concepto.getCfdis().add(new CalculoImpuestosDirectoCfdi(comp));
                }
            }
            if (NumericUtils.gtZero(directo.getIepsPagado())) {
                concepto = new CalculoImpuestosDirectoConcepto("Egresos por Pago de IEPS", directo.getIepsPagado());
                lstConceptos.add(concepto);
                for (CalculoComprobanteDto comp : (List<CalculoComprobanteDto>) (List) directo.getIepsPagadoList()) {
                    concepto.getCfdis().add(new CalculoImpuestosDirectoCfdi(comp));
                }
            }
            if (NumericUtils.gtZero(directo.getIshPagado())) {
                concepto = new CalculoImpuestosDirectoConcepto("Egresos por Pago de ISH", directo.getIshPagado());
                lstConceptos.add(concepto);
                for (CalculoComprobanteDto comp : (List<CalculoComprobanteDto>) (List) directo.getIshPagadoList()) {
                    concepto.getCfdis().add(new CalculoImpuestosDirectoCfdi(comp));
                }
            }
            if (NumericUtils.gtZero(directo.getOtrosImpuestosPagado())) {
                concepto = new CalculoImpuestosDirectoConcepto("Egresos por Pago de Otros Impuestos", directo.getOtrosImpuestosPagado());
                lstConceptos.add(concepto);
                for (CalculoComprobanteDto comp : (List<CalculoComprobanteDto>) (List) directo.getOtrosImpuestosPagadoList()) {
                    concepto.getCfdis().add(new CalculoImpuestosDirectoCfdi(comp));
                }
            }
        }
        // Retained ISR is listed whether or not expenses are itemized.
        if (NumericUtils.gtZero(directo.getIsrQueMeRetuvieron())) {
            concepto = new CalculoImpuestosDirectoConcepto("ISR que me Retuvieron", directo.getIsrQueMeRetuvieron());
            lstConceptos.add(concepto);
            for (CalculoComprobanteDto comp : (List<CalculoComprobanteDto>) (List) directo.getIsrQueMeRetuvieronList()) {
                concepto.getCfdis().add(new CalculoImpuestosDirectoCfdi(comp));
            }
        }
        // The summary rows below come from the stored calculation's values, not from the detail
        // totals above. They match the itemized CFDIs only because the staleness check passed.
        final JSONObject valores = VentaJsonUtils.parseJsonOrEmpty(calculo.getValores());
        final List<CalculoImpuestosTituloPar> titulos = new ArrayList<>();
        CalculoImpuestosTituloPar titulo = null;
        titulo = new CalculoImpuestosTituloPar("Cálculo de ISR");
        titulos.add(titulo);
        titulo.getPares().add(new CalculoImpuestosPar("Ingresos Realizados", "+", JsonNumberUtils.getJsonBigDecimal(valores, "isrIngresosCobrados"), null, false));
        titulo.getPares().add(new CalculoImpuestosPar("Total Ingresos", "=", JsonNumberUtils.getJsonBigDecimal(valores, "isrIngresosTotal"), null, true));
        if (!quitarEgresos) {
            titulo.getPares().add(new CalculoImpuestosPar("Egresos Realizados", "+", JsonNumberUtils.getJsonBigDecimal(valores, "isrEgresosPagados"), null, false));
            titulo.getPares().add(new CalculoImpuestosPar("IEPS Pagado", "+", JsonNumberUtils.getJsonBigDecimal(valores, "isrEgresosIepsPagado"), null, false));
            titulo.getPares().add(new CalculoImpuestosPar("ISH Pagado", "+", JsonNumberUtils.getJsonBigDecimal(valores, "isrEgresosIshPagado"), null, false));
            titulo.getPares().add(new CalculoImpuestosPar("Otros Impuestos Pagado", "+", JsonNumberUtils.getJsonBigDecimal(valores, "isrEgresosOtrosImpuestosPagado"), null, false));
            titulo.getPares().add(new CalculoImpuestosPar("Otras Deducciones", "+", JsonNumberUtils.getJsonBigDecimal(valores, "isrOtrasDeducciones"), null, false));
        } else {
            // The label embeds the configured blind-deduction constant, but the amount shown is
            // the one stored with the calculation.
            titulo.getPares().add(new CalculoImpuestosPar("Deducción Ciega " + FormatUtils.MillionFormat.format(CatalogConstants.DEDUCCION_CIEGA), "+", JsonNumberUtils.getJsonBigDecimal(valores, "isrDeduccionCiega"), null, false));
        }
        titulo.getPares().add(new CalculoImpuestosPar("Total Egresos", "=", JsonNumberUtils.getJsonBigDecimal(valores, "isrEgresosTotal"), null, true));
        titulo.getPares().add(new CalculoImpuestosPar("Utilidad Fiscal", "=", JsonNumberUtils.getJsonBigDecimal(valores, "isrUtilidad"), null, true));
        // The operator column reads as a running formula. For example, a Utilidad of 20,000 minus
        // a Límite of 15,000 gives a base of 5,000. At 10% that is 500; adding a Cuota Fija of 800
        // gives 1,300 determined; subtracting 300 retained leaves 1,000 to pay.
        titulo.getPares().add(new CalculoImpuestosPar("Límite Inferior", "-", JsonNumberUtils.getJsonBigDecimal(valores, "isrLimiteInferior"), null, false));
        titulo.getPares().add(new CalculoImpuestosPar("Base Excedente", "=", JsonNumberUtils.getJsonBigDecimal(valores, "isrBaseExcedente"), null, false));
        titulo.getPares().add(new CalculoImpuestosPar("% Excedente", "x", JsonNumberUtils.getJsonBigDecimal(valores, "isrPorcentajeExcedente"), null, false));
        titulo.getPares().add(new CalculoImpuestosPar("Excedente", "=", JsonNumberUtils.getJsonBigDecimal(valores, "isrExcedente"), null, false));
        titulo.getPares().add(new CalculoImpuestosPar("Cuota Fija", "+", JsonNumberUtils.getJsonBigDecimal(valores, "isrCuotaFija"), null, false));
        titulo.getPares().add(new CalculoImpuestosPar("ISR Determinado", "=", JsonNumberUtils.getJsonBigDecimal(valores, "isrDeterminado"), null, true));
        titulo.getPares().add(new CalculoImpuestosPar("ISR Retenido", "-", JsonNumberUtils.getJsonBigDecimal(valores, "isrRetenido"), null, false));
        titulo.getPares().add(new CalculoImpuestosPar("ISR por Pagar", "=", JsonNumberUtils.getJsonBigDecimal(valores, "isrPorPagar"), null, true));

        // When configured, the report covers a three-month period ending two months after the given one
        YearMonth finMes = null;
        if (usarTresMeses) {
            // A null end month means a single-month report. With the flag set, January runs
            // through March.
            finMes = yearMonth.plusMonths(2);
        }

        return buildReport("Arrendamiento", yearMonth, finMes, lstConceptos, titulos, false);
    }

}
