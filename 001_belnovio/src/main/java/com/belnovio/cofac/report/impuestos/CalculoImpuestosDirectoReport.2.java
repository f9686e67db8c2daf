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
import com.belnovio.cofac.tax.TaxReportGenerator;
import com.belnovio.cofac.dao.ReportFillerBase;
import com.belnovio.cofac.spring.main.EmpresaDataContext;
import com.belnovio.cofac.spring.main.GlobalDataContext;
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
 * Reporte para el cálculo de impuestos directo.
 */
public class CalculoImpuestosDirectoReport extends ReportFillerBase implements TaxReportGenerator {
    @Autowired
    private GlobalDataContext globalDataContext;
    @Autowired
    private EmpresaDataContext empresaDataContext;

    /**
     * Obtiene el reporte directo de impuestos para imprimirlo.
     *
     * @param mes mes del reporte
     * @param calculoDirectoDto datos relacionados a movimientos directos.
     * @param aplicaPara qué tipo de empresa se necesita.
     * @param configCampoPrincipal clave de configuración que indica si se
     * incluye el IVA pagado.
     * @return el reporte generado.
     */
    private JasperPrint buildDirectoReport(YearMonth mes, CalculoDirectoDto calculoDirectoDto, String aplicaPara, String configCampoPrincipal) {
        Assert.notNull(mes, "El mes es inválido");
        // ---------------------------------------------- //
        // OBTENER EL CALCULO DEL IMPUESTO BASE DEL MES //
        // ------------------------------------------------ //
        List<CalculoImpuestosDto> calculosImpuestos = this.empresaDataContext.calculoImpuestosDao().findByFilters(CollectionUtils.toList(FilterFactory.eq("e.tipo", "P"), FilterFactory.eq("e.aplicapara", aplicaPara), FilterFactory.eq("e.anio", mes.getYear()), FilterFactory.eq("e.periodicidad", CatalogConstants.monthNameByMonth(mes.getMonth()))));
        // Exactly one stored calculation of type "P" must exist for this company type, year and
        // month name. Zero matches and several matches both fail with the same message, so a
        // duplicate row reads as "not calculated".
        Assert.isTrue(calculosImpuestos.size() == 1, "El cálculo de impuestos no ha sido realizado");
        CalculoImpuestosDto calculoImpuestosDto = calculosImpuestos.get(0);
        // Printing is refused while the stored calculation is stale. A null last-change date
        // passes, and so does a change at the same moment as the last calculation, because the
        // test is "less than or equal". Any later change forces a recalculation first.
        Assert.isTrue(calculoImpuestosDto.getUltimoCambio() == null || DateUtils.lte(calculoImpuestosDto.getUltimoCambio(), calculoImpuestosDto.getUltimoCalculo()), "No se puede imprimir por que han habido cambios, por favor recalcule primero");
        // ------------ //
        // VALORES GLOBALES //
        // ------------ //
        // --- indica si se incluirá en el reporte del impuesto al IVA pagado --- //
        boolean incluyeIvaPagado = this.empresaDataContext.configuracionDao().isEnabled(configCampoPrincipal);
        // --- inicializar flags --- //
        boolean excluirIepsPagado = this.empresaDataContext.configuracionDao().isEnabled("__323__");
        boolean excluirIshPagado = this.empresaDataContext.configuracionDao().isEnabled("__324__");
        // ----------------- //
        // DATOS PARA EL REPORTE //
        // --------------------- //
        List<CalculoImpuestosDirectoConcepto> conceptos = new ArrayList<>();
        // One variable is reused for every block. Each block assigns a new concept before adding
        // CFDIs, so the CFDIs always land in the concept just created.
        CalculoImpuestosDirectoConcepto concepto = null;
        // --- si hay ingresos --- //
        if (NumericUtils.gtZero(calculoDirectoDto.getIngresos())) {
            concepto = new CalculoImpuestosDirectoConcepto(
                "Ingresos de Clientes", calculoDirectoDto.getIngresos());
            conceptos.add(concepto);
            // --- agregar cada uno de los cfdi --- //
            for (CalculoComprobanteDto calculoComprobanteDto : calculoDirectoDto.getIngresosList()) {
                concepto.getCfdis().add(new CalculoImpuestosDirectoCfdi(calculoComprobanteDto));
            }
        }
        // --- si hay ingreso al público --- //
        if (NumericUtils.gtZero(calculoDirectoDto.getPublico())) {
            concepto = new CalculoImpuestosDirectoConcepto(
                "Ingresos por Público", calculoDirectoDto.getPublico());
            conceptos.add(concepto);
            // --- agregar cada uno de los cfdi --- //
            for (CalculoComprobanteDto calculoComprobanteDto : calculoDirectoDto.getPublicoList()) {
                concepto.getCfdis().add(new CalculoImpuestosDirectoCfdi(calculoComprobanteDto));
            }
        }
        // --- si hay egresos directos --- //
        if (NumericUtils.gtZero(calculoDirectoDto.getEgresos())) {
            concepto = new CalculoImpuestosDirectoConcepto("Egresos Realizados",
                calculoDirectoDto.getEgresos());
            conceptos.add(concepto);
            // --- agregar cada uno de los cfdi --- //
            for (CalculoComprobanteDto calculoComprobanteDto : calculoDirectoDto.getEgresosList()) {
                concepto.getCfdis().add(new CalculoImpuestosDirectoCfdi(calculoComprobanteDto));
            }
        }
        // --- si hay egresos por pago por iva --- //
        // Solo si se configura que se incluye el pago de iva
        if (incluyeIvaPagado && (NumericUtils.gtZero(calculoDirectoDto.getIva8Pagado()) || NumericUtils.gtZero(calculoDirectoDto.getIva16Pagado()))) {
            // IVA paid at 8% and at 16% is merged into one concept. For example, 80 at 8% plus 160
            // at 16% shows as a single total of 240.
            BigDecimal trasladosIva = NumericUtils.bgAdd(calculoDirectoDto.getIva8Pagado(), calculoDirectoDto.getIva16Pagado());
            concepto = new CalculoImpuestosDirectoConcepto(
                "Egresos por Pago de IVA", trasladosIva);
            conceptos.add(concepto);
            // --- agrega cada una de los cfdi del iva --- //
            for (CalculoComprobanteDto calculoComprobanteDto : calculoDirectoDto.getIva8PagadoList()) {
                concepto.getCfdis().add(new CalculoImpuestosDirectoCfdi(calculoComprobanteDto));
            }
            // The 16% CFDIs are listed after the 8% ones, so the detail keeps that order under the
            // merged total.
            for (CalculoComprobanteDto calculoComprobanteDto : calculoDirectoDto.getIva16PagadoList()) {
                concepto.getCfdis().add(new CalculoImpuestosDirectoCfdi(calculoComprobanteDto));
            }
        }

        // ---- IEPS ---- //
        if (!excluirIepsPagado) {
            // --- si hay egresos por pago de ieps --- //
            if (NumericUtils.gtZero(calculoDirectoDto.getIepsPagado())) {
                concepto = new CalculoImpuestosDirectoConcepto("Egresos por Pago de IEPS",
                    calculoDirectoDto.getIepsPagado());
                conceptos.add(concepto);
                // --- agrega cada una de los cfdi del ieps --- //
                for (CalculoComprobanteDto calculoComprobanteDto : calculoDirectoDto.getIepsPagadoList()) {
                    concepto.getCfdis().add(new CalculoImpuestosDirectoCfdi(calculoComprobanteDto));
                }
            }
        }
        // --- ISH --- //
        if (!excluirIshPagado) {
            // --- si hay egresos por pago de ish --- //
            if (NumericUtils.gtZero(calculoDirectoDto.getIshPagado())) {
                concepto = new CalculoImpuestosDirectoConcepto("Egresos por Pago de ISH",
                    calculoDirectoDto.getIshPagado());
                conceptos.add(concepto);
                // --- agrega cada una de los cfdi del ish --- //
                for (CalculoComprobanteDto calculoComprobanteDto : calculoDirectoDto.getIshPagadoList()) {
                    concepto.getCfdis().add(new CalculoImpuestosDirectoCfdi(calculoComprobanteDto));
                }
            }
        }
        // --- si hay egresos por otros impuestos --- //
        if (NumericUtils.gtZero(calculoDirectoDto.getOtrosImpuestosPagado())) {
            concepto = new CalculoImpuestosDirectoConcepto("Egresos por Pago de Otros Impuestos",
                calculoDirectoDto.getOtrosImpuestosPagado());
            conceptos.add(concepto);
            // --- agrega cada una de los cfdi de otros impuestos --- //
            for (CalculoComprobanteDto calculoComprobanteDto : calculoDirectoDto.getOtrosImpuestosPagadoList()) {
                concepto.getCfdis().add(new CalculoImpuestosDirectoCfdi(calculoComprobanteDto));
            }
        }
        // --- si hay gastos --- //
        if (NumericUtils.gtZero(calculoDirectoDto.getGastosNomina())) {
            concepto = new CalculoImpuestosDirectoConcepto("Gastos de Nómina",
                calculoDirectoDto.getGastosNomina());
            conceptos.add(concepto);
            // --- agregar cada uno de los cfdi --- //
            for (CalculoComprobanteDto calculoComprobanteDto : calculoDirectoDto.getGastosNominaList()) {
                concepto.getCfdis().add(new CalculoImpuestosDirectoCfdi(calculoComprobanteDto));
            }
        }
        // --- si hay inversiones --- //
        if (NumericUtils.gtZero(calculoDirectoDto.getInversiones())) {
            // This label matches the ISR row for deducted investments, which keeps it apart from
            // the manually captured investments that appear only in the table.
            concepto = new CalculoImpuestosDirectoConcepto("Ded Inversiones (CoFac)",
                calculoDirectoDto.getInversiones());
            conceptos.add(concepto);
            // --- agregar cada uno de los cfdi --- //
            for (CalculoComprobanteDto calculoComprobanteDto : calculoDirectoDto.getInversionesList()) {
                concepto.getCfdis().add(new CalculoImpuestosDirectoCfdi(calculoComprobanteDto));
            }
        }
        // --- si hay PTU --- //
        if (NumericUtils.gtZero(calculoDirectoDto.getPtu())) {
            concepto = new CalculoImpuestosDirectoConcepto("PTU", calculoDirectoDto.getPtu());
            conceptos.add(concepto);
            // --- agregar cada uno de los cfdi --- //
            for (CalculoComprobanteDto calculoComprobanteDto : calculoDirectoDto.getPtuList()) {
                concepto.getCfdis().add(new CalculoImpuestosDirectoCfdi(calculoComprobanteDto));
            }
        }
        // --- si hay ISR que me retuvieron --- //
        if (NumericUtils.gtZero(calculoDirectoDto.getIsrQueMeRetuvieron())) {
            concepto = new CalculoImpuestosDirectoConcepto("ISR que me Retuvieron",
                calculoDirectoDto.getIsrQueMeRetuvieron());
            conceptos.add(concepto);
            // --- agregar cada uno de los cfdi --- //
            for (CalculoComprobanteDto calculoComprobanteDto : calculoDirectoDto.getIsrQueMeRetuvieronList()) {
                concepto.getCfdis().add(new CalculoImpuestosDirectoCfdi(calculoComprobanteDto));
            }
        }
        // --- si hay ISR de sueldos y salarios --- //
        if (NumericUtils.gtZero(calculoDirectoDto.getIsrRetenidoSueldos())) {
            concepto = new CalculoImpuestosDirectoConcepto("ISR por Sueldos",
                calculoDirectoDto.getIsrRetenidoSueldos());
            conceptos.add(concepto);
            // --- agregar cada uno de los cfdi --- //
            for (CalculoComprobanteDto calculoComprobanteDto : calculoDirectoDto.getIsrRetenidoSueldosList()) {
                concepto.getCfdis().add(new CalculoImpuestosDirectoCfdi(calculoComprobanteDto));
            }
        }
        // --- si hay ISR de sueldos y salarios reintegrado --- //
        if (NumericUtils.gtZero(calculoDirectoDto.getIsrReintegrado())) {
            concepto = new CalculoImpuestosDirectoConcepto("Reintegro de ISR",
                calculoDirectoDto.getIsrReintegrado());
            conceptos.add(concepto);
            // --- agregar cada uno de los cfdi --- //
            for (CalculoComprobanteDto calculoComprobanteDto : calculoDirectoDto.getIsrReintegradoList()) {
                concepto.getCfdis().add(new CalculoImpuestosDirectoCfdi(calculoComprobanteDto));
            }
        }
        // --- si hay ISR de sueldos y salarios compensado --- //
        if (NumericUtils.gtZero(calculoDirectoDto.getIsrCompensado())) {
            concepto = new CalculoImpuestosDirectoConcepto("ISR Compensado",
                calculoDirectoDto.getIsrCompensado());
            conceptos.add(concepto);
            // --- agregar cada uno de los cfdi --- //
            for (CalculoComprobanteDto calculoComprobanteDto : calculoDirectoDto.getIsrCompensadoList()) {
                concepto.getCfdis().add(new CalculoImpuestosDirectoCfdi(calculoComprobanteDto));
            }
        }
        // --- si hay subsidio al empleo --- //
        if (NumericUtils.gtZero(calculoDirectoDto.getSubsidioEmpleo())) {
            concepto = new CalculoImpuestosDirectoConcepto("Subsidio al Empleo",
                calculoDirectoDto.getSubsidioEmpleo());
            conceptos.add(concepto);
            // --- agregar cada uno de los cfdi --- //
            for (CalculoComprobanteDto calculoComprobanteDto : calculoDirectoDto.getSubsidioEmpleoList()) {
                concepto.getCfdis().add(new CalculoImpuestosDirectoCfdi(calculoComprobanteDto));
            }
        }
        // --- si hay IMSS --- //
        if (NumericUtils.gtZero(calculoDirectoDto.getImss())) {
            concepto = new CalculoImpuestosDirectoConcepto("IMSS", calculoDirectoDto.getImss());
            conceptos.add(concepto);
            // --- agregar cada uno de los cfdi --- //
            for (CalculoComprobanteDto calculoComprobanteDto : calculoDirectoDto.getImssList()) {
                concepto.getCfdis().add(new CalculoImpuestosDirectoCfdi(calculoComprobanteDto));
            }
        }
        // --- si hay Infonavit --- //
        if (NumericUtils.gtZero(calculoDirectoDto.getInfonavit())) {
            concepto = new CalculoImpuestosDirectoConcepto("Infonavit",
                calculoDirectoDto.getInfonavit());
            conceptos.add(concepto);
            // --- agregar cada uno de los cfdi --- //
            for (CalculoComprobanteDto calculoComprobanteDto : calculoDirectoDto.getInfonavitList()) {
                concepto.getCfdis().add(new CalculoImpuestosDirectoCfdi(calculoComprobanteDto));
            }
        }
        // --- si hay Fonacot --- //
        if (NumericUtils.gtZero(calculoDirectoDto.getFonacot())) {
            concepto = new CalculoImpuestosDirectoConcepto("Fonacot",
                calculoDirectoDto.getFonacot());
            conceptos.add(concepto);
            // --- agregar cada uno de los cfdi --- //
            for (CalculoComprobanteDto calculoComprobanteDto : calculoDirectoDto.getFonacotList()) {
                concepto.getCfdis().add(new CalculoImpuestosDirectoCfdi(calculoComprobanteDto));
            }
        }
        // --- si hay Percepciones exentas --- //
        if (NumericUtils.gtZero(calculoDirectoDto.getNominaExento())) {
            concepto = new CalculoImpuestosDirectoConcepto("Per. Exentas",
                calculoDirectoDto.getNominaExento());
            conceptos.add(concepto);
            // --- agregar cada uno de los cfdi --- //
            for (CalculoComprobanteDto calculoComprobanteDto : calculoDirectoDto.getNominaExentoList()) {
                concepto.getCfdis().add(new CalculoImpuestosDirectoCfdi(calculoComprobanteDto));
            }
        }
        // --- si hay Percepciones exentas ded al 47 --- //
        if (NumericUtils.gtZero(calculoDirectoDto.getNominaExentoAl47())) {
            concepto = new CalculoImpuestosDirectoConcepto("Per. Exentas Ded. al 47%",
                calculoDirectoDto.getNominaExentoAl47());
            conceptos.add(concepto);
            // --- agregar cada uno de los cfdi --- //
            for (CalculoComprobanteDto calculoComprobanteDto : calculoDirectoDto.getNominaExentoAl47List()) {
                concepto.getCfdis().add(new CalculoImpuestosDirectoCfdi(calculoComprobanteDto));
            }
        }
        // --- si hay Percepciones exentas ded al 53 --- //
        if (NumericUtils.gtZero(calculoDirectoDto.getNominaExentoAl53())) {
            concepto = new CalculoImpuestosDirectoConcepto("Per. Exentas Ded. al 53%",
                calculoDirectoDto.getNominaExentoAl53());
            conceptos.add(concepto);
            // --- agregar cada uno de los cfdi --- //
            for (CalculoComprobanteDto calculoComprobanteDto : calculoDirectoDto.getNominaExentoAl53List()) {
                concepto.getCfdis().add(new CalculoImpuestosDirectoCfdi(calculoComprobanteDto));
            }
        }

        // -------------------------------- //
        // AGREGAR TODOS LOS OTROS CONCEPTOS - TABLA //
        // --------------------------------------- //
        // ------------------- //
        // AGREGAR IMPUESTOS GENERALES //
        // ------------------- //
        JSONObject json = VentaJsonUtils.parseJsonOrEmpty(calculoImpuestosDto.getValores());

        // --- inicializar título --- //
        List<CalculoImpuestosTituloPar> tituloPars = new ArrayList<>();
        // Holds the section that rows are being appended to. Only the single "Cálculo de ISR"
        // section is built.
        CalculoImpuestosTituloPar tituloPar = null;

        // ----------- //
        // CALCULO DE ISR //
        // ----------- //
        tituloPars.add(tituloPar = new CalculoImpuestosTituloPar("Cálculo de ISR"));

        // Each row carries a label, the operator shown beside it, the month value, the accumulated
        // value, and a flag that is true only on the subtotal rows of this table. Each value key
        // has a matching key with the "Acum" suffix.
        tituloPar.getPares().add(new CalculoImpuestosPar("Ingresos Clientes", "+",
            CfdiReportUtils.getJsonBigDecimal(json, "isrIngresosClientes"),
            CfdiReportUtils.getJsonBigDecimal(json, "isrIngresosClientesAcum"),
            false));
        tituloPar.getPares().add(new CalculoImpuestosPar("Ingresos Público", "+",
            CfdiReportUtils.getJsonBigDecimal(json, "isrIngresosPublico"),
            CfdiReportUtils.getJsonBigDecimal(json, "isrIngresosPublicoAcum"),
            false));
        tituloPar.getPares().add(new CalculoImpuestosPar("Otros Ingresos", "+",
            CfdiReportUtils.getJsonBigDecimal(json, "isrOtrosIngresos"),
            CfdiReportUtils.getJsonBigDecimal(json, "isrOtrosIngresosAcum"),
            false));
        tituloPar.getPares().add(new CalculoImpuestosPar("Ingresos Exentos", "-",
            CfdiReportUtils.getJsonBigDecimal(json, "isrIngresosExentos"),
            CfdiReportUtils.getJsonBigDecimal(json, "isrIngresosExentosAcum"),
            false));
        // This subtotal is read from storage, not summed from the rows above, so a row hidden by
        // configuration does not change it.
        tituloPar.getPares().add(new CalculoImpuestosPar("Total Ingresos", "=",
            CfdiReportUtils.getJsonBigDecimal(json, "isrTotalIngresos"),
            CfdiReportUtils.getJsonBigDecimal(json, "isrTotalIngresosAcum"),
            true));
        tituloPar.getPares().add(new CalculoImpuestosPar("Gastos y Compras", "+",
            CfdiReportUtils.getJsonBigDecimal(json, "isrEgresos"),
            CfdiReportUtils.getJsonBigDecimal(json, "isrEgresosAcum"),
            false));
        // This row is optional and follows the same flag that controls the IVA concept. The rows
        // that come after it shift up when it is hidden.
        if (incluyeIvaPagado) {
            tituloPar.getPares().add(new CalculoImpuestosPar("IVA Pagado", "+",
                CfdiReportUtils.getJsonBigDecimal(json, "isrEgresosIvaPagado"),
                CfdiReportUtils.getJsonBigDecimal(json, "isrEgresosIvaPagadoAcum"),
                false));
        }
        // Shown unless the IEPS exclusion flag is set, in step with the IEPS concept block.
        if (!excluirIepsPagado) {
            tituloPar.getPares().add(new CalculoImpuestosPar("IEPS Pagado", "+",
                CfdiReportUtils.getJsonBigDecimal(json, "isrEgresosIepsPagado"),
                CfdiReportUtils.getJsonBigDecimal(json, "isrEgresosIepsPagadoAcum"),
                false));
        }
        // Shown unless the ISH exclusion flag is set, in step with the ISH concept block.
        if (!excluirIshPagado) {
            tituloPar.getPares().add(new CalculoImpuestosPar("ISH Pagado", "+",
                CfdiReportUtils.getJsonBigDecimal(json, "isrEgresosIshPagado"),
                CfdiReportUtils.getJsonBigDecimal(json, "isrEgresosIshPagadoAcum"),
                false));
        }
        tituloPar.getPares().add(new CalculoImpuestosPar("Otros Impuestos Pagado", "+",
            CfdiReportUtils.getJsonBigDecimal(json, "isrEgresosOtrosImpuestosPagado"),
            CfdiReportUtils.getJsonBigDecimal(json, "isrEgresosOtrosImpuestosPagadoAcum"),
            false));

        tituloPar.getPares().add(new CalculoImpuestosPar("Gastos Nómina", "+",
            CfdiReportUtils.getJsonBigDecimal(json, "isrGastosNomina"),
            CfdiReportUtils.getJsonBigDecimal(json, "isrGastosNominaAcum"),
            false));
        tituloPar.getPares().add(new CalculoImpuestosPar("Total Gastos y Compras", "=",
            CfdiReportUtils.getJsonBigDecimal(json, "isrTotalEgresos"),
            CfdiReportUtils.getJsonBigDecimal(json, "isrTotalEgresosAcum"),
            true));

        tituloPar.getPares().add(new CalculoImpuestosPar("Ded Inversiones (CoFac)", "+",
            CfdiReportUtils.getJsonBigDecimal(json, "isrInversiones"),
            CfdiReportUtils.getJsonBigDecimal(json, "isrInversionesAcum"),
            false));
        // The manual investments have no CFDI concept above. They appear only in this table.
        tituloPar.getPares().add(new CalculoImpuestosPar("Ded Inversiones (CoManual)", "+",
            CfdiReportUtils.getJsonBigDecimal(json, "isrInversionesManual"),
            CfdiReportUtils.getJsonBigDecimal(json, "isrInversionesManualAcum"),
            false));
        // The label and the key differ here ("isrEstimulosPorDisminuir"), so search by the key,
        // not by the label.
        tituloPar.getPares().add(new CalculoImpuestosPar("Estímulos Deducibles", "+",
            CfdiReportUtils.getJsonBigDecimal(json, "isrEstimulosPorDisminuir"),
            CfdiReportUtils.getJsonBigDecimal(json, "isrEstimulosPorDisminuirAcum"),
            false));
        tituloPar.getPares().add(new CalculoImpuestosPar("PTU", "+",
            CfdiReportUtils.getJsonBigDecimal(json, "isrPtu"),
            CfdiReportUtils.getJsonBigDecimal(json, "isrPtuAcum"),
            false));
        tituloPar.getPares().add(new CalculoImpuestosPar("Pérdidas Fiscales", "+",
            CfdiReportUtils.getJsonBigDecimal(json, "isrPerdidasFiscales"),
            CfdiReportUtils.getJsonBigDecimal(json, "isrPerdidasFiscalesAcum"),
            false));
        tituloPar.getPares().add(new CalculoImpuestosPar("Otras Deducciones", "+",
            CfdiReportUtils.getJsonBigDecimal(json, "isrOtrasDeducciones"),
            CfdiReportUtils.getJsonBigDecimal(json, "isrOtrasDeduccionesAcum"),
            false));
        tituloPar.getPares().add(new CalculoImpuestosPar("Total de Egresos", "=",
            CfdiReportUtils.getJsonBigDecimal(json, "isrGranTotalEgresos"),
            CfdiReportUtils.getJsonBigDecimal(json, "isrGranTotalEgresosAcum"),
            true));
        // "Base Gravable" is read from the key "isrUtilidad".
        tituloPar.getPares().add(new CalculoImpuestosPar("Base Gravable", "=",
            CfdiReportUtils.getJsonBigDecimal(json, "isrUtilidad"),
            CfdiReportUtils.getJsonBigDecimal(json, "isrUtilidadAcum"),
            true));

        // The tariff rows from here to "ISR Causado" have no month value, only the accumulated
        // one. Worked example: a base of 120,000 minus a lower limit of 100,000 leaves 20,000. At
        // 10% that excess is 2,000, plus a fixed fee of 5,000 gives 7,000 of ISR.
        tituloPar.getPares().add(new CalculoImpuestosPar("Límite Inferior", "-",
            null,
            CfdiReportUtils.getJsonBigDecimal(json, "isrLimiteInferior"),
            false));
        tituloPar.getPares().add(new CalculoImpuestosPar("Base Excedente", "=",
            null,
            CfdiReportUtils.getJsonBigDecimal(json, "isrBaseExcedente"),
            false));
        // The percentage is displayed as stored, with the "x" operator, and no scaling is applied
        // here.
        tituloPar.getPares().add(new CalculoImpuestosPar("% Excedente", "x",
            null,
            CfdiReportUtils.getJsonBigDecimal(json, "isrPorcentajeExcedente"),
            false));
        tituloPar.getPares().add(new CalculoImpuestosPar("Excedente", "=",
            null,
            CfdiReportUtils.getJsonBigDecimal(json, "isrExcedente"),
            false));
        tituloPar.getPares().add(new CalculoImpuestosPar("Cuota Fija", "+",
            null,
            CfdiReportUtils.getJsonBigDecimal(json, "isrCuotaFija"),
            false));
        // "ISR Causado" is read from the key "isrDeterminado", and only the accumulated value is
        // shown.
        tituloPar.getPares().add(new CalculoImpuestosPar("ISR Causado", "=",
            null,
            CfdiReportUtils.getJsonBigDecimal(json, "isrDeterminado"),
            true));
        // "Estímulos Acreditables" is read from the key "isrOtrosAcreditamientos". It is
        // subtracted from the ISR due, unlike the deductible stimuli above, which are added to the
        // expenses.
        tituloPar.getPares().add(new CalculoImpuestosPar("Estímulos Acreditables", "-",
            CfdiReportUtils.getJsonBigDecimal(json, "isrOtrosAcreditamientos"),
            CfdiReportUtils.getJsonBigDecimal(json, "isrOtrosAcreditamientosAcum"),
            false));
        tituloPar.getPares().add(new CalculoImpuestosPar("Pagos Provisionales", "-",
            CfdiReportUtils.getJsonBigDecimal(json, "isrPagoProvisional"),
            CfdiReportUtils.getJsonBigDecimal(json, "isrPagoProvisionalAcum"),
            false));
        tituloPar.getPares().add(new CalculoImpuestosPar("Compensaciones de ISR", "-",
            CfdiReportUtils.getJsonBigDecimal(json, "isrCompensaciones"),
            CfdiReportUtils.getJsonBigDecimal(json, "isrCompensacionesAcum"),
            false));
        tituloPar.getPares().add(new CalculoImpuestosPar("ISR Retenido", "-",
            CfdiReportUtils.getJsonBigDecimal(json, "isrRetenido"),
            CfdiReportUtils.getJsonBigDecimal(json, "isrRetenidoAcum"),
            false));
        // This subsidy row uses the key "isrSubsidioEmpleo" and is subtracted on the way to the
        // ISR payable. The later row with the same label reads a different key.
        tituloPar.getPares().add(new CalculoImpuestosPar("Subsidio al Empleo", "-",
            CfdiReportUtils.getJsonBigDecimal(json, "isrSubsidioEmpleo"),
            CfdiReportUtils.getJsonBigDecimal(json, "isrSubsidioEmpleoAcum"),
            false));
        // "ISR por Pagar" shows only the accumulated value. The rows after it are shown with "="
        // and do not feed into it in this table.
        tituloPar.getPares().add(new CalculoImpuestosPar("ISR por Pagar", "=",
            null,
            CfdiReportUtils.getJsonBigDecimal(json, "isrPorPagar"),
            true));
        // From here on, the rows repeat the payroll and withholding concepts listed above, with
        // month and accumulated figures.
        tituloPar.getPares().add(new CalculoImpuestosPar("ISR que me Retuvieron", "=",
            CfdiReportUtils.getJsonBigDecimal(json, "isrQueMeRetuvieron"),
            CfdiReportUtils.getJsonBigDecimal(json, "isrQueMeRetuvieronAcum"),
            false));
        tituloPar.getPares().add(new CalculoImpuestosPar("ISR por Sueldos", "=",
            CfdiReportUtils.getJsonBigDecimal(json, "isrSueldos"),
            CfdiReportUtils.getJsonBigDecimal(json, "isrSueldosAcum"),
            false));
        tituloPar.getPares().add(new CalculoImpuestosPar("Reintegro de ISR", "=",
            CfdiReportUtils.getJsonBigDecimal(json, "isrReintegrado"),
            CfdiReportUtils.getJsonBigDecimal(json, "isrReintegradoAcum"),
            false));
        tituloPar.getPares().add(new CalculoImpuestosPar("Compensanción de ISR", "=",
            CfdiReportUtils.getJsonBigDecimal(json, "isrCompensado"),
            CfdiReportUtils.getJsonBigDecimal(json, "isrCompensadoAcum"),
            false));
        // "ISR por Sueldos Neto" is the only subtotal among the payroll rows.
        tituloPar.getPares().add(new CalculoImpuestosPar("ISR por Sueldos Neto", "=",
            CfdiReportUtils.getJsonBigDecimal(json, "isrSueldosNeto"),
            CfdiReportUtils.getJsonBigDecimal(json, "isrSueldosNetoAcum"),
            true));
        // This row has the same label as the earlier subsidy row but uses the key
        // "subsidioEmpleo", without the "isr" prefix.
        tituloPar.getPares().add(new CalculoImpuestosPar("Subsidio al Empleo", "=",
            CfdiReportUtils.getJsonBigDecimal(json, "subsidioEmpleo"),
            CfdiReportUtils.getJsonBigDecimal(json, "subsidioEmpleoAcum"),
            false));
        tituloPar.getPares().add(new CalculoImpuestosPar("IMSS", "=",
            CfdiReportUtils.getJsonBigDecimal(json, "imss"),
            CfdiReportUtils.getJsonBigDecimal(json, "imssAcum"),
            false));
        tituloPar.getPares().add(new CalculoImpuestosPar("Infonavit", "=",
            CfdiReportUtils.getJsonBigDecimal(json, "infonavit"),
            CfdiReportUtils.getJsonBigDecimal(json, "infonavitAcum"),
            false));
        tituloPar.getPares().add(new CalculoImpuestosPar("Fonacot", "=",
            CfdiReportUtils.getJsonBigDecimal(json, "fonacot"),
            CfdiReportUtils.getJsonBigDecimal(json, "fonacotAcum"),
            false));
        // These three rows of exempt earnings mirror the last three concept blocks, including the
        // 47% and 53% labels.
        tituloPar.getPares().add(new CalculoImpuestosPar("Per. Exentas", "=",
            CfdiReportUtils.getJsonBigDecimal(json, "perExentasTrabajador"),
            CfdiReportUtils.getJsonBigDecimal(json, "perExentasTrabajadorAcum"),
            false));
        tituloPar.getPares().add(new CalculoImpuestosPar("Per. Exentas Ded. al 47%", "=",
            CfdiReportUtils.getJsonBigDecimal(json, "perExentasTrabajadorDedAl47"),
            CfdiReportUtils.getJsonBigDecimal(json, "perExentasTrabajadorDedAl47Acum"),
            false));
        tituloPar.getPares().add(new CalculoImpuestosPar("Per. Exentas Ded. al 53%", "=",
            CfdiReportUtils.getJsonBigDecimal(json, "perExentasTrabajadorDedAl53"),
            CfdiReportUtils.getJsonBigDecimal(json, "perExentasTrabajadorDedAl53Acum"),
            false));

        String n = aplicaPara;
        if ("Personas Morales".equals(n)) {
            n = n + " (Flujo de Efectivo)";
        }

        // --- generar el reporte --- //
        return buildReport(aplicaPara, mes, null, conceptos, tituloPars, true);
    }
}
