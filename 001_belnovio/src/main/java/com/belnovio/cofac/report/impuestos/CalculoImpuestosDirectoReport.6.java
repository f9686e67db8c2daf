package com.belnovio.cofac.report.impuestos;

import com.belnovio.cofac.util2.CatalogConstants;
import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.cofac.util2.VentaJsonUtils;
import com.belnovio.cofac.dao.ReportFillerBase;
import com.belnovio.cofac.tax.TaxReportGenerator;
import com.belnovio.cofac.dto.empresa.impuestos.CalculoImpuestosDto;
import com.belnovio.cofac.dto.empresa.impuestos.support.CalculoComprobanteDto;
import com.belnovio.cofac.dto.empresa.impuestos.support.CalculoDirectoDto;
import com.belnovio.cofac.jasper.CalculoImpuestosDirectoCfdi;
import com.belnovio.cofac.jasper.CalculoImpuestosDirectoConcepto;
import com.belnovio.cofac.jasper.CalculoImpuestosPar;
import com.belnovio.cofac.jasper.CalculoImpuestosTituloPar;
import com.belnovio.cofac.spring.main.EmpresaDataContext;
import com.belnovio.cofac.spring.main.GlobalDataContext;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.DateUtils;
import com.belnovio.common.util.NumericUtils;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.List;

import net.sf.jasperreports.engine.JasperPrint;

import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.Assert;

// Builds the direct tax calculation reports for "Personas Morales".
public class CalculoImpuestosDirectoReport extends ReportFillerBase implements TaxReportGenerator {
    @Autowired
    private GlobalDataContext globalDataContext;
    @Autowired
    private EmpresaDataContext empresaDataContext;

    /**
     * Renders the coefficient-based ISR calculation for Personas Morales for one month. Detail
     * rows come from a fresh calculoDirectoCoeficiente run, while the summary pairs come from the
     * stored calculation's valores.
     */
    @Override
    public JasperPrint renderTaxIvaReport(YearMonth period) {
        // Looks up the stored calculation by type "P", the regime label, the year and the month
        // name. The filter values must match how the calculation was saved, or nothing is found.
        List<CalculoImpuestosDto> maybeCalculo = empresaDataContext.calculoImpuestosDao().findAll(CollectionUtils.toList(
                FilterFactory.eq("e.tipo", "P"),
                FilterFactory.eq("e.aplicapara", "Personas Morales"),
                FilterFactory.eq("e.anio", period.getYear()),
                FilterFactory.eq("e.periodicidad", CatalogConstants.monthNameByMonth(period.getMonth()))));
        // Exactly one row is required. Both zero rows and several rows fail with the same message,
        // because Assert.isTrue throws IllegalArgumentException.
        Assert.isTrue(maybeCalculo.size() == 1, "El cálculo de impuestos no ha sido realizado");
        CalculoImpuestosDto calculo = maybeCalculo.get(0);
        // Printing is refused when a change was recorded after the last calculation. A null
        // ultimoCambio means there have been no changes, so the stored values are used as they
        // are.
        Assert.isTrue(calculo.getUltimoCambio() == null || DateUtils.lte(calculo.getUltimoCambio(), calculo.getUltimoCalculo()),
                "No se puede imprimir por que han habido cambios, por favor recalcule primero");
        // The true flag is passed on to the DAO unchanged. The per-concept totals and CFDI lists
        // below come from this result, not from the stored JSON.
        CalculoDirectoDto directo = empresaDataContext.calculoImpuestosDao().calculoDirectoCoeficiente(period, true);

        List<CalculoImpuestosDirectoConcepto> conceptList = new ArrayList<>();
        // This variable is reassigned in each block before its CFDIs are added, so each CFDI lands
        // in the concept created just above it.
        CalculoImpuestosDirectoConcepto concept = null;

        // A concept is shown only when its total passes gtZero. When it does not, its CFDI list is
        // skipped entirely. The order of these blocks is the order of the concepts in the report.
        if (NumericUtils.gtZero(directo.getPublico())) {
            conceptList.add(concept = new CalculoImpuestosDirectoConcepto("Ingresos por Público", directo.getPublico()));
            for (CalculoComprobanteDto dto: directo.getPublicoList()) {
                concept.getCfdis().add(new CalculoImpuestosDirectoCfdi(dto));
            }
        }
        if (NumericUtils.gtZero(directo.getIngresos())) {
            conceptList.add(concept = new CalculoImpuestosDirectoConcepto("Ingresos por Clientes", directo.getIngresos()));
            for (CalculoComprobanteDto dto: directo.getIngresosList()) {
                concept.getCfdis().add(new CalculoImpuestosDirectoCfdi(dto));
            }
        }
        if (NumericUtils.gtZero(directo.getIsrQueRetuve())) {
            conceptList.add(concept = new CalculoImpuestosDirectoConcepto("ISR que Retuve", directo.getIsrQueRetuve()));
            for (CalculoComprobanteDto dto: directo.getIsrQueRetuveList()) {
                concept.getCfdis().add(new CalculoImpuestosDirectoCfdi(dto));
            }
        }
        if (NumericUtils.gtZero(directo.getIsrRetenidoSueldos())) {
            conceptList.add(concept = new CalculoImpuestosDirectoConcepto("Ret de ISR por Sueldos", directo.getIsrRetenidoSueldos()));
            for (CalculoComprobanteDto dto: directo.getIsrRetenidoSueldosList()) {
                concept.getCfdis().add(new CalculoImpuestosDirectoCfdi(dto));
            }
        }
        if (NumericUtils.gtZero(directo.getIsrReintegrado())) {
            conceptList.add(concept = new CalculoImpuestosDirectoConcepto("Reintegro de ISR", directo.getIsrReintegrado()));
            for (CalculoComprobanteDto dto: directo.getIsrReintegradoList()) {
                concept.getCfdis().add(new CalculoImpuestosDirectoCfdi(dto));
            }
        }
        if (NumericUtils.gtZero(directo.getIsrCompensado())) {
            conceptList.add(concept = new CalculoImpuestosDirectoConcepto("ISR Compensado", directo.getIsrCompensado()));
            for (CalculoComprobanteDto dto: directo.getIsrCompensadoList()) {
                concept.getCfdis().add(new CalculoImpuestosDirectoCfdi(dto));
            }
        }
        if (NumericUtils.gtZero(directo.getSubsidioEmpleo())) {
            conceptList.add(concept = new CalculoImpuestosDirectoConcepto("Subsidio al Empleo", directo.getSubsidioEmpleo()));
            for (CalculoComprobanteDto dto: directo.getSubsidioEmpleoList()) {
                concept.getCfdis().add(new CalculoImpuestosDirectoCfdi(dto));
            }
        }
        if (NumericUtils.gtZero(directo.getImss())) {
            conceptList.add(concept = new CalculoImpuestosDirectoConcepto("Retención de IMSS", directo.getImss()));
            for (CalculoComprobanteDto dto: directo.getImssList()) {
                concept.getCfdis().add(new CalculoImpuestosDirectoCfdi(dto));
            }
        }
        if (NumericUtils.gtZero(directo.getInfonavit())) {
            conceptList.add(concept = new CalculoImpuestosDirectoConcepto("Retención de Infonavit", directo.getInfonavit()));
            for (CalculoComprobanteDto dto: directo.getInfonavitList()) {
                concept.getCfdis().add(new CalculoImpuestosDirectoCfdi(dto));
            }
        }
        if (NumericUtils.gtZero(directo.getFonacot())) {
            conceptList.add(concept = new CalculoImpuestosDirectoConcepto("Retención de Fonacot", directo.getFonacot()));
            for (CalculoComprobanteDto dto: directo.getFonacotList()) {
                concept.getCfdis().add(new CalculoImpuestosDirectoCfdi(dto));
            }
        }
        if (NumericUtils.gtZero(directo.getNominaExento())) {
            conceptList.add(concept = new CalculoImpuestosDirectoConcepto("Percepciones Exentas", directo.getNominaExento()));
            for (CalculoComprobanteDto dto: directo.getNominaExentoList()) {
                concept.getCfdis().add(new CalculoImpuestosDirectoCfdi(dto));
            }
        }
        if (NumericUtils.gtZero(directo.getNominaExentoAl47())) {
            conceptList.add(concept = new CalculoImpuestosDirectoConcepto("Percepciones Exentas Deducibles al 47%", directo.getNominaExentoAl47()));
            for (CalculoComprobanteDto dto: directo.getNominaExentoAl47List()) {
                concept.getCfdis().add(new CalculoImpuestosDirectoCfdi(dto));
            }
        }
        if (NumericUtils.gtZero(directo.getNominaExentoAl53())) {
            conceptList.add(concept = new CalculoImpuestosDirectoConcepto("Percepciones Exentas Deducibles al 53%", directo.getNominaExentoAl53()));
            for (CalculoComprobanteDto dto: directo.getNominaExentoAl53List()) {
                concept.getCfdis().add(new CalculoImpuestosDirectoCfdi(dto));
            }
        }

        // Every summary value below is read by key from the stored calculation. Renaming a key
        // where valores is written requires the same rename here.
        JSONObject json = VentaJsonUtils.parseJsonOrEmpty(calculo.getValores());

        List<CalculoImpuestosTituloPar> parList = new ArrayList<>();
        CalculoImpuestosTituloPar impuesto;

        // Calculo de Impuestos

        parList.add(impuesto = new CalculoImpuestosTituloPar("Cálculo de ISR"));
        // The arguments are the label, the operator shown beside it, the period amount, the
        // accumulated amount, and a flag that is true on the "=" result lines.
        impuesto.getPares().add(new CalculoImpuestosPar("Ingresos por Público", "+", CfdiReportUtils.getJsonBigDecimal(json, "isrIngresosPublico"),CfdiReportUtils.getJsonBigDecimal(json, "isrIngresosPublicoAcum"), false));
        impuesto.getPares().add(new CalculoImpuestosPar("Ingresos por Clientes", "+", CfdiReportUtils.getJsonBigDecimal(json, "isrIngresosClientes"), CfdiReportUtils.getJsonBigDecimal(json, "isrIngresosClientesAcum"), false));
        impuesto.getPares().add(new CalculoImpuestosPar("Ganancia Cambiaria", "+", CfdiReportUtils.getJsonBigDecimal(json, "isrGananciaCambiaria"), CfdiReportUtils.getJsonBigDecimal(json, "isrGananciaCambiariaAcum"), false));
        impuesto.getPares().add(new CalculoImpuestosPar("Rendimientos", "+", CfdiReportUtils.getJsonBigDecimal(json, "isrRendimientos"), CfdiReportUtils.getJsonBigDecimal(json, "isrRendimientosAcum"), false));
        impuesto.getPares().add(new CalculoImpuestosPar("Otros Ingresos", "+", CfdiReportUtils.getJsonBigDecimal(json, "isrOtrosIngresos"), CfdiReportUtils.getJsonBigDecimal(json, "isrOtrosIngresosAcum"), false));
        impuesto.getPares().add(new CalculoImpuestosPar("Total Ingresos", "=", CfdiReportUtils.getJsonBigDecimal(json, "isrTotalIngresos"), CfdiReportUtils.getJsonBigDecimal(json, "isrTotalIngresosAcum"), true));
        // Lines with a null period amount show only the accumulated column, since they derive from
        // year-to-date figures. For example, accumulated income of 1,000,000 times a coefficient
        // of 0.2 gives a fiscal profit of 200,000.
        impuesto.getPares().add(new CalculoImpuestosPar("Coeficiente de Utilidad", "x", null, CfdiReportUtils.getJsonBigDecimal(json, "isrCoeficiente"), false));
        impuesto.getPares().add(new CalculoImpuestosPar("Utilidad Fiscal", "=", null, CfdiReportUtils.getJsonBigDecimal(json, "isrUtilidadFiscal"), true));
        impuesto.getPares().add(new CalculoImpuestosPar("Inventario Acumulable", "+", CfdiReportUtils.getJsonBigDecimal(json, "isrInventarioAcumulable"), CfdiReportUtils.getJsonBigDecimal(json, "isrInventarioAcumulableAcum"), false));
        impuesto.getPares().add(new CalculoImpuestosPar("Pérdidas Fiscales", "-", CfdiReportUtils.getJsonBigDecimal(json, "isrPerdidasFiscales"), CfdiReportUtils.getJsonBigDecimal(json, "isrPerdidasFiscalesAcum"), false));
        // The label says PTU payment, but the key is isrEstimuloFiscalPorPtu. Keep both in step if
        // either is renamed.
        impuesto.getPares().add(new CalculoImpuestosPar("Pago de PTU", "-", CfdiReportUtils.getJsonBigDecimal(json, "isrEstimuloFiscalPorPtu"), CfdiReportUtils.getJsonBigDecimal(json, "isrEstimuloFiscalPorPtuAcum"), false));
        impuesto.getPares().add(new CalculoImpuestosPar("Base Gravable", "=", null, CfdiReportUtils.getJsonBigDecimal(json, "isrBaseGravable"), true));
        // For example, a taxable base of 200,000 times a rate of 0.30 gives 60,000 of ISR
        // determined.
        impuesto.getPares().add(new CalculoImpuestosPar("Tasa de Impuesto", "x", null, CfdiReportUtils.getJsonBigDecimal(json, "isrTasaImpuesto"), false));
        impuesto.getPares().add(new CalculoImpuestosPar("ISR Determinado", "=", null, CfdiReportUtils.getJsonBigDecimal(json, "isrDeterminado"), true));
        impuesto.getPares().add(new CalculoImpuestosPar("Pagos Provisionales", "-", CfdiReportUtils.getJsonBigDecimal(json, "isrPagosProvisionales"), CfdiReportUtils.getJsonBigDecimal(json, "isrPagosProvisionalesAcum"), false));
        impuesto.getPares().add(new CalculoImpuestosPar("Subsidio al Empleo", "-", CfdiReportUtils.getJsonBigDecimal(json, "isrSubsidioEmpleo"), CfdiReportUtils.getJsonBigDecimal(json, "isrSubsidioEmpleoAcum"), false));
        impuesto.getPares().add(new CalculoImpuestosPar("Otros Acreditamientos", "-", CfdiReportUtils.getJsonBigDecimal(json, "isrOtrosAcreditamientos"), CfdiReportUtils.getJsonBigDecimal(json, "isrOtrosAcreditamientosAcum"), false));
        // This line reads isrCompensacionIsr, which is a different key from isrCompensado used by
        // the withholding line further down.
        impuesto.getPares().add(new CalculoImpuestosPar("ISR Compensado", "-", CfdiReportUtils.getJsonBigDecimal(json, "isrCompensacionIsr"), CfdiReportUtils.getJsonBigDecimal(json, "isrCompensacionIsrAcum"), false));
        impuesto.getPares().add(new CalculoImpuestosPar("IVA Compensado", "-", CfdiReportUtils.getJsonBigDecimal(json, "isrCompensacionIva"), CfdiReportUtils.getJsonBigDecimal(json, "isrCompensacionIvaAcum"), false));
        impuesto.getPares().add(new CalculoImpuestosPar("Otras Compensaciones", "-", CfdiReportUtils.getJsonBigDecimal(json, "isrOtrasCompensaciones"), CfdiReportUtils.getJsonBigDecimal(json, "isrOtrasCompensacionesAcum"), false));
        impuesto.getPares().add(new CalculoImpuestosPar("ISR por Pagar", "=", null, CfdiReportUtils.getJsonBigDecimal(json, "isrPorPagar"), true));
        // The lines from here on are withholding and payroll figures listed after ISR por Pagar.
        // Their labels mirror the concept labels above, so the summary and the CFDI detail can be
        // matched.
        impuesto.getPares().add(new CalculoImpuestosPar("ISR que Retuve", "=", CfdiReportUtils.getJsonBigDecimal(json, "isrQueRetuve"), CfdiReportUtils.getJsonBigDecimal(json, "isrQueRetuveAcum"), false));
        impuesto.getPares().add(new CalculoImpuestosPar("Ret de ISR por Sueldos", "=", CfdiReportUtils.getJsonBigDecimal(json, "isrSueldos"), CfdiReportUtils.getJsonBigDecimal(json, "isrSueldosAcum"), false));
        impuesto.getPares().add(new CalculoImpuestosPar("Reintegro de ISR", "=", CfdiReportUtils.getJsonBigDecimal(json, "isrReintegrado"), CfdiReportUtils.getJsonBigDecimal(json, "isrReintegradoAcum"), false));
        impuesto.getPares().add(new CalculoImpuestosPar("Compensanción de ISR", "=", CfdiReportUtils.getJsonBigDecimal(json, "isrCompensado"), CfdiReportUtils.getJsonBigDecimal(json, "isrCompensadoAcum"), false));
        impuesto.getPares().add(new CalculoImpuestosPar("ISR por Sueldos Neto", "=", CfdiReportUtils.getJsonBigDecimal(json, "isrSueldosNeto"), CfdiReportUtils.getJsonBigDecimal(json, "isrSueldosNetoAcum"), true));
        // This is the second "Subsidio al Empleo" line. It reads subsidioEmpleo, while the earlier
        // credit line reads isrSubsidioEmpleo.
        impuesto.getPares().add(new CalculoImpuestosPar("Subsidio al Empleo", "=", CfdiReportUtils.getJsonBigDecimal(json, "subsidioEmpleo"), CfdiReportUtils.getJsonBigDecimal(json, "subsidioEmpleoAcum"), false));
        impuesto.getPares().add(new CalculoImpuestosPar("Retención de IMSS", "=", CfdiReportUtils.getJsonBigDecimal(json, "imss"), CfdiReportUtils.getJsonBigDecimal(json, "imssAcum"), false));
        impuesto.getPares().add(new CalculoImpuestosPar("Retención de Infonavit", "=", CfdiReportUtils.getJsonBigDecimal(json, "infonavit"), CfdiReportUtils.getJsonBigDecimal(json, "infonavitAcum"), false));
        impuesto.getPares().add(new CalculoImpuestosPar("Retención de Fonacot", "=", CfdiReportUtils.getJsonBigDecimal(json, "fonacot"), CfdiReportUtils.getJsonBigDecimal(json, "fonacotAcum"), false));
        impuesto.getPares().add(new CalculoImpuestosPar("Percepciones Exentas", "=", CfdiReportUtils.getJsonBigDecimal(json, "perExentasTrabajador"), CfdiReportUtils.getJsonBigDecimal(json, "perExentasTrabajadorAcum"), false));
        impuesto.getPares().add(new CalculoImpuestosPar("Percepciones Exentas Deducibles al 47%", "=", CfdiReportUtils.getJsonBigDecimal(json, "perExentasTrabajadorDedAl47"), CfdiReportUtils.getJsonBigDecimal(json, "perExentasTrabajadorDedAl47Acum"), false));
        impuesto.getPares().add(new CalculoImpuestosPar("Percepciones Exentas Deducibles al 53%", "=", CfdiReportUtils.getJsonBigDecimal(json, "perExentasTrabajadorDedAl53"), CfdiReportUtils.getJsonBigDecimal(json, "perExentasTrabajadorDedAl53Acum"), false));

        // conceptList supplies the CFDI detail and parList supplies the calculation summary under
        // the given title.
        return buildReport("Personas Morales (Coeficiente)", period, null, conceptList, parList, true);
    }

    @Override
    public JasperPrint renderTaxIepsReport(YearMonth period) {
        // This path uses calculoDirecto rather than the coefficient variant. It performs no
        // stored-calculation lookup or change check before rendering.
        CalculoDirectoDto dto = empresaDataContext.calculoImpuestosDao().calculoDirecto(period, true);
        return buildDirectoReport(period, dto, "Personas Morales", "__351__");
    }
}
