package com.belnovio.cofac.report.impuestos;

import com.belnovio.cofac.util2.CatalogConstants;
import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.cofac.util2.VentaJsonUtils;
import com.belnovio.cofac.dto.empresa.impuestos.CalculoImpuestosDto;
import com.belnovio.cofac.dto.empresa.impuestos.support.CalculoComprobanteDto;
import com.belnovio.cofac.dto.empresa.impuestos.support.CalculoDirectoDto;
import com.belnovio.cofac.jasper.CalculoImpuestosDirectoCfdi;
import com.belnovio.cofac.jasper.CalculoImpuestosDirectoConcepto;
import com.belnovio.cofac.jasper.CalculoImpuestosPar;
import com.belnovio.cofac.jasper.CalculoImpuestosTituloPar;
import com.belnovio.cofac.spring.main.EmpresaDataContext;
import com.belnovio.cofac.spring.main.GlobalDataContext;
import com.belnovio.cofac.dao.ReportFillerBase;
import com.belnovio.cofac.tax.TaxReportGenerator;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.DateUtils;
import com.belnovio.common.util.NumericUtils;

import java.math.BigDecimal;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.List;

import net.sf.jasperreports.engine.JasperPrint;

import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.Assert;

/**
 * Builds the monthly tax report for the "Simplificado de Confianza" regime. It has a detail
 * section of concepts, each with the CFDIs behind its total, and an ISR summary read from the
 * values stored with the period's calculation. Printing needs a stored calculation that is
 * current.
 */
public class CalculoImpuestosDirectoReport extends ReportFillerBase implements TaxReportGenerator {

    @Autowired
    private GlobalDataContext globalDataContext;

    @Autowired
    private EmpresaDataContext empresaDataContext;

    /**
     * Only the year and month of periodGroup are used. The month is turned into its catalog name
     * to match the stored periodicidad. Fails with IllegalArgumentException when the calculation
     * is missing, duplicated or stale.
     */
    @Override
    public JasperPrint renderTaxIshReport(YearMonth periodGroup) {
        // Selects the stored calculation of type "P" for this regime, year and month name. The
        // assertion below depends on this matching exactly one row.
        List<CalculoImpuestosDto> reportes = empresaDataContext.calculoImpuestosDao().find(CollectionUtils.toList(new Filter[]{
                FilterFactory.eq("e.tipo", "P"),
                FilterFactory.eq("e.aplicapara", "Simplificado de Confianza"),
                FilterFactory.eq("e.anio", periodGroup.getYear()),
                FilterFactory.eq("e.periodicidad", CatalogConstants.monthNameByMonth(periodGroup.getMonth()))}));

        // Zero matches and more than one match both fail here with the same "not calculated"
        // message. A duplicate stored calculation is never silently picked.
        Assert.isTrue(reportes.size() == 1, "El cálculo de impuestos no ha sido realizado");
        CalculoImpuestosDto reporte = reportes.get(0);
        // A null ultimoCambio means no change was recorded, so printing is allowed. Otherwise the
        // change must be at or before ultimoCalculo. Equal timestamps pass because the comparison
        // is lte.
        Assert.isTrue(reporte.getUltimoCambio() == null ||
                        DateUtils.lte(reporte.getUltimoCambio(), reporte.getUltimoCalculo()),
                "No se puede imprimir por que han habido cambios, por favor recalcule primero");

        // ishIva takes this setting as stored, while ishIeps and ishIsh below take their settings
        // negated. Each of the three flags gates both its concept in the detail and its row in the
        // ISR summary, so the two sections stay consistent.
        boolean ishIva = empresaDataContext.configuracionDao().getBoolean("__351__");
        boolean ishIeps = !empresaDataContext.configuracionDao().getBoolean("__323__");
        boolean ishIsh = !empresaDataContext.configuracionDao().getBoolean("__324__");
        // The detail totals and CFDI lists are computed live for the period. The ISR summary
        // further down comes from the stored values of the calculation checked above.
        CalculoDirectoDto repIsh = empresaDataContext.calculoImpuestosDao().calcularDirecto(periodGroup, true);

        List<CalculoImpuestosDirectoConcepto> conceptos = new ArrayList<>();
        // Each concept is added only when its total is greater than zero. A zero or negative total
        // drops the concept together with all of its CFDIs. The order of the blocks below is the
        // order of the concepts list.
        if (NumericUtils.gtZero(repIsh.getIngresos())) {
            CalculoImpuestosDirectoConcepto rep;
            // The first four concept totals are rounded to zero decimal places with bgRound. The
            // later concepts carry their totals as computed. The CFDIs attached to a concept are
            // not rounded, so a rounded total can differ from the sum of its CFDIs.
            conceptos.add(rep = new CalculoImpuestosDirectoConcepto("Ingresos Cobrados", NumericUtils.bgRound(repIsh.getIngresos(),0)));
            for (CalculoComprobanteDto comprobante : repIsh.getIngresosList()) {
                rep.getCfdis().add(new CalculoImpuestosDirectoCfdi(comprobante));
            }
        }
        if (NumericUtils.gtZero(repIsh.getEgresos())) {
            CalculoImpuestosDirectoConcepto rep;
            conceptos.add(rep = new CalculoImpuestosDirectoConcepto("Compras y Gastos Facturados", NumericUtils.bgRound(repIsh.getEgresos(), 0)));
            for (CalculoComprobanteDto comprobante : repIsh.getEgresosList()) {
                rep.getCfdis().add(new CalculoImpuestosDirectoCfdi(comprobante));
            }
        }
        if (NumericUtils.gtZero(repIsh.getIngresosDevoluciones())) {
            CalculoImpuestosDirectoConcepto rep;
            conceptos.add(rep = new CalculoImpuestosDirectoConcepto("Devoluciones y Descuentos", NumericUtils.bgRound(repIsh.getIngresosDevoluciones(), 0)));
            for (CalculoComprobanteDto comprobante : repIsh.getIngresosDevolucionesList()) {
                rep.getCfdis().add(new CalculoImpuestosDirectoCfdi(comprobante));
            }
        }
        if (NumericUtils.gtZero(repIsh.getEgresosNoDeducibles())) {
            CalculoImpuestosDirectoConcepto rep;
            conceptos.add(rep = new CalculoImpuestosDirectoConcepto("Comprs y Gastos No Deducibles", NumericUtils.bgRound(repIsh.getEgresosNoDeducibles(), 0)));
            for (CalculoComprobanteDto comprobante : repIsh.getEgresosNoDeduciblesList()) {
                rep.getCfdis().add(new CalculoImpuestosDirectoCfdi(comprobante));
            }
        }
        // One combined IVA concept covers both rates. It appears when either the 8% or the 16%
        // amount is positive, but only when ishIva is set.
        if (ishIva && (NumericUtils.gtZero(repIsh.getIva8Pagado()) || NumericUtils.gtZero(repIsh.getIva16Pagado()))) {
            CalculoImpuestosDirectoConcepto rep;
            // The total is the sum of the 8% and 16% amounts. CFDIs are attached with the 8% list
            // first, then the 16% list.
            conceptos.add(rep = new CalculoImpuestosDirectoConcepto("Egresos por Pago de IVA", CfdiReportUtils.sumAmounts(repIsh.getIva8Pagado(), new BigDecimal[]{repIsh.getIva16Pagado()})));
            for (CalculoComprobanteDto comprobante : repIsh.getIva8PagadoList()) {
                rep.getCfdis().add(new CalculoImpuestosDirectoCfdi(comprobante));
            }
            for (CalculoComprobanteDto comprobante : repIsh.getIva16PagadoList()) {
                rep.getCfdis().add(new CalculoImpuestosDirectoCfdi(comprobante));
            }
        }
        // Shown only when ishIeps is set and the amount is positive. The total is not rounded.
        if (ishIeps && NumericUtils.gtZero(repIsh.getIepsPagado())) {
            CalculoImpuestosDirectoConcepto rep;
            conceptos.add(rep = new CalculoImpuestosDirectoConcepto("Egresos por Pago de IEPS", repIsh.getIepsPagado()));
            for (CalculoComprobanteDto comprobante : repIsh.getIepsPagadoList()) {
                rep.getCfdis().add(new CalculoImpuestosDirectoCfdi(comprobante));
            }
        }
        // Shown only when ishIsh is set and the amount is positive. The total is not rounded.
        if (ishIsh && NumericUtils.gtZero(repIsh.getIshPagado())) {
            CalculoImpuestosDirectoConcepto rep;
            conceptos.add(rep = new CalculoImpuestosDirectoConcepto("Egresos por Pago de ISH", repIsh.getIshPagado()));
            for (CalculoComprobanteDto comprobante : repIsh.getIshPagadoList()) {
                rep.getCfdis().add(new CalculoImpuestosDirectoCfdi(comprobante));
            }
        }
        if (NumericUtils.gtZero(repIsh.getOtrosImpuestosPagado())) {
            CalculoImpuestosDirectoConcepto rep;
            conceptos.add(rep = new CalculoImpuestosDirectoConcepto("Egresos por Pago de Otros Impuestos", repIsh.getOtrosImpuestosPagado()));
            for (CalculoComprobanteDto comprobante : repIsh.getOtrosImpuestosPagadoList()) {
                rep.getCfdis().add(new CalculoImpuestosDirectoCfdi(comprobante));
            }
        }
        if (NumericUtils.gtZero(repIsh.getGastosNomina())) {
            CalculoImpuestosDirectoConcepto rep;
            conceptos.add(rep = new CalculoImpuestosDirectoConcepto("Gastos de Nómina", repIsh.getGastosNomina()));
            for (CalculoComprobanteDto comprobante : repIsh.getGastosNominaList()) {
                rep.getCfdis().add(new CalculoImpuestosDirectoCfdi(comprobante));
            }
        }
        // Labelled "Facturas de Egresos" but filled from the egresos-devoluciones total and its
        // CFDI list.
        if (NumericUtils.gtZero(repIsh.getEgresosDevoluciones())) {
            CalculoImpuestosDirectoConcepto rep;
            conceptos.add(rep = new CalculoImpuestosDirectoConcepto("Facturas de Egresos", repIsh.getEgresosDevoluciones()));
            for (CalculoComprobanteDto comprobante : repIsh.getEgresosDevolucionesList()) {
                rep.getCfdis().add(new CalculoImpuestosDirectoCfdi(comprobante));
            }
        }
        if (NumericUtils.gtZero(repIsh.getInversiones())) {
            CalculoImpuestosDirectoConcepto rep;
            conceptos.add(rep = new CalculoImpuestosDirectoConcepto("Deducción de Inversiones (CoFac)", repIsh.getInversiones()));
            for (CalculoComprobanteDto comprobante : repIsh.getInversionesList()) {
                rep.getCfdis().add(new CalculoImpuestosDirectoCfdi(comprobante));
            }
        }
        if (NumericUtils.gtZero(repIsh.getPtu())) {
            CalculoImpuestosDirectoConcepto rep;
            conceptos.add(rep = new CalculoImpuestosDirectoConcepto("PTU", repIsh.getPtu()));
            for (CalculoComprobanteDto comprobante : repIsh.getPtuList()) {
                rep.getCfdis().add(new CalculoImpuestosDirectoCfdi(comprobante));
            }
        }
        // Concepts labelled "(Informativo del Mes)" are listed with their CFDIs like the others.
        // Each still appears only when its total is positive.
        if (NumericUtils.gtZero(repIsh.getIsrQueRetuve())) {
            CalculoImpuestosDirectoConcepto rep;
            conceptos.add(rep = new CalculoImpuestosDirectoConcepto("(Informativo del Mes) ISR que Retuve", repIsh.getIsrQueRetuve()));
            for (CalculoComprobanteDto comprobante : repIsh.getIsrQueRetuveList()) {
                rep.getCfdis().add(new CalculoImpuestosDirectoCfdi(comprobante));
            }
        }
        if (NumericUtils.gtZero(repIsh.getIsrRetenidoSueldos())) {
            CalculoImpuestosDirectoConcepto rep;
            conceptos.add(rep = new CalculoImpuestosDirectoConcepto("(Informativo del Mes) ISR por Sueldos", repIsh.getIsrRetenidoSueldos()));
            for (CalculoComprobanteDto comprobante : repIsh.getIsrRetenidoSueldosList()) {
                rep.getCfdis().add(new CalculoImpuestosDirectoCfdi(comprobante));
            }
        }
        if (NumericUtils.gtZero(repIsh.getIsrReintegrado())) {
            CalculoImpuestosDirectoConcepto rep;
            conceptos.add(rep = new CalculoImpuestosDirectoConcepto("(Informativo del Mes) Reintegro de ISR", repIsh.getIsrReintegrado()));
            for (CalculoComprobanteDto comprobante : repIsh.getIsrReintegradoList()) {
                rep.getCfdis().add(new CalculoImpuestosDirectoCfdi(comprobante));
            }
        }
        if (NumericUtils.gtZero(repIsh.getIsrCompensado())) {
            CalculoImpuestosDirectoConcepto rep;
            conceptos.add(rep = new CalculoImpuestosDirectoConcepto("ISR Compensado", repIsh.getIsrCompensado()));
            for (CalculoComprobanteDto comprobante : repIsh.getIsrCompensadoList()) {
                rep.getCfdis().add(new CalculoImpuestosDirectoCfdi(comprobante));
            }
        }
        if (NumericUtils.gtZero(repIsh.getSubsidioEmpleo())) {
            CalculoImpuestosDirectoConcepto rep;
            conceptos.add(rep = new CalculoImpuestosDirectoConcepto("(Informativo del Mes) Subsidio al Empleo", repIsh.getSubsidioEmpleo()));
            for (CalculoComprobanteDto comprobante : repIsh.getSubsidioEmpleoList()) {
                rep.getCfdis().add(new CalculoImpuestosDirectoCfdi(comprobante));
            }
        }
        if (NumericUtils.gtZero(repIsh.getImss())) {
            CalculoImpuestosDirectoConcepto rep;
            conceptos.add(rep = new CalculoImpuestosDirectoConcepto("(Informativo del Mes) IMSS", repIsh.getImss()));
            for (CalculoComprobanteDto comprobante : repIsh.getImssList()) {
                rep.getCfdis().add(new CalculoImpuestosDirectoCfdi(comprobante));
            }
        }
        if (NumericUtils.gtZero(repIsh.getInfonavit())) {
            CalculoImpuestosDirectoConcepto rep;
            conceptos.add(rep = new CalculoImpuestosDirectoConcepto("(Informativo del Mes) Infonavit", repIsh.getInfonavit()));
            for (CalculoComprobanteDto comprobante : repIsh.getInfonavitList()) {
                rep.getCfdis().add(new CalculoImpuestosDirectoCfdi(comprobante));
            }
        }
        if (NumericUtils.gtZero(repIsh.getFonacot())) {
            CalculoImpuestosDirectoConcepto rep;
            conceptos.add(rep = new CalculoImpuestosDirectoConcepto("(Informativo del Mes) Fonacot", repIsh.getFonacot()));
            for (CalculoComprobanteDto comprobante : repIsh.getFonacotList()) {
                rep.getCfdis().add(new CalculoImpuestosDirectoCfdi(comprobante));
            }
        }
        if (NumericUtils.gtZero(repIsh.getNominaExento())) {
            CalculoImpuestosDirectoConcepto rep;
            conceptos.add(rep = new CalculoImpuestosDirectoConcepto("(Informativo del Mes) Per. Exentas", repIsh.getNominaExento()));
            for (CalculoComprobanteDto comprobante : repIsh.getNominaExentoList()) {
                rep.getCfdis().add(new CalculoImpuestosDirectoCfdi(comprobante));
            }
        }
        if (NumericUtils.gtZero(repIsh.getNominaExentoAl47())) {
            CalculoImpuestosDirectoConcepto rep;
            conceptos.add(rep = new CalculoImpuestosDirectoConcepto("(Informativo del Mes) Per. Exentas Ded. al 47%", repIsh.getNominaExentoAl47()));
            for (CalculoComprobanteDto comprobante : repIsh.getNominaExentoAl47List()) {
                rep.getCfdis().add(new CalculoImpuestosDirectoCfdi(comprobante));
            }
        }
        if (NumericUtils.gtZero(repIsh.getNominaExentoAl53())) {
            CalculoImpuestosDirectoConcepto rep;
            conceptos.add(rep = new CalculoImpuestosDirectoConcepto("(Informativo del Mes) Per. Exentas Ded. al 53%", repIsh.getNominaExentoAl53()));
            for (CalculoComprobanteDto comprobante : repIsh.getNominaExentoAl53List()) {
                rep.getCfdis().add(new CalculoImpuestosDirectoCfdi(comprobante));
            }
        }

        // The ISR summary. Every row reads a monthly key and the matching cumulative key with the
        // "Acum" suffix from the stored JSON. The sign column ("+", "-", "=", "x") and the last
        // boolean are passed through as given, and the boolean is true on subtotal rows. Rows are
        // added in print order, so moving one changes where it appears.
        List<CalculoImpuestosTituloPar> titulosPares = new ArrayList<>();
        {
            CalculoImpuestosTituloPar titulo;
            // Parsed once from the stored values of the checked calculation. All rows in both
            // titles read from this single object.
            JSONObject json = VentaJsonUtils.parseJsonOrEmpty(reporte.getValores());
            titulosPares.add(titulo = new CalculoImpuestosTituloPar("Cálculo de ISR"));
            titulo.getPares().add(new CalculoImpuestosPar("Ingresos Cobrados", "+", CfdiReportUtils.getJsonBigDecimal(json, "isrIngresosCobrados"), CfdiReportUtils.getJsonBigDecimal(json, "isrIngresosCobradosAcum"), false));
            titulo.getPares().add(new CalculoImpuestosPar("Ingresos A Disminuir", "-", CfdiReportUtils.getJsonBigDecimal(json, "isrIngresosPorDisminuir"), CfdiReportUtils.getJsonBigDecimal(json, "isrIngresosPorDisminuirAcum"), false));
            titulo.getPares().add(new CalculoImpuestosPar("Ingresos Adicionales", "+", CfdiReportUtils.getJsonBigDecimal(json, "isrIngresosAdicionales"), CfdiReportUtils.getJsonBigDecimal(json, "isrIngresosAdicionalesAcum"), false));
            titulo.getPares().add(new CalculoImpuestosPar("Total Ingresos", "=", CfdiReportUtils.getJsonBigDecimal(json, "isrTotalIngresos"), CfdiReportUtils.getJsonBigDecimal(json, "isrTotalIngresosAcum"), true));
            titulo.getPares().add(new CalculoImpuestosPar("Compras y Gastos Facturados", "+", CfdiReportUtils.getJsonBigDecimal(json, "isrEgresos"), CfdiReportUtils.getJsonBigDecimal(json, "isrEgresosAcum"), false));
            titulo.getPares().add(new CalculoImpuestosPar("Devoluciones y Descuentos", "+", CfdiReportUtils.getJsonBigDecimal(json, "isrIngresosDevoluciones"), CfdiReportUtils.getJsonBigDecimal(json, "isrIngresosDevolucionesAcum"), false));
            titulo.getPares().add(new CalculoImpuestosPar("Compras y Gastos No Deducibles", "-", CfdiReportUtils.getJsonBigDecimal(json, "isrEgresosNoDeducibles"), CfdiReportUtils.getJsonBigDecimal(json, "isrEgresosNoDeduciblesAcum"), false));
            titulo.getPares().add(new CalculoImpuestosPar("Compras y Gastos Adicionales", "+", CfdiReportUtils.getJsonBigDecimal(json, "isrEgresosAdicionales"), CfdiReportUtils.getJsonBigDecimal(json, "isrEgresosAdicionalesAcum"), false));
            // Same flag as the IVA concept above, so the summary never shows an IVA row whose
            // detail concept was excluded by configuration.
            if (ishIva) {
                titulo.getPares().add(new CalculoImpuestosPar("IVA Pagado", "+", CfdiReportUtils.getJsonBigDecimal(json, "isrEgresosIvaPagado"), CfdiReportUtils.getJsonBigDecimal(json, "isrEgresosIvaPagadoAcum"), false));
            }
            // Same flag as the IEPS concept above.
            if (ishIeps) {
                titulo.getPares().add(new CalculoImpuestosPar("IEPS Pagado", "+", CfdiReportUtils.getJsonBigDecimal(json, "isrEgresosIepsPagado"), CfdiReportUtils.getJsonBigDecimal(json, "isrEgresosIepsPagadoAcum"), false));
            }
            // Same flag as the ISH concept above.
            if (ishIsh) {
                titulo.getPares().add(new CalculoImpuestosPar("ISH Pagado", "+", CfdiReportUtils.getJsonBigDecimal(json, "isrEgresosIshPagado"), CfdiReportUtils.getJsonBigDecimal(json, "isrEgresosIshPagadoAcum"), false));
            }
            titulo.getPares().add(new CalculoImpuestosPar("Otros Impuestos Pagado", "+", CfdiReportUtils.getJsonBigDecimal(json, "isrEgresosOtrosImpuestosPagado"), CfdiReportUtils.getJsonBigDecimal(json, "isrEgresosOtrosImpuestosPagadoAcum"), false));
            titulo.getPares().add(new CalculoImpuestosPar("Gastos Nómina", "+", CfdiReportUtils.getJsonBigDecimal(json, "isrGastosNomina"), CfdiReportUtils.getJsonBigDecimal(json, "isrGastosNominaAcum"), false));
            titulo.getPares().add(new CalculoImpuestosPar("Compras y Gastos del Mes", "=", CfdiReportUtils.getJsonBigDecimal(json, "isrSubtotalEgresos"), CfdiReportUtils.getJsonBigDecimal(json, "isrSubtotalEgresosAcum"), true));
            titulo.getPares().add(new CalculoImpuestosPar("Facturas de Egresos", "-", CfdiReportUtils.getJsonBigDecimal(json, "isrFacturasEgresos"), CfdiReportUtils.getJsonBigDecimal(json, "isrFacturasEgresosAcum"), false));
            titulo.getPares().add(new CalculoImpuestosPar("Compras y Gastos Deducibles", "=", CfdiReportUtils.getJsonBigDecimal(json, "isrTotalEgresos"), CfdiReportUtils.getJsonBigDecimal(json, "isrTotalEgresosAcum"), true));
            titulo.getPares().add(new CalculoImpuestosPar("Deducción de Inversiones (CoFac)", "+", CfdiReportUtils.getJsonBigDecimal(json, "isrInversiones"), CfdiReportUtils.getJsonBigDecimal(json, "isrInversionesAcum"), false));
            titulo.getPares().add(new CalculoImpuestosPar("Deducción de Inversiones (Manual)", "+", CfdiReportUtils.getJsonBigDecimal(json, "isrInversionesManual"), CfdiReportUtils.getJsonBigDecimal(json, "isrInversionesManualAcum"), false));
            titulo.getPares().add(new CalculoImpuestosPar("Estímulos Deducibles", "+", CfdiReportUtils.getJsonBigDecimal(json, "isrEstimulosPorDisminuir"), CfdiReportUtils.getJsonBigDecimal(json, "isrEstimulosPorDisminuirAcum"), false));
            titulo.getPares().add(new CalculoImpuestosPar("Deducciones Autorizadas", "=", CfdiReportUtils.getJsonBigDecimal(json, "isrTotalDeduccionesAutorizadas"), CfdiReportUtils.getJsonBigDecimal(json, "isrTotalDeduccionesAutorizadasAcum"), true));
            titulo.getPares().add(new CalculoImpuestosPar("PTU", "-", CfdiReportUtils.getJsonBigDecimal(json, "isrPtu"), CfdiReportUtils.getJsonBigDecimal(json, "isrPtuAcum"), false));
            titulo.getPares().add(new CalculoImpuestosPar("Pérdidas de Ej. Anteriores", "-", CfdiReportUtils.getJsonBigDecimal(json, "isrPerdidasFiscales"), CfdiReportUtils.getJsonBigDecimal(json, "isrPerdidasFiscalesAcum"), false));
            titulo.getPares().add(new CalculoImpuestosPar("Utilidad Fiscal", "=", CfdiReportUtils.getJsonBigDecimal(json, "isrUtilidadFiscal"), CfdiReportUtils.getJsonBigDecimal(json, "isrUtilidadFiscalAcum"), true));
            // Rows with a null monthly value show only the cumulative column. The rate and the
            // amounts derived from it are given for the period as a whole.
            titulo.getPares().add(new CalculoImpuestosPar("Tasa Aplicable (%)", "x", null, CfdiReportUtils.getJsonBigDecimal(json, "isrTasaAplicable"), false));
            titulo.getPares().add(new CalculoImpuestosPar("Impuesto Causado", "=", null, CfdiReportUtils.getJsonBigDecimal(json, "isrCausado"), true));
            titulo.getPares().add(new CalculoImpuestosPar("Dividendos o Utilidades Distribuidas", "-", CfdiReportUtils.getJsonBigDecimal(json, "isrDividendos"), CfdiReportUtils.getJsonBigDecimal(json, "isrDividendosAcum"), false));
            titulo.getPares().add(new CalculoImpuestosPar("Pagos Provisionales", "-", CfdiReportUtils.getJsonBigDecimal(json, "isrPagosProvisionales"), CfdiReportUtils.getJsonBigDecimal(json, "isrPagosProvisionalesAcum"), false));
            titulo.getPares().add(new CalculoImpuestosPar("Total de ISR Retenido", "-", CfdiReportUtils.getJsonBigDecimal(json, "isrRetenido"), CfdiReportUtils.getJsonBigDecimal(json, "isrRetenidoAcum"), false));
            titulo.getPares().add(new CalculoImpuestosPar("Impuesto a Cargo", "=", null, CfdiReportUtils.getJsonBigDecimal(json, "isrPorPagar"), true));
            titulo.getPares().add(new CalculoImpuestosPar("Subsidio al Empleo", "-", CfdiReportUtils.getJsonBigDecimal(json, "isrSubsidioEmpleo"), CfdiReportUtils.getJsonBigDecimal(json, "isrSubsidioEmpleoAcum"), false));
            titulo.getPares().add(new CalculoImpuestosPar("Compensaciones", "-", CfdiReportUtils.getJsonBigDecimal(json, "isrCompensaciones"), CfdiReportUtils.getJsonBigDecimal(json, "isrCompensacionesAcum"), false));
            titulo.getPares().add(new CalculoImpuestosPar("Estímulos", "-", CfdiReportUtils.getJsonBigDecimal(json, "isrEstimulos"), CfdiReportUtils.getJsonBigDecimal(json, "isrEstimulosAcum"), false));
            titulo.getPares().add(new CalculoImpuestosPar("ISR por Pagar", "=", null, CfdiReportUtils.getJsonBigDecimal(json, "isrPorPagar"), true));
            // A second title for the informative amounts. It is built with an empty second
            // argument, unlike the first title.
            titulosPares.add(titulo = new CalculoImpuestosTituloPar("Informativos", ""));
            // Every row in this title uses "=". Only "ISR por Sueldos Neto" carries the subtotal
            // flag.
            titulo.getPares().add(new CalculoImpuestosPar("ISR que Retuve", "=", CfdiReportUtils.getJsonBigDecimal(json, "isrQueRetuve"), CfdiReportUtils.getJsonBigDecimal(json, "isrQueRetuveAcum"), false));
            titulo.getPares().add(new CalculoImpuestosPar("Ret ISR por Sueldos", "=", CfdiReportUtils.getJsonBigDecimal(json, "isrSueldos"), CfdiReportUtils.getJsonBigDecimal(json, "isrSueldosAcum"), false));
            titulo.getPares().add(new CalculoImpuestosPar("Reintegro de ISR", "=", CfdiReportUtils.getJsonBigDecimal(json, "isrReintegrado"), CfdiReportUtils.getJsonBigDecimal(json, "isrReintegradoAcum"), false));
            titulo.getPares().add(new CalculoImpuestosPar("Compensanción de ISR", "=", CfdiReportUtils.getJsonBigDecimal(json, "isrCompensado"), CfdiReportUtils.getJsonBigDecimal(json, "isrCompensadoAcum"), false));
            titulo.getPares().add(new CalculoImpuestosPar("ISR por Sueldos Neto", "=", CfdiReportUtils.getJsonBigDecimal(json, "isrSueldosNeto"), CfdiReportUtils.getJsonBigDecimal(json, "isrSueldosNetoAcum"), true));
            titulo.getPares().add(new CalculoImpuestosPar("Subsidio al Empleo", "=", CfdiReportUtils.getJsonBigDecimal(json, "subsidioEmpleo"), CfdiReportUtils.getJsonBigDecimal(json, "subsidioEmpleoAcum"), false));
            titulo.getPares().add(new CalculoImpuestosPar("IMSS", "=", CfdiReportUtils.getJsonBigDecimal(json, "imss"), CfdiReportUtils.getJsonBigDecimal(json, "imssAcum"), false));
            titulo.getPares().add(new CalculoImpuestosPar("Infonavit", "=", CfdiReportUtils.getJsonBigDecimal(json, "infonavit"), CfdiReportUtils.getJsonBigDecimal(json, "infonavitAcum"), false));
            titulo.getPares().add(new CalculoImpuestosPar("Fonacot", "=", CfdiReportUtils.getJsonBigDecimal(json, "fonacot"), CfdiReportUtils.getJsonBigDecimal(json, "fonacotAcum"), false));
            titulo.getPares().add(new CalculoImpuestosPar("Per. Exentas", "=", CfdiReportUtils.getJsonBigDecimal(json, "perExentasTrabajador"), CfdiReportUtils.getJsonBigDecimal(json, "perExentasTrabajadorAcum"), false));
            titulo.getPares().add(new CalculoImpuestosPar("Per. Exentas Ded. al 47%", "=", CfdiReportUtils.getJsonBigDecimal(json, "perExentasTrabajadorDedAl47"), CfdiReportUtils.getJsonBigDecimal(json, "perExentasTrabajadorDedAl47Acum"), false));
            titulo.getPares().add(new CalculoImpuestosPar("Per. Exentas Ded. al 53%", "=", CfdiReportUtils.getJsonBigDecimal(json, "perExentasTrabajadorDedAl53"), CfdiReportUtils.getJsonBigDecimal(json, "perExentasTrabajadorDedAl53Acum"), false));
        }

        // Both lists are passed in the order they were built, with the regime name as the report
        // title. An empty concepts list is still passed when no total was positive.
        return this.buildReport("Simplificado de Confianza", periodGroup, null, conceptos, titulosPares, true);
    }

}
