/*
 * Turns saved tax calculations and freshly computed direct figures into JasperReports prints for
 * each tax regime and tax. Each monthly render method looks up the single saved calculation row
 * for a type, regime, year and month. It refuses to print when that row is missing or older than
 * the last recorded change. It then asks the DAO for the month's direct totals with their CFDI
 * lists, and turns each positive total into a concept that carries its CFDIs. It reads the row's
 * saved JSON into titled rows of label, sign, month value and accumulated value, and hands both
 * lists to buildReport, which adds the company header and fills the CalculoImpuestosDirecto
 * template. The two annual methods skip the lookup and build titled, subtitled sections straight
 * from a JSON object for the CalculoImpuestosAnual template, while configuration flags decide
 * which tax-paid concepts and rows appear in the monthly ones.
 */
package com.belnovio.cofac.report.impuestos;

import com.belnovio.cofac.util2.CatalogConstants;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.cofac.jasper.CalculoImpuestosDirectoConcepto;
import com.belnovio.cofac.jasper.CalculoImpuestosTituloPar;
import com.belnovio.cofac.dao.ReportFillerBase;
import com.belnovio.cofac.spring.main.EmpresaDataContext;
import com.belnovio.cofac.spring.main.GlobalDataContext;
import java.time.YearMonth;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.jasperreports.engine.JasperPrint;
import org.springframework.beans.factory.annotation.Autowired;
import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.cofac.util2.VentaJsonUtils;
import com.belnovio.cofac.dto.empresa.impuestos.CalculoImpuestosDto;
import com.belnovio.cofac.dto.empresa.impuestos.support.CalculoComprobanteDto;
import com.belnovio.cofac.dto.empresa.impuestos.support.CalculoDirectoDto;
import com.belnovio.cofac.jasper.CalculoImpuestosDirectoCfdi;
import com.belnovio.cofac.jasper.CalculoImpuestosPar;
import com.belnovio.cofac.tax.TaxReportGenerator;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.DateUtils;
import com.belnovio.common.util.NumericUtils;
import java.math.BigDecimal;
import java.util.ArrayList;
import org.json.JSONObject;
import org.springframework.util.Assert;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.cofac.dto.empresa.impuestos.CalculoSimplificadoDeConfianzaDirectoDto;
import com.belnovio.cofac.dto.empresa.impuestos.support.CalculoDirectoIvaDto;
import com.belnovio.cofac.dto.empresa.impuestos.support.CalculoDirectoIepsDto;
import com.belnovio.cofac.dto.empresa.impuestos.support.CalculoDirectoIshDto;
import com.belnovio.cofac.dto.empresa.impuestos.support.CalculoDirectoAnualRetencionDto;
import com.belnovio.cofac.jasper.CalculoImpuestosSubtituloPar;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

/**
 * The class's own fields are only the two injected contexts. Every render method builds its
 * concept and title lists as locals and returns a freshly filled print, so no result from one call
 * carries over into the next.
 */
public class CalculoImpuestosDirectoReport extends ReportFillerBase implements TaxReportGenerator {

    /**
     * Used only to look up the company by the connection provider's empresa id, in buildReport and
     * in both annual methods, so that the report header can carry the company's name and RFC.
     */
    @Autowired
    private GlobalDataContext globalDataContext;

    /**
     * Source of the calculoImpuestosDao queries and of the configuracionDao flags. Every monthly
     * render method goes through it, both for the saved calculation row and for the live direct
     * figures. The annual JSON methods do not use it.
     */
    @Autowired
    private EmpresaDataContext empresaDataContext;

    /**
     * Computes the month's direct figures before buildDirectoReport checks that a saved
     * calculation exists. The DAO work therefore runs even when the report then fails its
     * assertions. The regime label "Actividad Empresarial" selects the saved row and also becomes
     * the header's aplicaPara text.
     */
    @Override
    public JasperPrint renderTaxReport(final YearMonth fecha) {
        var dto = empresaDataContext.calculoImpuestosDao().calculoDirecto(fecha, true);
        // The IVA flag key is passed in rather than read here because buildDirectoReport has three
        // callers, each with its own key: "__347__" here, "__350__" for Servicios Profesionales
        // and "__351__" for Personas Morales.
        return buildDirectoReport(fecha, dto, "Actividad Empresarial", "__347__");
    }

    // Fills the "CalculoImpuestosDirecto" template; the period shows "desde-hasta" when two months differ.
    private JasperPrint buildReport(String aplicaPara, YearMonth desde, YearMonth hasta,
                                    List<CalculoImpuestosDirectoConcepto> conceptos,
                                    List<CalculoImpuestosTituloPar> titulosTotal, boolean mostrarAcumulados) {
        // Only month names go into the period, and anio comes from desde alone. A range that
        // crosses a year end therefore still shows desde's year. With desde in March and hasta in
        // May, the text is the March name, a hyphen, then the May name.
        var periodo = new StringBuilder();
        periodo.append(CatalogConstants.monthName(desde.getMonth()));
        // A null hasta, or a hasta equal to desde, leaves a single month name. Callers pass null
        // for one-month reports and a later month only for Arrendamiento and Incorporación Fiscal.
        if (hasta != null && !desde.equals(hasta)) {
            periodo.append("-").append(CatalogConstants.monthName(hasta.getMonth()));
        }
        // fillReport receives this map together with the template name. JasperReports matches
        // parameters by key, so each string put here has to match a parameter name the template
        // declares.
        Map<String, Object> parámetros = new HashMap<>();
        parámetros.put("aplicaPara", aplicaPara);
        parámetros.put("anio", Integer.toString(desde.getYear()));
        parámetros.put("periodo", periodo.toString());
        // Callers pass true for the reports whose rows carry accumulated values: the directo, both
        // Simplificado de Confianza and the coefficient reports. They pass false for
        // Arrendamiento, Incorporación Fiscal, IVA, IEPS and ISH, whose rows mostly pass null as
        // the accumulated value.
        parámetros.put("mostrarAcum", mostrarAcumulados);
        parámetros.put("conceptos", conceptos);
        parámetros.put("titulos", titulosTotal);
        // The company is looked up again on every render. If findById returns null, the next line
        // throws a NullPointerException before any filling starts.
        EmpresaDto empresa = globalDataContext.globalEmpresaDao().findById(getConnectionProvider().getEmpresaId());
        parámetros.put("persona", empresa.getNombre());
        parámetros.put("rfc", empresa.getRfc());

        // Returns whatever fillReport produces for the named template. buildReport adds no error
        // handling of its own, so exceptions from the company lookup or from filling reach the
        // caller unchanged.
        return fillReport(parámetros, "CalculoImpuestosDirecto");
    }

    /*
     * Reporte para el cálculo de impuestos directo.
     */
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
        // Spring's Assert throws IllegalArgumentException carrying the message. Every Assert in
        // this class works the same way, and that is how a missing or stale calculation reaches
        // the caller instead of producing a report.
        Assert.notNull(mes, "El mes es inválido");
        // ---------------------------------------------- //
        // OBTENER EL CALCULO DEL IMPUESTO BASE DEL MES //
        // ------------------------------------------------ //
        List<CalculoImpuestosDto> calculosImpuestos = this.empresaDataContext.calculoImpuestosDao().findByFilters(CollectionUtils.toList(FilterFactory.eq("e.tipo", "P"), FilterFactory.eq("e.aplicapara", aplicaPara), FilterFactory.eq("e.anio", mes.getYear()), FilterFactory.eq("e.periodicidad", CatalogConstants.monthNameByMonth(mes.getMonth()))));
        // Exactly one saved row may match type "P", the regime passed in, the year and the month
        // name from monthNameByMonth. Zero rows, meaning never calculated, and duplicate rows
        // abort with the same message.
        Assert.isTrue(calculosImpuestos.size() == 1, "El cálculo de impuestos no ha sido realizado");
        // The assertion above guarantees a single element, so get(0) cannot go out of bounds here.
        CalculoImpuestosDto calculoImpuestosDto = calculosImpuestos.get(0);
        // The saved row can be printed only when it has no recorded change, or when the change is
        // not after the last calculation (DateUtils.lte, so equal times pass). This keeps the
        // saved JSON values read below no older than the latest change.
        Assert.isTrue(calculoImpuestosDto.getUltimoCambio() == null || DateUtils.lte(calculoImpuestosDto.getUltimoCambio(), calculoImpuestosDto.getUltimoCalculo()), "No se puede imprimir por que han habido cambios, por favor recalcule primero");
        // ------------ //
        // VALORES GLOBALES //
        // ------------ //
        // --- indica si se incluirá en el reporte del impuesto al IVA pagado --- //
        boolean incluyeIvaPagado = this.empresaDataContext.configuracionDao().getBoolean(configCampoPrincipal);
        // --- inicializar flags --- //
        boolean excluirIepsPagado = this.empresaDataContext.configuracionDao().getBoolean("__323__");
        // The three flags are read once and used twice: they gate both the concept lists and the
        // matching "Pagado" rows of the ISR section. Mind the sense. configCampoPrincipal includes
        // IVA when true, while "__323__" and "__324__" exclude IEPS and ISH when true.
        boolean excluirIshPagado = this.empresaDataContext.configuracionDao().getBoolean("__324__");
        // ----------------- //
        // DATOS PARA EL REPORTE //
        // --------------------- //
        List<CalculoImpuestosDirectoConcepto> conceptos = new ArrayList<>();
        // One variable is reused for every concept. Each block reassigns it before adding CFDIs,
        // so a CFDI always lands in the concept created just above it, never in an earlier one.
        CalculoImpuestosDirectoConcepto concepto = null;
        // --- si hay ingresos --- //
        if (NumericUtils.gtZero(calculoDirectoDto.getIngresos())) {
            // A concept is added only when NumericUtils.gtZero accepts its total. A total that
            // fails that test drops the concept together with its CFDI list, even when the list
            // has entries.
            concepto = new CalculoImpuestosDirectoConcepto(
                "Ingresos de Clientes", calculoDirectoDto.getIngresos());
            // Concepts are appended in block order, so the order of these blocks is the order of
            // the list handed to the template.
            conceptos.add(concepto);
            // --- agregar cada uno de los cfdi --- //
            for (CalculoComprobanteDto calculoComprobanteDto : calculoDirectoDto.getIngresosList()) {
                // Each CalculoComprobanteDto is wrapped in a new CalculoImpuestosDirectoCfdi and
                // attached to the concept's own cfdis list. The concept total comes from the DTO
                // getter, not from these entries, so the two are not reconciled here.
                concepto.getCfdis().add(new CalculoImpuestosDirectoCfdi(calculoComprobanteDto));
            }
        }
        // --- si hay ingreso al público --- //
        if (NumericUtils.gtZero(calculoDirectoDto.getPublico())) {
            // Public sales get their own concept, with the getPublico total and the getPublicoList
            // CFDIs. renderTaxAnnex instead folds these same two sources, client and public, into
            // a single "Ingresos Cobrados" concept.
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
            // Expenses are listed whenever their total is positive, with no configuration switch.
            // Only the tax-paid concepts that follow depend on flags.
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
            // The IVA paid concept totals the 8% and 16% amounts with NumericUtils.bgAdd. The
            // block runs only when the key passed as configCampoPrincipal is true and at least one
            // rate amount passes gtZero.
            BigDecimal trasladosIva = NumericUtils.bgAdd(calculoDirectoDto.getIva8Pagado(), calculoDirectoDto.getIva16Pagado());
            concepto = new CalculoImpuestosDirectoConcepto(
                "Egresos por Pago de IVA", trasladosIva);
            conceptos.add(concepto);
            // --- agrega cada una de los cfdi del iva --- //
            for (CalculoComprobanteDto calculoComprobanteDto : calculoDirectoDto.getIva8PagadoList()) {
                concepto.getCfdis().add(new CalculoImpuestosDirectoCfdi(calculoComprobanteDto));
            }
            // The 16% CFDIs are appended after the 8% ones in the same concept, so the concept
            // shows one combined list rather than one list per rate.
            for (CalculoComprobanteDto calculoComprobanteDto : calculoDirectoDto.getIva16PagadoList()) {
                concepto.getCfdis().add(new CalculoImpuestosDirectoCfdi(calculoComprobanteDto));
            }
        }

        // ---- IEPS ---- //
        if (!excluirIepsPagado) {
            // --- si hay egresos por pago de ieps --- //
            if (NumericUtils.gtZero(calculoDirectoDto.getIepsPagado())) {
                // IEPS paid is listed only when "__323__" is false and its amount is positive. The
                // same flag hides the "IEPS Pagado" row of the ISR section further down, so the
                // two always appear together.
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
                // ISH paid mirrors the IEPS block under "__324__". Turning the flag on removes
                // both this concept and the "ISH Pagado" summary row.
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
            // Other taxes paid have no configuration switch and appear whenever their total is
            // positive, unlike IEPS and ISH. The "Otros Impuestos Pagado" row below is likewise
            // unconditional.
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
            // Payroll and every block after it follow the positive-total rule with no
            // configuration switch: investments, PTU, the ISR withholding and refund concepts,
            // employment subsidy, IMSS, Infonavit, Fonacot and exempt pay. renderTaxAnnex is where
            // payroll concepts depend on a flag.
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
            // The label "Ded Inversiones (CoFac)" repeats the ISR row that reads isrInversiones.
            // The separate "(CoManual)" row, read from isrInversionesManual, has no concept or
            // CFDI list behind it.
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
            // "ISR que me Retuvieron" is listed here. Later, the ISR section has an informational
            // row with the same label that reads the isrQueMeRetuvieron key from the saved JSON.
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
            // The ISR refund and compensation concepts are kept separate, each with its own getter
            // and list, so each stays next to its own informational row (isrReintegrado,
            // isrCompensado) in the summary.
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
            // A compensation amount lists the CFDIs from getIsrCompensadoList. An empty list with
            // a positive total still yields a concept that has a total and no entries.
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
            // The employment subsidy concept lists the CFDIs behind the direct figure. The ISR
            // section later shows two rows with the same "Subsidio al Empleo" label, read from
            // different keys.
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
            // IMSS, Infonavit and Fonacot each get a concept of their own under the bare name. The
            // coefficient report uses "Retención de" labels for the same getters.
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
            // The three exempt-pay concepts split exempt payroll into the whole amount and the
            // parts labelled deductible at 47% and 53%. Each has its own getter and list, and its
            // totals come from the DTO, not from any computation here.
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
        // The summary rows come from the calculation's saved JSON, parsed with
        // VentaJsonUtils.parseJsonOrEmpty. Each row reads a month key, and most rows also read a
        // key with the Acum suffix for the accumulated column.
        CalculoImpuestosTituloPar tituloPar = null;

        // ----------- //
        // CALCULO DE ISR //
        // ----------- //
        tituloPars.add(tituloPar = new CalculoImpuestosTituloPar("Cálculo de ISR"));

        // Each CalculoImpuestosPar takes a label, a sign shown beside it, the month value, the
        // accumulated value, and a flag that is true on total rows such as Total Ingresos and Base
        // Gravable. Nothing in this method adds the rows up; every total is read from the JSON
        // like any other value.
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
        // The "-" only labels the row. Total Ingresos is read as saved under isrTotalIngresos and
        // is not derived from the four income rows above it.
        tituloPar.getPares().add(new CalculoImpuestosPar("Ingresos Exentos", "-",
            CfdiReportUtils.getJsonBigDecimal(json, "isrIngresosExentos"),
            CfdiReportUtils.getJsonBigDecimal(json, "isrIngresosExentosAcum"),
            false));
        tituloPar.getPares().add(new CalculoImpuestosPar("Total Ingresos", "=",
            CfdiReportUtils.getJsonBigDecimal(json, "isrTotalIngresos"),
            CfdiReportUtils.getJsonBigDecimal(json, "isrTotalIngresosAcum"),
            true));
        tituloPar.getPares().add(new CalculoImpuestosPar("Gastos y Compras", "+",
            CfdiReportUtils.getJsonBigDecimal(json, "isrEgresos"),
            CfdiReportUtils.getJsonBigDecimal(json, "isrEgresosAcum"),
            false));
        // The IVA, IEPS and ISH paid rows follow the same three flags as the concept lists, so a
        // row is hidden exactly when its CFDI concept is. The totals below are read as saved
        // whichever rows are shown.
        if (incluyeIvaPagado) {
            tituloPar.getPares().add(new CalculoImpuestosPar("IVA Pagado", "+",
                CfdiReportUtils.getJsonBigDecimal(json, "isrEgresosIvaPagado"),
                CfdiReportUtils.getJsonBigDecimal(json, "isrEgresosIvaPagadoAcum"),
                false));
        }
        if (!excluirIepsPagado) {
            tituloPar.getPares().add(new CalculoImpuestosPar("IEPS Pagado", "+",
                CfdiReportUtils.getJsonBigDecimal(json, "isrEgresosIepsPagado"),
                CfdiReportUtils.getJsonBigDecimal(json, "isrEgresosIepsPagadoAcum"),
                false));
        }
        if (!excluirIshPagado) {
            tituloPar.getPares().add(new CalculoImpuestosPar("ISH Pagado", "+",
                CfdiReportUtils.getJsonBigDecimal(json, "isrEgresosIshPagado"),
                CfdiReportUtils.getJsonBigDecimal(json, "isrEgresosIshPagadoAcum"),
                false));
        }
        // "Otros Impuestos Pagado" is always added, in step with its concept, which has no flag
        // either.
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
        tituloPar.getPares().add(new CalculoImpuestosPar("Ded Inversiones (CoManual)", "+",
            CfdiReportUtils.getJsonBigDecimal(json, "isrInversionesManual"),
            CfdiReportUtils.getJsonBigDecimal(json, "isrInversionesManualAcum"),
            false));
        tituloPar.getPares().add(new CalculoImpuestosPar("Estímulos Deducibles", "+",
            CfdiReportUtils.getJsonBigDecimal(json, "isrEstimulosPorDisminuir"),
            CfdiReportUtils.getJsonBigDecimal(json, "isrEstimulosPorDisminuirAcum"),
            false));
        // PTU, Pérdidas Fiscales and Otras Deducciones all carry "+" here, while the Simplificado
        // de Confianza and coefficient reports label PTU and losses with "-". The sign strings are
        // free text chosen per row.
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
        // Total de Egresos reads isrGranTotalEgresos, a different key from Total Gastos y Compras
        // (isrTotalEgresos). Keep the two key names apart when adding or moving rows.
        tituloPar.getPares().add(new CalculoImpuestosPar("Total de Egresos", "=",
            CfdiReportUtils.getJsonBigDecimal(json, "isrGranTotalEgresos"),
            CfdiReportUtils.getJsonBigDecimal(json, "isrGranTotalEgresosAcum"),
            true));
        // Base Gravable reads isrUtilidad. The label and the key differ, so the key cannot be
        // found by searching the JSON for a name built from the label.
        tituloPar.getPares().add(new CalculoImpuestosPar("Base Gravable", "=",
            CfdiReportUtils.getJsonBigDecimal(json, "isrUtilidad"),
            CfdiReportUtils.getJsonBigDecimal(json, "isrUtilidadAcum"),
            true));

        // From Límite Inferior to ISR Causado the month value is null and only the accumulated
        // value is filled, so these tariff rows carry a single figure each.
        tituloPar.getPares().add(new CalculoImpuestosPar("Límite Inferior", "-",
            null,
            CfdiReportUtils.getJsonBigDecimal(json, "isrLimiteInferior"),
            false));
        tituloPar.getPares().add(new CalculoImpuestosPar("Base Excedente", "=",
            null,
            CfdiReportUtils.getJsonBigDecimal(json, "isrBaseExcedente"),
            false));
        // Read in order, the signs describe: base minus the lower limit, times the percentage,
        // plus the fixed fee. For example, a base of 15,000, a limit of 10,000, 10% and a fee of
        // 300 read as 5,000, then 500, then 800. Each step is a separate saved key; none is
        // computed here.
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
        // ISR Causado reads isrDeterminado, not a key named after its label, and it is flagged as
        // a total.
        tituloPar.getPares().add(new CalculoImpuestosPar("ISR Causado", "=",
            null,
            CfdiReportUtils.getJsonBigDecimal(json, "isrDeterminado"),
            true));
        tituloPar.getPares().add(new CalculoImpuestosPar("Estímulos Acreditables", "-",
            CfdiReportUtils.getJsonBigDecimal(json, "isrOtrosAcreditamientos"),
            CfdiReportUtils.getJsonBigDecimal(json, "isrOtrosAcreditamientosAcum"),
            false));
        // Credits, provisional payments, compensations, withheld ISR and subsidy carry "-" and
        // both columns. They lead to ISR por Pagar further down.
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
        tituloPar.getPares().add(new CalculoImpuestosPar("Subsidio al Empleo", "-",
            CfdiReportUtils.getJsonBigDecimal(json, "isrSubsidioEmpleo"),
            CfdiReportUtils.getJsonBigDecimal(json, "isrSubsidioEmpleoAcum"),
            false));
        // ISR por Pagar again carries only an accumulated value (isrPorPagar), like the tariff
        // rows. It is the last row with an arithmetic sign before the informational rows.
        tituloPar.getPares().add(new CalculoImpuestosPar("ISR por Pagar", "=",
            null,
            CfdiReportUtils.getJsonBigDecimal(json, "isrPorPagar"),
            true));
        // From here on the rows use "=" and show payroll and withholding information. Among them
        // only ISR por Sueldos Neto is flagged as a total.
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
        tituloPar.getPares().add(new CalculoImpuestosPar("ISR por Sueldos Neto", "=",
            CfdiReportUtils.getJsonBigDecimal(json, "isrSueldosNeto"),
            CfdiReportUtils.getJsonBigDecimal(json, "isrSueldosNetoAcum"),
            true));
        // This second "Subsidio al Empleo" row reads subsidioEmpleo without the isr prefix, while
        // the earlier subtraction row reads isrSubsidioEmpleo. Only the key tells the two rows
        // apart.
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

    /**
     * Same flow as renderTaxReport, using the DAO's summary calculation. The "Servicios
     * Profesionales" row is looked up and used as the header text, and "__350__" is the IVA
     * inclusion key.
     */
    @Override
    public JasperPrint renderTaxSummary(YearMonth yearMonth) {
        final CalculoDirectoDto calculo = empresaDataContext.calculoImpuestosDao().calculoDirectoResumen(yearMonth, true);
        return buildDirectoReport(yearMonth, calculo, "Servicios Profesionales", "__350__");
    }

    // Builds the ISR calculation report for rental income (Arrendamiento) of the given month.
    @Override
    public JasperPrint renderTaxDetail(YearMonth yearMonth) {
        // Looks for a type "F" row through searchTaxCalculations with a Filter array, with the
        // regime fixed to Arrendamiento and the month matched by its monthNameByMonth name.
        final List<CalculoImpuestosDto> lista = empresaDataContext.calculoImpuestosDao().searchTaxCalculations(CollectionUtils.toList(new Filter[]{
                FilterFactory.eq("e.tipo", "F"),
                FilterFactory.eq("e.aplicapara", "Arrendamiento"),
                FilterFactory.eq("e.anio", yearMonth.getYear()),
                FilterFactory.eq("e.periodicidad", CatalogConstants.monthNameByMonth(yearMonth.getMonth()))}));
        Assert.isTrue(lista.size() == 1, "El cálculo de impuestos no ha sido realizado");
        final CalculoImpuestosDto calculo = lista.get(0);
        // The same freshness rule as the directo report applies. A change recorded after the last
        // calculation stops the report before any DAO detail is computed.
        Assert.isTrue(calculo.getUltimoCambio() == null || DateUtils.lte(calculo.getUltimoCambio(), calculo.getUltimoCalculo()), "No se puede imprimir por que han habido cambios, por favor recalcule primero");

        // "__360__" swaps the itemized expense side for the saved blind deduction row and drops
        // every expense concept. "__361__" widens the printed period to three months.
        final boolean quitarEgresos = empresaDataContext.configuracionDao().getBoolean("__360__");
        final boolean usarTresMeses = empresaDataContext.configuracionDao().getBoolean("__361__");

        // calculoDirectoDetalle supplies the CFDI lists. Only income, expenses, the three tax-paid
        // amounts and retained ISR are read from it here.
        final CalculoDirectoDto directo = empresaDataContext.calculoImpuestosDao().calculoDirectoDetalle(yearMonth, true);
        final List<CalculoImpuestosDirectoConcepto> lstConceptos = new ArrayList<>();
        CalculoImpuestosDirectoConcepto concepto = null;
        if (NumericUtils.gtZero(directo.getIngresos())) {
            concepto = new CalculoImpuestosDirectoConcepto("Ingresos de Clientes", directo.getIngresos());
            lstConceptos.add(concepto);
            // The double cast through a raw List lets the for-each treat the getter's list as
            // CalculoComprobanteDto. It is unchecked, so an element of another type throws
            // ClassCastException only when the loop reaches it.
            for (CalculoComprobanteDto comp : (List<CalculoComprobanteDto>) (List) directo.getIngresosList()) {
                concepto.getCfdis().add(new CalculoImpuestosDirectoCfdi(comp));
            }
        }
        // Expenses are only itemized when the simplified (blind deduction) calculation is not used
        if (!quitarEgresos) {
            // IEPS and ISH paid have no switch of their own in this report, unlike the directo
            // report. "__360__" alone hides them together with the expenses.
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
        // "ISR que me Retuvieron" sits outside the "__360__" block, so it is listed in both the
        // itemized and the blind-deduction modes.
        if (NumericUtils.gtZero(directo.getIsrQueMeRetuvieron())) {
            concepto = new CalculoImpuestosDirectoConcepto("ISR que me Retuvieron", directo.getIsrQueMeRetuvieron());
            lstConceptos.add(concepto);
            for (CalculoComprobanteDto comp : (List<CalculoComprobanteDto>) (List) directo.getIsrQueMeRetuvieronList()) {
                concepto.getCfdis().add(new CalculoImpuestosDirectoCfdi(comp));
            }
        }
        // Every Arrendamiento row passes null as the accumulated value, and buildReport later
        // receives false for accumulations, so only month figures are carried.
        final JSONObject valores = VentaJsonUtils.parseJsonOrEmpty(calculo.getValores());
        final List<CalculoImpuestosTituloPar> titulos = new ArrayList<>();
        CalculoImpuestosTituloPar titulo = null;
        titulo = new CalculoImpuestosTituloPar("Cálculo de ISR");
        titulos.add(titulo);
        // Income reads isrIngresosCobrados and isrIngresosTotal, not the isrIngresosClientes and
        // isrIngresosPublico keys of the directo report. Each regime's saved JSON has its own key
        // set.
        titulo.getPares().add(new CalculoImpuestosPar("Ingresos Realizados", "+", CfdiReportUtils.getJsonBigDecimal(valores, "isrIngresosCobrados"), null, false));
        titulo.getPares().add(new CalculoImpuestosPar("Total Ingresos", "=", CfdiReportUtils.getJsonBigDecimal(valores, "isrIngresosTotal"), null, true));
        if (!quitarEgresos) {
            titulo.getPares().add(new CalculoImpuestosPar("Egresos Realizados", "+", CfdiReportUtils.getJsonBigDecimal(valores, "isrEgresosPagados"), null, false));
            titulo.getPares().add(new CalculoImpuestosPar("IEPS Pagado", "+", CfdiReportUtils.getJsonBigDecimal(valores, "isrEgresosIepsPagado"), null, false));
            titulo.getPares().add(new CalculoImpuestosPar("ISH Pagado", "+", CfdiReportUtils.getJsonBigDecimal(valores, "isrEgresosIshPagado"), null, false));
            titulo.getPares().add(new CalculoImpuestosPar("Otros Impuestos Pagado", "+", CfdiReportUtils.getJsonBigDecimal(valores, "isrEgresosOtrosImpuestosPagado"), null, false));
            titulo.getPares().add(new CalculoImpuestosPar("Otras Deducciones", "+", CfdiReportUtils.getJsonBigDecimal(valores, "isrOtrasDeducciones"), null, false));
        } else {
            // The label appends CatalogConstants.DEDUCCION_CIEGA formatted with
            // FormatUtils.MillionFormat. The row's amount still comes from isrDeduccionCiega, so
            // changing the constant changes only the label text here.
            titulo.getPares().add(new CalculoImpuestosPar("Deducción Ciega " + FormatUtils.MillionFormat.format(CatalogConstants.DEDUCCION_CIEGA), "+", CfdiReportUtils.getJsonBigDecimal(valores, "isrDeduccionCiega"), null, false));
        }
        // Total Egresos is read after either branch, so it is shown whether expenses were itemized
        // or replaced by the blind deduction.
        titulo.getPares().add(new CalculoImpuestosPar("Total Egresos", "=", CfdiReportUtils.getJsonBigDecimal(valores, "isrEgresosTotal"), null, true));
        titulo.getPares().add(new CalculoImpuestosPar("Utilidad Fiscal", "=", CfdiReportUtils.getJsonBigDecimal(valores, "isrUtilidad"), null, true));
        titulo.getPares().add(new CalculoImpuestosPar("Límite Inferior", "-", CfdiReportUtils.getJsonBigDecimal(valores, "isrLimiteInferior"), null, false));
        titulo.getPares().add(new CalculoImpuestosPar("Base Excedente", "=", CfdiReportUtils.getJsonBigDecimal(valores, "isrBaseExcedente"), null, false));
        titulo.getPares().add(new CalculoImpuestosPar("% Excedente", "x", CfdiReportUtils.getJsonBigDecimal(valores, "isrPorcentajeExcedente"), null, false));
        titulo.getPares().add(new CalculoImpuestosPar("Excedente", "=", CfdiReportUtils.getJsonBigDecimal(valores, "isrExcedente"), null, false));
        titulo.getPares().add(new CalculoImpuestosPar("Cuota Fija", "+", CfdiReportUtils.getJsonBigDecimal(valores, "isrCuotaFija"), null, false));
        titulo.getPares().add(new CalculoImpuestosPar("ISR Determinado", "=", CfdiReportUtils.getJsonBigDecimal(valores, "isrDeterminado"), null, true));
        titulo.getPares().add(new CalculoImpuestosPar("ISR Retenido", "-", CfdiReportUtils.getJsonBigDecimal(valores, "isrRetenido"), null, false));
        titulo.getPares().add(new CalculoImpuestosPar("ISR por Pagar", "=", CfdiReportUtils.getJsonBigDecimal(valores, "isrPorPagar"), null, true));

        // When configured, the report covers a three-month period ending two months after the given one
        YearMonth finMes = null;
        // With "__361__" on, yearMonth plus two gives the closing month. From November that is
        // January of the next year, and because buildReport prints month names with desde's year,
        // the header shows November, a hyphen and January under the starting year.
        if (usarTresMeses) {
            finMes = yearMonth.plusMonths(2);
        }

        // The regime text is fixed here rather than passed in. It is the same string used in the
        // lookup filter above.
        return buildReport("Arrendamiento", yearMonth, finMes, lstConceptos, titulos, false);
    }

  // Builds the monthly tax calculation report for the fiscal incorporation regime: it gathers the
  // income, expense and tax concepts for the period and then builds the ISR and IVA calculation sections.
  @Override
  public JasperPrint renderTaxAnnex(YearMonth month) {
    // The period filter uses CatalogConstants.periodicidad instead of monthNameByMonth. The saved
    // Incorporación Fiscal rows must carry whatever that method returns for the month, or the
    // lookup finds nothing.
    var query = empresaDataContext.calculoImpuestosDao().findByFilters(CollectionUtils.toList(
      FilterFactory.eq("e.tipo","F"),
      FilterFactory.eq("e.aplicapara","Incorporación Fiscal"),
      FilterFactory.eq("e.anio",month.getYear()),
      FilterFactory.eq("e.periodicidad",CatalogConstants.periodicidad(month.getMonth()))
    ));
    Assert.isTrue(query.size()==1,"El cálculo de impuestos no ha sido realizado");
    var calculoImpuestos = query.get(0);
    Assert.isTrue((calculoImpuestos.getUltimoCambio()==null) ||
        (DateUtils.lte(calculoImpuestos.getUltimoCambio(),calculoImpuestos.getUltimoCalculo())),
        "No se puede imprimir por que han habido cambios, por favor recalcule primero");
    // Five flags shape this report. "__349__" moves IVA paid into the ISR expenses and removes the
    // IVA section. "__323__" and "__324__" hide IEPS and ISH paid. "__366__" turns on the payroll
    // concepts except ISR Compensado, plus the Empleados section. "__362__" reduces the IVA
    // section to its public-sales rows.
    var ivaSobrePago = empresaDataContext.configuracionDao().getBoolean("__349__");
    var omitirIeps = empresaDataContext.configuracionDao().getBoolean("__323__");
    var omitirIsh = empresaDataContext.configuracionDao().getBoolean("__324__");
    var incluirNominas = empresaDataContext.configuracionDao().getBoolean("__366__");
    var simplificadaSinIva = empresaDataContext.configuracionDao().getBoolean("__362__");
    // calcularIncorporacionFiscalDirecto provides both the ISR figures and the IVA charged, paid
    // and retained lists used further down, so this one DAO call feeds every concept in the
    // report.
    var valores = empresaDataContext.calculoImpuestosDao().calcularIncorporacionFiscalDirecto(month,true);
    var data = new ArrayList<CalculoImpuestosDirectoConcepto>();
    // item is declared without a value and assigned inside each add call. The CFDI loops of a
    // block therefore always target the concept that block just added.
    CalculoImpuestosDirectoConcepto item;
    // Client and public income merge into one concept: its total is bgAdd of the two amounts, and
    // its list is the client CFDIs followed by the public ones. The test is on the combined total,
    // so a sum that passes shows both lists even when one part alone would not.
    var ingresos = NumericUtils.bgAdd(valores.getIngresos(),valores.getPublico());
    if(NumericUtils.gtZero(ingresos)) {
      data.add(item=new CalculoImpuestosDirectoConcepto("Ingresos Cobrados",ingresos));
      for(CalculoComprobanteDto cfdi : valores.getIngresosList())
        item.getCfdis().add(new CalculoImpuestosDirectoCfdi(cfdi));
      for(CalculoComprobanteDto cfdi : valores.getPublicoList())
        item.getCfdis().add(new CalculoImpuestosDirectoCfdi(cfdi));
    }
    if(NumericUtils.gtZero(valores.getEgresos())) {
      data.add(item=new CalculoImpuestosDirectoConcepto("Egresos Pagados",valores.getEgresos()));
      for(CalculoComprobanteDto cfdi : valores.getEgresosList())
        item.getCfdis().add(new CalculoImpuestosDirectoCfdi(cfdi));
    }
    // With "__349__" on, the IVA paid CFDIs appear here as an expense and again in the later "IVA
    // Pagado" concept, which has no flag. With the flag off they appear only in that later
    // concept.
    if(ivaSobrePago && (NumericUtils.gtZero(valores.getIva8Pagado()) || NumericUtils.gtZero(valores.getIva16Pagado()))) {
      data.add(item=new CalculoImpuestosDirectoConcepto("Egresos por Pago de IVA",NumericUtils.bgAdd(valores.getIva8Pagado(),valores.getIva16Pagado())));
      for(CalculoComprobanteDto cfdi : valores.getIva8PagadoList())
        item.getCfdis().add(new CalculoImpuestosDirectoCfdi(cfdi));
      for(CalculoComprobanteDto cfdi : valores.getIva16PagadoList())
        item.getCfdis().add(new CalculoImpuestosDirectoCfdi(cfdi));
    }
    // Here the flag and the positive test share one condition, which behaves like the nested ifs
    // of buildDirectoReport.
    if(!omitirIeps && NumericUtils.gtZero(valores.getIepsPagado())) {
      data.add(item=new CalculoImpuestosDirectoConcepto("Egresos por Pago de IEPS",valores.getIepsPagado()));
      for(CalculoComprobanteDto cfdi : valores.getIepsPagadoList())
        item.getCfdis().add(new CalculoImpuestosDirectoCfdi(cfdi));
    }
    if(!omitirIsh && NumericUtils.gtZero(valores.getIshPagado())) {
      data.add(item=new CalculoImpuestosDirectoConcepto("Egresos por Pago de ISH",valores.getIshPagado()));
      for(CalculoComprobanteDto cfdi : valores.getIshPagadoList())
        item.getCfdis().add(new CalculoImpuestosDirectoCfdi(cfdi));
    }
    if(NumericUtils.gtZero(valores.getOtrosImpuestosPagado())) {
      data.add(item=new CalculoImpuestosDirectoConcepto("Egresos por Pago de Otros Impuestos",valores.getOtrosImpuestosPagado()));
      for(CalculoComprobanteDto cfdi : valores.getOtrosImpuestosPagadoList())
        item.getCfdis().add(new CalculoImpuestosDirectoCfdi(cfdi));
    }
    // The payroll blocks from here on require "__366__". ISR que me Retuvieron and ISR Compensado
    // are the exceptions and are listed whenever positive.
    if(incluirNominas && (NumericUtils.gtZero(valores.getGastosNomina()))) {
      data.add(item=new CalculoImpuestosDirectoConcepto("Gastos de Nómina",valores.getGastosNomina()));
      for(CalculoComprobanteDto cfdi : valores.getGastosNominaList())
        item.getCfdis().add(new CalculoImpuestosDirectoCfdi(cfdi));
    }
    if(incluirNominas && (NumericUtils.gtZero(valores.getPtu()))) {
      data.add(item=new CalculoImpuestosDirectoConcepto("PTU",valores.getPtu()));
      for(CalculoComprobanteDto cfdi : valores.getPtuList())
        item.getCfdis().add(new CalculoImpuestosDirectoCfdi(cfdi));
    }
    if(NumericUtils.gtZero(valores.getIsrQueMeRetuvieron())) {
      data.add(item=new CalculoImpuestosDirectoConcepto("ISR que me Retuvieron",valores.getIsrQueMeRetuvieron()));
      for(CalculoComprobanteDto cfdi : valores.getIsrQueMeRetuvieronList())
        item.getCfdis().add(new CalculoImpuestosDirectoCfdi(cfdi));
    }
    if(incluirNominas && (NumericUtils.gtZero(valores.getIsrRetenidoSueldos()))) {
      data.add(item=new CalculoImpuestosDirectoConcepto("ISR Retenido por Sueldos",valores.getIsrRetenidoSueldos()));
      for(CalculoComprobanteDto cfdi : valores.getIsrRetenidoSueldosList())
        item.getCfdis().add(new CalculoImpuestosDirectoCfdi(cfdi));
    }
    if(incluirNominas && (NumericUtils.gtZero(valores.getIsrReintegrado()))) {
      data.add(item=new CalculoImpuestosDirectoConcepto("Reintegro de ISR",valores.getIsrReintegrado()));
      for(CalculoComprobanteDto cfdi : valores.getIsrReintegradoList())
        item.getCfdis().add(new CalculoImpuestosDirectoCfdi(cfdi));
    }
    // ISR Compensado is not gated by "__366__", so it can be listed even when the payroll concepts
    // and the Empleados section are absent.
    if(NumericUtils.gtZero(valores.getIsrCompensado())) {
      data.add(item=new CalculoImpuestosDirectoConcepto("ISR Compensado",valores.getIsrCompensado()));
      for(CalculoComprobanteDto cfdi : valores.getIsrCompensadoList())
        item.getCfdis().add(new CalculoImpuestosDirectoCfdi(cfdi));
    }
    if(incluirNominas && (NumericUtils.gtZero(valores.getSubsidioEmpleo()))) {
      data.add(item=new CalculoImpuestosDirectoConcepto("Subsidio al Empleo",valores.getSubsidioEmpleo()));
      for(CalculoComprobanteDto cfdi : valores.getSubsidioEmpleoList())
        item.getCfdis().add(new CalculoImpuestosDirectoCfdi(cfdi));
    }
    if(incluirNominas && (NumericUtils.gtZero(valores.getImss()))) {
      data.add(item=new CalculoImpuestosDirectoConcepto("IMSS",valores.getImss()));
      for(CalculoComprobanteDto cfdi : valores.getImssList())
        item.getCfdis().add(new CalculoImpuestosDirectoCfdi(cfdi));
    }
    if(incluirNominas && (NumericUtils.gtZero(valores.getInfonavit()))) {
      data.add(item=new CalculoImpuestosDirectoConcepto("Infonavit",valores.getInfonavit()));
      for(CalculoComprobanteDto cfdi : valores.getInfonavitList())
        item.getCfdis().add(new CalculoImpuestosDirectoCfdi(cfdi));
    }
    if(incluirNominas && (NumericUtils.gtZero(valores.getFonacot()))) {
      data.add(item=new CalculoImpuestosDirectoConcepto("Fonacot",valores.getFonacot()));
      for(CalculoComprobanteDto cfdi : valores.getFonacotList())
        item.getCfdis().add(new CalculoImpuestosDirectoCfdi(cfdi));
    }
    if(incluirNominas && (NumericUtils.gtZero(valores.getNominaExento()))) {
      data.add(item=new CalculoImpuestosDirectoConcepto("Per. Exentas",valores.getNominaExento()));
      for(CalculoComprobanteDto cfdi : valores.getNominaExentoList())
        item.getCfdis().add(new CalculoImpuestosDirectoCfdi(cfdi));
    }
    if(incluirNominas && (NumericUtils.gtZero(valores.getNominaExentoAl47()))) {
      data.add(item=new CalculoImpuestosDirectoConcepto("Per. Exentas Ded. al 47%",valores.getNominaExentoAl47()));
      for(CalculoComprobanteDto cfdi : valores.getNominaExentoAl47List())
        item.getCfdis().add(new CalculoImpuestosDirectoCfdi(cfdi));
    }
    if(incluirNominas && (NumericUtils.gtZero(valores.getNominaExentoAl53()))) {
      data.add(item=new CalculoImpuestosDirectoConcepto("Per. Exentas Ded. al 53%",valores.getNominaExentoAl53()));
      for(CalculoComprobanteDto cfdi : valores.getNominaExentoAl53List())
        item.getCfdis().add(new CalculoImpuestosDirectoCfdi(cfdi));
    }
    // IVA charged combines the 8% and 16% amounts and lists the 8% CFDIs first. The IVA concepts
    // are added even when "__349__" drops the IVA section below, so their lists can appear with no
    // IVA summary rows.
    if((NumericUtils.gtZero(valores.getIva8Cobrado()) || NumericUtils.gtZero(valores.getIva16Cobrado()))) {
      data.add(item=new CalculoImpuestosDirectoConcepto("IVA Cobrado",NumericUtils.bgAdd(valores.getIva8Cobrado(),valores.getIva16Cobrado())));
      for(CalculoComprobanteDto cfdi : valores.getIva8CobradoList())
        item.getCfdis().add(new CalculoImpuestosDirectoCfdi(cfdi));
      for(CalculoComprobanteDto cfdi : valores.getIva16CobradoList())
        item.getCfdis().add(new CalculoImpuestosDirectoCfdi(cfdi));
    }
    // IVA Pagado has no flag. It is listed whenever either rate amount is positive, independently
    // of the flagged expense concept above.
    if((NumericUtils.gtZero(valores.getIva8Pagado()) || NumericUtils.gtZero(valores.getIva16Pagado()))) {
      data.add(item=new CalculoImpuestosDirectoConcepto("IVA Pagado",NumericUtils.bgAdd(valores.getIva8Pagado(),valores.getIva16Pagado())));
      for(CalculoComprobanteDto cfdi : valores.getIva8PagadoList())
        item.getCfdis().add(new CalculoImpuestosDirectoCfdi(cfdi));
      for(CalculoComprobanteDto cfdi : valores.getIva16PagadoList())
        item.getCfdis().add(new CalculoImpuestosDirectoCfdi(cfdi));
    }
    // IVA withheld by others closes the concept list, with its own getter and CFDI list.
    if(NumericUtils.gtZero(valores.getIvaQueMeRetuvieron())) {
      data.add(item=new CalculoImpuestosDirectoConcepto("IVA que me Retuvieron",valores.getIvaQueMeRetuvieron()));
      for(CalculoComprobanteDto cfdi : valores.getIvaQueMeRetuvieronList())
        item.getCfdis().add(new CalculoImpuestosDirectoCfdi(cfdi));
    }
    // The saved JSON is read only after every concept is built. As in the Arrendamiento report,
    // the rows pass null accumulated values, except the exempt-pay rows of the Empleados section,
    // which still pass their Acum keys although accumulations are turned off.
    var valor = VentaJsonUtils.parseJsonOrEmpty(calculoImpuestos.getValores());
    var pares = new ArrayList<CalculoImpuestosTituloPar>();
    CalculoImpuestosTituloPar titulo;
    pares.add(titulo=new CalculoImpuestosTituloPar("Cálculo de ISR"));
    // Income reads the same isrIngresosCobrados and isrIngresosTotal keys as Arrendamiento, each
    // from its own saved row.
    titulo.getPares().add(new CalculoImpuestosPar("Ingresos Realizados","+",CfdiReportUtils.getJsonBigDecimal(valor,"isrIngresosCobrados"),null,false));
    titulo.getPares().add(new CalculoImpuestosPar("Total Ingresos","=",CfdiReportUtils.getJsonBigDecimal(valor,"isrIngresosTotal"),null,true));
    titulo.getPares().add(new CalculoImpuestosPar("Egresos Realizados","+",CfdiReportUtils.getJsonBigDecimal(valor,"isrEgresosPagados"),null,false));
    // The IVA, IEPS and ISH paid rows follow the same flags as their concepts. Note that IVA's
    // sense is reversed: its row is shown when "__349__" is true.
    if(ivaSobrePago)
      titulo.getPares().add(new CalculoImpuestosPar("IVA Pagado","+",CfdiReportUtils.getJsonBigDecimal(valor,"isrEgresosIvaPagado"),null,false));
    if(!omitirIeps)
      titulo.getPares().add(new CalculoImpuestosPar("IEPS Pagado","+",CfdiReportUtils.getJsonBigDecimal(valor,"isrEgresosIepsPagado"),null,false));
    if(!omitirIsh)
      titulo.getPares().add(new CalculoImpuestosPar("ISH Pagado","+",CfdiReportUtils.getJsonBigDecimal(valor,"isrEgresosIshPagado"),null,false));
    titulo.getPares().add(new CalculoImpuestosPar("Otros Impuestos Pagado","+",CfdiReportUtils.getJsonBigDecimal(valor,"isrEgresosOtrosImpuestosPagado"),null,false));
    // Gastos Nómina, and the PTU row further down, are added only with "__366__". Otras
    // Deducciones and Total Egresos are always read.
    if(incluirNominas)
      titulo.getPares().add(new CalculoImpuestosPar("Gastos Nómina","+",CfdiReportUtils.getJsonBigDecimal(valor,"isrGastosNomina"),null,false));
    titulo.getPares().add(new CalculoImpuestosPar("Otras Deducciones","+",CfdiReportUtils.getJsonBigDecimal(valor,"isrOtrasDeducciones"),null,false));
    titulo.getPares().add(new CalculoImpuestosPar("Total Egresos","=",CfdiReportUtils.getJsonBigDecimal(valor,"isrEgresosTotal"),null,true));
    // Two rows add expense differences, for this period and for earlier periods
    // (isrDifGastosMayores, isrDifGastosMayoresPeriodosAnteriores). They sit between Total Egresos
    // and Utilidad Fiscal and are saved values.
    titulo.getPares().add(new CalculoImpuestosPar("Dif. Gastos Mayores","+",CfdiReportUtils.getJsonBigDecimal(valor,"isrDifGastosMayores"),null,false));
    titulo.getPares().add(new CalculoImpuestosPar("Dif. Gastos Mayores Per. Ant.","+",CfdiReportUtils.getJsonBigDecimal(valor,"isrDifGastosMayoresPeriodosAnteriores"),null,false));
    // PTU carries "-" in this report, while the directo report labels it "+".
    if(incluirNominas)
      titulo.getPares().add(new CalculoImpuestosPar("PTU","-",CfdiReportUtils.getJsonBigDecimal(valor,"isrPtu"),null,false));
    // The tariff rows that follow carry month values, unlike the directo report, where the same
    // labels carry only accumulated values.
    titulo.getPares().add(new CalculoImpuestosPar("Utilidad Fiscal","=",CfdiReportUtils.getJsonBigDecimal(valor,"isrUtilidad"),null,true));
    titulo.getPares().add(new CalculoImpuestosPar("Límite Inferior","-",CfdiReportUtils.getJsonBigDecimal(valor,"isrLimiteInferior"),null,false));
    titulo.getPares().add(new CalculoImpuestosPar("Base Excedente","=",CfdiReportUtils.getJsonBigDecimal(valor,"isrBaseExcedente"),null,false));
    titulo.getPares().add(new CalculoImpuestosPar("% Excedente","x",CfdiReportUtils.getJsonBigDecimal(valor,"isrPorcentajeExcedente"),null,false));
    titulo.getPares().add(new CalculoImpuestosPar("Excedente","=",CfdiReportUtils.getJsonBigDecimal(valor,"isrExcedente"),null,false));
    titulo.getPares().add(new CalculoImpuestosPar("Cuota Fija","+",CfdiReportUtils.getJsonBigDecimal(valor,"isrCuotaFija"),null,false));
    titulo.getPares().add(new CalculoImpuestosPar("ISR Determinado","=",CfdiReportUtils.getJsonBigDecimal(valor,"isrDeterminado"),null,true));
    // The row labelled ISR que me Retuvieron reads isrRetenido. Tasa Reducción reads
    // isrTasaReduccion and is shown with a minus sign on the way to ISR por Pagar.
    titulo.getPares().add(new CalculoImpuestosPar("ISR que me Retuvieron","-",CfdiReportUtils.getJsonBigDecimal(valor,"isrRetenido"),null,false));
    titulo.getPares().add(new CalculoImpuestosPar("Tasa Reducción (%)","-",CfdiReportUtils.getJsonBigDecimal(valor,"isrTasaReduccion"),null,false));
    titulo.getPares().add(new CalculoImpuestosPar("ISR por Pagar","=",CfdiReportUtils.getJsonBigDecimal(valor,"isrPorPagar"),null,true));
    // The Empleados section exists only with "__366__". It reads keys with the empleados prefix,
    // not the isr-prefixed payroll keys that the directo report reads.
    if(incluirNominas) {
      pares.add(titulo=new CalculoImpuestosTituloPar("Empleados"));
      titulo.getPares().add(new CalculoImpuestosPar("ISR Retenido por Sueldos","=",CfdiReportUtils.getJsonBigDecimal(valor,"empleadosIsr"),null,false));
      titulo.getPares().add(new CalculoImpuestosPar("Reintegro de ISR","=",CfdiReportUtils.getJsonBigDecimal(valor,"empleadosReintegroIsr"),null,false));
      titulo.getPares().add(new CalculoImpuestosPar("Compensanción de ISR","=",CfdiReportUtils.getJsonBigDecimal(valor,"empleadosCompensacionIsr"),null,false));
      titulo.getPares().add(new CalculoImpuestosPar("ISR por Sueldos Neto","=",CfdiReportUtils.getJsonBigDecimal(valor,"empleadosIsrNeto"),null,true));
      titulo.getPares().add(new CalculoImpuestosPar("Subsidio al Empleo","=",CfdiReportUtils.getJsonBigDecimal(valor,"empleadosSubsidio"),null,false));
      titulo.getPares().add(new CalculoImpuestosPar("IMSS","=",CfdiReportUtils.getJsonBigDecimal(valor,"empleadosImss"),null,false));
      titulo.getPares().add(new CalculoImpuestosPar("Infonavit","=",CfdiReportUtils.getJsonBigDecimal(valor,"empleadosInfonavit"),null,false));
      titulo.getPares().add(new CalculoImpuestosPar("Fonacot","=",CfdiReportUtils.getJsonBigDecimal(valor,"empleadosFonacot"),null,false));
      // These three rows pass their Acum keys as accumulated values. buildReport receives false
      // for accumulations in this report.
      titulo.getPares().add(new CalculoImpuestosPar("Per. Exentas","=",CfdiReportUtils.getJsonBigDecimal(valor,"perExentasTrabajador"),CfdiReportUtils.getJsonBigDecimal(valor,"perExentasTrabajadorAcum"),false));
      titulo.getPares().add(new CalculoImpuestosPar("Per. Exentas Ded. al 47%","=",CfdiReportUtils.getJsonBigDecimal(valor,"perExentasTrabajadorDedAl47"),CfdiReportUtils.getJsonBigDecimal(valor,"perExentasTrabajadorDedAl47Acum"),false));
      titulo.getPares().add(new CalculoImpuestosPar("Per. Exentas Ded. al 53%","=",CfdiReportUtils.getJsonBigDecimal(valor,"perExentasTrabajadorDedAl53"),CfdiReportUtils.getJsonBigDecimal(valor,"perExentasTrabajadorDedAl53Acum"),false));
    }
    // The IVA section is built only when IVA paid is not folded into ISR, that is, with "__349__"
    // off. "__362__" then picks between the full rate-by-rate breakdown and the four public-sales
    // rows.
    if(!ivaSobrePago) {
      pares.add(titulo=new CalculoImpuestosTituloPar("Cálculo de IVA"));
      if(!simplificadaSinIva) {
        titulo.getPares().add(new CalculoImpuestosPar("Ingresos Público", "+", CfdiReportUtils.getJsonBigDecimal(valor, "ivaIngresosPublico"), null, false));
        titulo.getPares().add(new CalculoImpuestosPar("Ingresos Tasa 16%", "+", CfdiReportUtils.getJsonBigDecimal(valor, "ivaIngresosCobradosTasaGeneral"), null, false));
        titulo.getPares().add(new CalculoImpuestosPar("Ingresos Tasa 8%", "+", CfdiReportUtils.getJsonBigDecimal(valor, "ivaIngresosCobradosTasa8"), null, false));
        titulo.getPares().add(new CalculoImpuestosPar("Ingresos Tasa 0%", "+", CfdiReportUtils.getJsonBigDecimal(valor, "ivaIngresosCobradosTasaCero"), null, false));
        titulo.getPares().add(new CalculoImpuestosPar("Ingresos Exentos", "+", CfdiReportUtils.getJsonBigDecimal(valor, "ivaIngresosCobradosTasaExenta"), null, false));
        titulo.getPares().add(new CalculoImpuestosPar("Compras y Gastos Tasa 16%", "+", CfdiReportUtils.getJsonBigDecimal(valor, "ivaEgresosPagadosTasaGeneral"), null, false));
        titulo.getPares().add(new CalculoImpuestosPar("Compras y Gastos Tasa 8%", "+", CfdiReportUtils.getJsonBigDecimal(valor, "ivaEgresosPagadosTasa8"), null, false));
        titulo.getPares().add(new CalculoImpuestosPar("Compras y Gastos Tasa 0%", "+", CfdiReportUtils.getJsonBigDecimal(valor, "ivaEgresosPagadosTasaCero"), null, false));
        // The proportion is a saved value shown as a plus row. It is not applied to any amount
        // here.
        titulo.getPares().add(new CalculoImpuestosPar("Proporción Conforme a la LIVA", "+", CfdiReportUtils.getJsonBigDecimal(valor, "ivaProporcion"), null, false));
        titulo.getPares().add(new CalculoImpuestosPar("IVA que te Retuvieron", "+", CfdiReportUtils.getJsonBigDecimal(valor, "ivaRetencionVentas"), null, false));
        titulo.getPares().add(new CalculoImpuestosPar("IVA por Público", "+", CfdiReportUtils.getJsonBigDecimal(valor, "ivaVentasPublico"), null, false));
        titulo.getPares().add(new CalculoImpuestosPar("% Reducción al Público", "+", CfdiReportUtils.getJsonBigDecimal(valor, "ivaTasaReduccion"), null, false));
        titulo.getPares().add(new CalculoImpuestosPar("IVA Cobrado", "+", CfdiReportUtils.getJsonBigDecimal(valor, "ivaTrasladado"), null, false));
        titulo.getPares().add(new CalculoImpuestosPar("IVA Acreditable", "+", CfdiReportUtils.getJsonBigDecimal(valor, "ivaAcreditable"), null, false));
        // IVA a Favor and IVA a Cargo are both read and both flagged as totals, with no condition
        // on which of the two is non-zero.
        titulo.getPares().add(new CalculoImpuestosPar("IVA a Favor", "+", CfdiReportUtils.getJsonBigDecimal(valor, "ivaAFavor"), null, true));
        titulo.getPares().add(new CalculoImpuestosPar("IVA a Cargo", "+", CfdiReportUtils.getJsonBigDecimal(valor, "ivaACargo"), null, true));
        titulo.getPares().add(new CalculoImpuestosPar("IVA a Favor Periodos Anteriores", "-", CfdiReportUtils.getJsonBigDecimal(valor, "ivaAFavorPeriodosAnteriores"), null, false));
        titulo.getPares().add(new CalculoImpuestosPar("IVA a Pagar", "=", CfdiReportUtils.getJsonBigDecimal(valor, "ivaAPagar"), null, true));
      } else {
        // The reduced branch keeps public income, public IVA, its reduction rate and IVA a Cargo.
        // It drops every rate breakdown and the a-favor rows.
        titulo.getPares().add(new CalculoImpuestosPar("Ingresos Público", "+", CfdiReportUtils.getJsonBigDecimal(valor, "ivaIngresosPublico"), null, false));
        titulo.getPares().add(new CalculoImpuestosPar("IVA por Público", "+", CfdiReportUtils.getJsonBigDecimal(valor, "ivaVentasPublico"), null, false));
        titulo.getPares().add(new CalculoImpuestosPar("% Reducción al Público", "+", CfdiReportUtils.getJsonBigDecimal(valor, "ivaTasaReduccion"), null, false));
        titulo.getPares().add(new CalculoImpuestosPar("IVA a Cargo", "+", CfdiReportUtils.getJsonBigDecimal(valor, "ivaACargo"), null, true));
      }
    }
    // The period always spans two months here, month and month plus one, so the header shows both
    // names. From December it shows December and January under the starting year.
    return buildReport(
        "Incorporación Fiscal",
        month,
        month.plusMonths(1),
        data,
        pares,
        false
    );
  }

  /**
   * Builds the monthly Simplificado de Confianza report from the type "P" saved row. It lists
   * income by activity and payroll concepts with their CFDIs, and reads ISR rows that mostly carry
   * both month and accumulated values.
   */
  @Override
  public JasperPrint renderTaxBalance(YearMonth yearMonth) {
    // renderTaxIshReport looks up the same type "P" Simplificado de Confianza row. Both reports
    // need that row to exist and to be fresh.
    List<CalculoImpuestosDto> dtos =
        empresaDataContext
            .calculoImpuestosDao()
            .findByFilters(
                CollectionUtils.toList(
                    new Filter[] {
                      FilterFactory.eq("e.tipo", "P"),
                      FilterFactory.eq("e.aplicapara", "Simplificado de Confianza"),
                      FilterFactory.eq("e.anio", yearMonth.getYear()),
                      FilterFactory.eq(
                          "e.periodicidad", CatalogConstants.monthNameByMonth(yearMonth.getMonth()))
                    }));
    Assert.isTrue(dtos.size() == 1, "El cálculo de impuestos no ha sido realizado");
    CalculoImpuestosDto dto = dtos.get(0);
    Assert.isTrue(
        dto.getUltimoCambio() == null
            || DateUtils.lte(dto.getUltimoCambio(), dto.getUltimoCalculo()),
        "No se puede imprimir por que han habido cambios, por favor recalcule primero");
    // getCalculoSimplificadoDeConfianzaDirecto returns income split by activity: business,
    // professional services, AGAPES, sale of fixed assets and temporary use of goods. This
    // replaces the client and public split of CalculoDirectoDto.
    CalculoSimplificadoDeConfianzaDirectoDto calculoSimplificadoDeConfianza =
        empresaDataContext.calculoImpuestosDao().getCalculoSimplificadoDeConfianzaDirecto(yearMonth, true);
    // Each concept with a positive amount is listed together with its CFDIs
    List<CalculoImpuestosDirectoConcepto> conceptos = new ArrayList<>();
    CalculoImpuestosDirectoConcepto concepto = null;

    // Each activity becomes its own concept only when positive. An activity with no income leaves
    // no entry, but its summary row below still appears.
    if (NumericUtils.gtZero(calculoSimplificadoDeConfianza.getIngresosActividadEmpresarial())) {
      concepto =
          new CalculoImpuestosDirectoConcepto(
              "Actividad Empresarial",
              calculoSimplificadoDeConfianza.getIngresosActividadEmpresarial());
      conceptos.add(concepto);
      for (CalculoComprobanteDto comprobanteDto :
          calculoSimplificadoDeConfianza.getIngresosActividadEmpresarialList()) {
        concepto.getCfdis().add(new CalculoImpuestosDirectoCfdi(comprobanteDto));
      }
    }
    if (NumericUtils.gtZero(calculoSimplificadoDeConfianza.getIngresosServiciosProfesionales())) {
      concepto =
          new CalculoImpuestosDirectoConcepto(
              "Servicios Profesionales",
              calculoSimplificadoDeConfianza.getIngresosServiciosProfesionales());
      conceptos.add(concepto);
      for (CalculoComprobanteDto comprobanteDto :
          calculoSimplificadoDeConfianza.getIngresosServiciosProfesionalesList()) {
        concepto.getCfdis().add(new CalculoImpuestosDirectoCfdi(comprobanteDto));
      }
    }
    if (NumericUtils.gtZero(calculoSimplificadoDeConfianza.getIngresosAgapes())) {
      concepto =
          new CalculoImpuestosDirectoConcepto(
              "Actividades AGAPES", calculoSimplificadoDeConfianza.getIngresosAgapes());
      conceptos.add(concepto);
      for (CalculoComprobanteDto comprobanteDto :
          calculoSimplificadoDeConfianza.getIngresosAgapesList()) {
        concepto.getCfdis().add(new CalculoImpuestosDirectoCfdi(comprobanteDto));
      }
    }
    if (NumericUtils.gtZero(calculoSimplificadoDeConfianza.getIngresosEnajenacionActivosFijos())) {
      concepto =
          new CalculoImpuestosDirectoConcepto(
              "Enajenación de Activos Fijos y Terrenos Propios",
              calculoSimplificadoDeConfianza.getIngresosEnajenacionActivosFijos());
      conceptos.add(concepto);
      for (CalculoComprobanteDto comprobanteDto :
          calculoSimplificadoDeConfianza.getIngresosEnajenacionActivosFijosList()) {
        concepto.getCfdis().add(new CalculoImpuestosDirectoCfdi(comprobanteDto));
      }
    }
    if (NumericUtils.gtZero(calculoSimplificadoDeConfianza.getIngresosUsoGoceTemporalBienes())) {
      concepto =
          new CalculoImpuestosDirectoConcepto(
              "Uso o Goce Temporal de Bienes",
              calculoSimplificadoDeConfianza.getIngresosUsoGoceTemporalBienes());
      conceptos.add(concepto);
      for (CalculoComprobanteDto comprobanteDto :
          calculoSimplificadoDeConfianza.getIngresosUsoGoceTemporalBienesList()) {
        concepto.getCfdis().add(new CalculoImpuestosDirectoCfdi(comprobanteDto));
      }
    }
    // After the five income concepts come only ISR and payroll concepts. No expense concepts are
    // listed in this report.
    if (NumericUtils.gtZero(calculoSimplificadoDeConfianza.getIsrQueMeRetuvieron())) {
      concepto =
          new CalculoImpuestosDirectoConcepto(
              "ISR que me Retuvieron", calculoSimplificadoDeConfianza.getIsrQueMeRetuvieron());
      conceptos.add(concepto);
      for (CalculoComprobanteDto comprobanteDto :
          calculoSimplificadoDeConfianza.getIsrQueMeRetuvieronList()) {
        concepto.getCfdis().add(new CalculoImpuestosDirectoCfdi(comprobanteDto));
      }
    }
    if (NumericUtils.gtZero(calculoSimplificadoDeConfianza.getIsrRetenidoSueldos())) {
      concepto =
          new CalculoImpuestosDirectoConcepto(
              "ISR por Sueldos", calculoSimplificadoDeConfianza.getIsrRetenidoSueldos());
      conceptos.add(concepto);
      for (CalculoComprobanteDto comprobanteDto :
          calculoSimplificadoDeConfianza.getIsrRetenidoSueldosList()) {
        concepto.getCfdis().add(new CalculoImpuestosDirectoCfdi(comprobanteDto));
      }
    }
    if (NumericUtils.gtZero(calculoSimplificadoDeConfianza.getIsrReintegrado())) {
      concepto =
          new CalculoImpuestosDirectoConcepto(
              "Reintegro de ISR", calculoSimplificadoDeConfianza.getIsrReintegrado());
      conceptos.add(concepto);
      for (CalculoComprobanteDto comprobanteDto :
          calculoSimplificadoDeConfianza.getIsrReintegradoList()) {
        concepto.getCfdis().add(new CalculoImpuestosDirectoCfdi(comprobanteDto));
      }
    }
    if (NumericUtils.gtZero(calculoSimplificadoDeConfianza.getIsrCompensado())) {
      concepto =
          new CalculoImpuestosDirectoConcepto(
              "ISR Compensado", calculoSimplificadoDeConfianza.getIsrCompensado());
      conceptos.add(concepto);
      for (CalculoComprobanteDto comprobanteDto :
          calculoSimplificadoDeConfianza.getIsrCompensadoList()) {
        concepto.getCfdis().add(new CalculoImpuestosDirectoCfdi(comprobanteDto));
      }
    }
    if (NumericUtils.gtZero(calculoSimplificadoDeConfianza.getImss())) {
      concepto =
          new CalculoImpuestosDirectoConcepto("IMSS", calculoSimplificadoDeConfianza.getImss());
      conceptos.add(concepto);
      for (CalculoComprobanteDto comprobanteDto : calculoSimplificadoDeConfianza.getImssList()) {
        concepto.getCfdis().add(new CalculoImpuestosDirectoCfdi(comprobanteDto));
      }
    }
    if (NumericUtils.gtZero(calculoSimplificadoDeConfianza.getInfonavit())) {
      concepto =
          new CalculoImpuestosDirectoConcepto(
              "Infonavit", calculoSimplificadoDeConfianza.getInfonavit());
      conceptos.add(concepto);
      // This loop and the Fonacot one below have no braces. The single add statement is the whole
      // loop body.
      for (CalculoComprobanteDto comprobanteDto : calculoSimplificadoDeConfianza.getInfonavitList())
        concepto.getCfdis().add(new CalculoImpuestosDirectoCfdi(comprobanteDto));
    }
    if (NumericUtils.gtZero(calculoSimplificadoDeConfianza.getFonacot())) {
      concepto =
          new CalculoImpuestosDirectoConcepto(
              "Fonacot", calculoSimplificadoDeConfianza.getFonacot());
      conceptos.add(concepto);
      for (CalculoComprobanteDto comprobanteDto : calculoSimplificadoDeConfianza.getFonacotList())
        concepto.getCfdis().add(new CalculoImpuestosDirectoCfdi(comprobanteDto));
    }
    if (NumericUtils.gtZero(calculoSimplificadoDeConfianza.getNominaExento())) {
      concepto =
          new CalculoImpuestosDirectoConcepto(
              "Per. Exentas", calculoSimplificadoDeConfianza.getNominaExento());
      conceptos.add(concepto);
      for (CalculoComprobanteDto comprobanteDto :
          calculoSimplificadoDeConfianza.getNominaExentoList()) {
        concepto.getCfdis().add(new CalculoImpuestosDirectoCfdi(comprobanteDto));
      }
    }
    if (NumericUtils.gtZero(calculoSimplificadoDeConfianza.getNominaExentoAl47())) {
      concepto =
          new CalculoImpuestosDirectoConcepto(
              "Per. Exentas Ded. al 47%", calculoSimplificadoDeConfianza.getNominaExentoAl47());
      conceptos.add(concepto);
      for (CalculoComprobanteDto comprobanteDto :
          calculoSimplificadoDeConfianza.getNominaExentoAl47List()) {
        concepto.getCfdis().add(new CalculoImpuestosDirectoCfdi(comprobanteDto));
      }
    }
    if (NumericUtils.gtZero(calculoSimplificadoDeConfianza.getNominaExentoAl53())) {
      concepto =
          new CalculoImpuestosDirectoConcepto(
              "Per. Exentas Ded. al 53%", calculoSimplificadoDeConfianza.getNominaExentoAl53());
      conceptos.add(concepto);
      for (CalculoComprobanteDto comprobanteDto :
          calculoSimplificadoDeConfianza.getNominaExentoAl53List()) {
        concepto.getCfdis().add(new CalculoImpuestosDirectoCfdi(comprobanteDto));
      }
    }

    // DATOS DEL CÁLCULO
    JSONObject valores = VentaJsonUtils.parseJsonOrEmpty(dto.getValores());
    List<CalculoImpuestosTituloPar> tituloPars = new ArrayList<>();
    CalculoImpuestosTituloPar tituloPar = null;
    tituloPar = new CalculoImpuestosTituloPar("Cálculo de ISR");
    tituloPars.add(tituloPar);
    // The Actividad Empresarial row combines two keys, isrIngresosActEmpr and isrIngresosCobrados,
    // with CfdiReportUtils.sumAmounts. The Acum pair is combined the same way for the accumulated
    // column.
    BigDecimal ingresosIsr =
        CfdiReportUtils.sumAmounts(
            CfdiReportUtils.getJsonBigDecimal(valores, "isrIngresosActEmpr"),
            new BigDecimal[] {CfdiReportUtils.getJsonBigDecimal(valores, "isrIngresosCobrados")});
    BigDecimal ingresosIsrAcum =
        CfdiReportUtils.sumAmounts(
            CfdiReportUtils.getJsonBigDecimal(valores, "isrIngresosActEmprAcum"),
            new BigDecimal[] {
              CfdiReportUtils.getJsonBigDecimal(valores, "isrIngresosCobradosAcum")
            });
    // The combined pair feeds the first row. The other four activity rows each read their own
    // month and Acum keys.
    tituloPar
        .getPares()
        .add(
            new CalculoImpuestosPar(
                "Actividad Empresarial", "+", ingresosIsr, ingresosIsrAcum, false));
    tituloPar
        .getPares()
        .add(
            new CalculoImpuestosPar(
                "Servicios Profesionales",
                "+",
                CfdiReportUtils.getJsonBigDecimal(valores, "isrIngresosServProf"),
                CfdiReportUtils.getJsonBigDecimal(valores, "isrIngresosServProfAcum"),
                false));
    tituloPar
        .getPares()
        .add(
            new CalculoImpuestosPar(
                "Actividades AGAPES",
                "+",
                CfdiReportUtils.getJsonBigDecimal(valores, "isrIngresosAgapes"),
                CfdiReportUtils.getJsonBigDecimal(valores, "isrIngresosAgapesAcum"),
                false));
    tituloPar
        .getPares()
        .add(
            new CalculoImpuestosPar(
                "Enajenación de Activos Fijos y Terrenos Propios",
                "+",
                CfdiReportUtils.getJsonBigDecimal(valores, "isrIngresosEnaActFijos"),
                CfdiReportUtils.getJsonBigDecimal(valores, "isrIngresosEnaActFijosAcum"),
                false));
    tituloPar
        .getPares()
        .add(
            new CalculoImpuestosPar(
                "Uso o Goce Temporal de Bienes",
                "+",
                CfdiReportUtils.getJsonBigDecimal(valores, "isrIngresosUsoGoceTemp"),
                CfdiReportUtils.getJsonBigDecimal(valores, "isrIngresosUsoGoceTempAcum"),
                false));
    // Ingresos Adicionales has no concept list above it. Its amount exists only in the saved JSON.
    tituloPar
        .getPares()
        .add(
            new CalculoImpuestosPar(
                "Ingresos Adicionales",
                "+",
                CfdiReportUtils.getJsonBigDecimal(valores, "isrIngresosAdicionales"),
                CfdiReportUtils.getJsonBigDecimal(valores, "isrIngresosAdicionalesAcum"),
                false));
    tituloPar
        .getPares()
        .add(
            new CalculoImpuestosPar(
                "Total Ingresos",
                "=",
                CfdiReportUtils.getJsonBigDecimal(valores, "isrTotalIngresos"),
                CfdiReportUtils.getJsonBigDecimal(valores, "isrTotalIngresosAcum"),
                true));
    // Base Gravable, Tasa Aplicable, Impuesto Mensual and Impuesto a Cargo carry only a month
    // value. The tax is shown as base times a rate ("x") rather than the lower-limit tariff steps
    // of the directo report.
    tituloPar
        .getPares()
        .add(
            new CalculoImpuestosPar(
                "Base Gravable",
                "=",
                CfdiReportUtils.getJsonBigDecimal(valores, "isrBaseGravable"),
                null,
                false));
    tituloPar
        .getPares()
        .add(
            new CalculoImpuestosPar(
                "Tasa Aplicable",
                "x",
                CfdiReportUtils.getJsonBigDecimal(valores, "isrTasaAplicable"),
                null,
                false));
    // Impuesto Mensual reads isrDeterminado, the same key that the directo report shows as ISR
    // Causado.
    tituloPar
        .getPares()
        .add(
            new CalculoImpuestosPar(
                "Impuesto Mensual",
                "=",
                CfdiReportUtils.getJsonBigDecimal(valores, "isrDeterminado"),
                null,
                true));
    tituloPar
        .getPares()
        .add(
            new CalculoImpuestosPar(
                "ISR Retenido",
                "-",
                CfdiReportUtils.getJsonBigDecimal(valores, "isrRetenido"),
                CfdiReportUtils.getJsonBigDecimal(valores, "isrRetenidoAcum"),
                false));
    // Impuesto a Cargo reads isrPorPagar and is the last row with an arithmetic sign. Payroll
    // information follows.
    tituloPar
        .getPares()
        .add(
            new CalculoImpuestosPar(
                "Impuesto a Cargo",
                "=",
                CfdiReportUtils.getJsonBigDecimal(valores, "isrPorPagar"),
                null,
                true));
    // The payroll rows after Impuesto a Cargo are informational "=" rows with both columns. ISR
    // por Sueldos Neto is again the only total among them.
    tituloPar
        .getPares()
        .add(
            new CalculoImpuestosPar(
                "ISR por Sueldos",
                "=",
                CfdiReportUtils.getJsonBigDecimal(valores, "isrSueldos"),
                CfdiReportUtils.getJsonBigDecimal(valores, "isrSueldosAcum"),
                false));
    tituloPar
        .getPares()
        .add(
            new CalculoImpuestosPar(
                "Reintegro de ISR",
                "=",
                CfdiReportUtils.getJsonBigDecimal(valores, "isrReintegrado"),
                CfdiReportUtils.getJsonBigDecimal(valores, "isrReintegradoAcum"),
                false));
    tituloPar
        .getPares()
        .add(
            new CalculoImpuestosPar(
                "Compensanción de ISR",
                "=",
                CfdiReportUtils.getJsonBigDecimal(valores, "isrCompensado"),
                CfdiReportUtils.getJsonBigDecimal(valores, "isrCompensadoAcum"),
                false));
    tituloPar
        .getPares()
        .add(
            new CalculoImpuestosPar(
                "ISR por Sueldos Neto",
                "=",
                CfdiReportUtils.getJsonBigDecimal(valores, "isrSueldosNeto"),
                CfdiReportUtils.getJsonBigDecimal(valores, "isrSueldosNetoAcum"),
                true));
    tituloPar
        .getPares()
        .add(
            new CalculoImpuestosPar(
                "IMSS",
                "=",
                CfdiReportUtils.getJsonBigDecimal(valores, "imss"),
                CfdiReportUtils.getJsonBigDecimal(valores, "imssAcum"),
                false));

    tituloPar
        .getPares()
        .add(
            new CalculoImpuestosPar(
                "Infonavit",
                "=",
                CfdiReportUtils.getJsonBigDecimal(valores, "infonavit"),
                CfdiReportUtils.getJsonBigDecimal(valores, "infonavitAcum"),
                false));

    tituloPar
        .getPares()
        .add(
            new CalculoImpuestosPar(
                "Fonacot",
                "=",
                CfdiReportUtils.getJsonBigDecimal(valores, "fonacot"),
                CfdiReportUtils.getJsonBigDecimal(valores, "fonacotAcum"),
                false));

    tituloPar
        .getPares()
        .add(
            new CalculoImpuestosPar(
                "Per. Exentas",
                "=",
                CfdiReportUtils.getJsonBigDecimal(valores, "perExentasTrabajador"),
                CfdiReportUtils.getJsonBigDecimal(valores, "perExentasTrabajadorAcum"),
                false));

    tituloPar
        .getPares()
        .add(
            new CalculoImpuestosPar(
                "Per. Exentas Ded. al 47%",
                "=",
                CfdiReportUtils.getJsonBigDecimal(valores, "perExentasTrabajadorDedAl47"),
                CfdiReportUtils.getJsonBigDecimal(valores, "perExentasTrabajadorDedAl47Acum"),
                false));

    tituloPar
        .getPares()
        .add(
            new CalculoImpuestosPar(
                "Per. Exentas Ded. al 53%",
                "=",
                CfdiReportUtils.getJsonBigDecimal(valores, "perExentasTrabajadorDedAl53"),
                CfdiReportUtils.getJsonBigDecimal(valores, "perExentasTrabajadorDedAl53Acum"),
                false));

    // Passes true so that the accumulated values filled for the income, ISR retained and payroll
    // rows are carried into the template.
    return buildReport("Simplificado de Confianza", yearMonth, null, conceptos, tituloPars, true);
  }

    // Builds the direct tax calculation reports for "Personas Morales".
    @Override
    public JasperPrint renderTaxIvaReport(YearMonth period) {
        // Finds the type "P" Personas Morales row with findAll. renderTaxIepsReport, through
        // buildDirectoReport, requires the same row, so both reports depend on one saved
        // calculation.
        List<CalculoImpuestosDto> maybeCalculo = empresaDataContext.calculoImpuestosDao().findAll(CollectionUtils.toList(
                FilterFactory.eq("e.tipo", "P"),
                FilterFactory.eq("e.aplicapara", "Personas Morales"),
                FilterFactory.eq("e.anio", period.getYear()),
                FilterFactory.eq("e.periodicidad", CatalogConstants.monthNameByMonth(period.getMonth()))));
        Assert.isTrue(maybeCalculo.size() == 1, "El cálculo de impuestos no ha sido realizado");
        CalculoImpuestosDto calculo = maybeCalculo.get(0);
        Assert.isTrue(calculo.getUltimoCambio() == null || DateUtils.lte(calculo.getUltimoCambio(), calculo.getUltimoCalculo()),
                "No se puede imprimir por que han habido cambios, por favor recalcule primero");
        // calculoDirectoCoeficiente supplies income and payroll lists only. The rows below apply a
        // coefficient to total income instead of subtracting expenses.
        CalculoDirectoDto directo = empresaDataContext.calculoImpuestosDao().calculoDirectoCoeficiente(period, true);

        List<CalculoImpuestosDirectoConcepto> conceptList = new ArrayList<>();
        CalculoImpuestosDirectoConcepto concept = null;

        // Public income is listed before client income here, the reverse of buildDirectoReport's
        // order.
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
        // "ISR que Retuve" uses getIsrQueRetuve, a different getter from the "ISR que me
        // Retuvieron" used by the other reports.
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
            // IMSS, Infonavit and Fonacot are labelled "Retención de" here. The getters are the
            // same ones that other reports list under the bare names.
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

        JSONObject json = VentaJsonUtils.parseJsonOrEmpty(calculo.getValores());

        List<CalculoImpuestosTituloPar> parList = new ArrayList<>();
        CalculoImpuestosTituloPar impuesto;

        // Calculo de Impuestos

        parList.add(impuesto = new CalculoImpuestosTituloPar("Cálculo de ISR"));
        // The income rows include exchange gains and yields (isrGananciaCambiaria,
        // isrRendimientos), which no other report in this class reads.
        impuesto.getPares().add(new CalculoImpuestosPar("Ingresos por Público", "+", CfdiReportUtils.getJsonBigDecimal(json, "isrIngresosPublico"),CfdiReportUtils.getJsonBigDecimal(json, "isrIngresosPublicoAcum"), false));
        impuesto.getPares().add(new CalculoImpuestosPar("Ingresos por Clientes", "+", CfdiReportUtils.getJsonBigDecimal(json, "isrIngresosClientes"), CfdiReportUtils.getJsonBigDecimal(json, "isrIngresosClientesAcum"), false));
        impuesto.getPares().add(new CalculoImpuestosPar("Ganancia Cambiaria", "+", CfdiReportUtils.getJsonBigDecimal(json, "isrGananciaCambiaria"), CfdiReportUtils.getJsonBigDecimal(json, "isrGananciaCambiariaAcum"), false));
        impuesto.getPares().add(new CalculoImpuestosPar("Rendimientos", "+", CfdiReportUtils.getJsonBigDecimal(json, "isrRendimientos"), CfdiReportUtils.getJsonBigDecimal(json, "isrRendimientosAcum"), false));
        impuesto.getPares().add(new CalculoImpuestosPar("Otros Ingresos", "+", CfdiReportUtils.getJsonBigDecimal(json, "isrOtrosIngresos"), CfdiReportUtils.getJsonBigDecimal(json, "isrOtrosIngresosAcum"), false));
        impuesto.getPares().add(new CalculoImpuestosPar("Total Ingresos", "=", CfdiReportUtils.getJsonBigDecimal(json, "isrTotalIngresos"), CfdiReportUtils.getJsonBigDecimal(json, "isrTotalIngresosAcum"), true));
        // Coeficiente de Utilidad and Utilidad Fiscal carry only accumulated values. Read in
        // order, accumulated income of 1,000,000 with a coefficient of 0.2 reads as 200,000, but
        // both are saved keys, not computed here.
        impuesto.getPares().add(new CalculoImpuestosPar("Coeficiente de Utilidad", "x", null, CfdiReportUtils.getJsonBigDecimal(json, "isrCoeficiente"), false));
        impuesto.getPares().add(new CalculoImpuestosPar("Utilidad Fiscal", "=", null, CfdiReportUtils.getJsonBigDecimal(json, "isrUtilidadFiscal"), true));
        // Inventario Acumulable is added, and PTU and losses are subtracted, before Base Gravable.
        // The PTU row reads isrEstimuloFiscalPorPtu despite its "Pago de PTU" label.
        impuesto.getPares().add(new CalculoImpuestosPar("Inventario Acumulable", "+", CfdiReportUtils.getJsonBigDecimal(json, "isrInventarioAcumulable"), CfdiReportUtils.getJsonBigDecimal(json, "isrInventarioAcumulableAcum"), false));
        impuesto.getPares().add(new CalculoImpuestosPar("Pérdidas Fiscales", "-", CfdiReportUtils.getJsonBigDecimal(json, "isrPerdidasFiscales"), CfdiReportUtils.getJsonBigDecimal(json, "isrPerdidasFiscalesAcum"), false));
        impuesto.getPares().add(new CalculoImpuestosPar("Pago de PTU", "-", CfdiReportUtils.getJsonBigDecimal(json, "isrEstimuloFiscalPorPtu"), CfdiReportUtils.getJsonBigDecimal(json, "isrEstimuloFiscalPorPtuAcum"), false));
        impuesto.getPares().add(new CalculoImpuestosPar("Base Gravable", "=", null, CfdiReportUtils.getJsonBigDecimal(json, "isrBaseGravable"), true));
        // The tax is the base times a single rate ("x"), not the lower-limit tariff of the directo
        // report. Both values are accumulated only.
        impuesto.getPares().add(new CalculoImpuestosPar("Tasa de Impuesto", "x", null, CfdiReportUtils.getJsonBigDecimal(json, "isrTasaImpuesto"), false));
        impuesto.getPares().add(new CalculoImpuestosPar("ISR Determinado", "=", null, CfdiReportUtils.getJsonBigDecimal(json, "isrDeterminado"), true));
        impuesto.getPares().add(new CalculoImpuestosPar("Pagos Provisionales", "-", CfdiReportUtils.getJsonBigDecimal(json, "isrPagosProvisionales"), CfdiReportUtils.getJsonBigDecimal(json, "isrPagosProvisionalesAcum"), false));
        impuesto.getPares().add(new CalculoImpuestosPar("Subsidio al Empleo", "-", CfdiReportUtils.getJsonBigDecimal(json, "isrSubsidioEmpleo"), CfdiReportUtils.getJsonBigDecimal(json, "isrSubsidioEmpleoAcum"), false));
        impuesto.getPares().add(new CalculoImpuestosPar("Otros Acreditamientos", "-", CfdiReportUtils.getJsonBigDecimal(json, "isrOtrosAcreditamientos"), CfdiReportUtils.getJsonBigDecimal(json, "isrOtrosAcreditamientosAcum"), false));
        // Three compensation rows, for ISR, IVA and others, read keys with the isrCompensacion
        // prefix. The informational compensation row further down reads isrCompensado instead.
        impuesto.getPares().add(new CalculoImpuestosPar("ISR Compensado", "-", CfdiReportUtils.getJsonBigDecimal(json, "isrCompensacionIsr"), CfdiReportUtils.getJsonBigDecimal(json, "isrCompensacionIsrAcum"), false));
        impuesto.getPares().add(new CalculoImpuestosPar("IVA Compensado", "-", CfdiReportUtils.getJsonBigDecimal(json, "isrCompensacionIva"), CfdiReportUtils.getJsonBigDecimal(json, "isrCompensacionIvaAcum"), false));
        impuesto.getPares().add(new CalculoImpuestosPar("Otras Compensaciones", "-", CfdiReportUtils.getJsonBigDecimal(json, "isrOtrasCompensaciones"), CfdiReportUtils.getJsonBigDecimal(json, "isrOtrasCompensacionesAcum"), false));
        // ISR por Pagar carries only an accumulated value. The rows after it are informational
        // withholdings with both columns.
        impuesto.getPares().add(new CalculoImpuestosPar("ISR por Pagar", "=", null, CfdiReportUtils.getJsonBigDecimal(json, "isrPorPagar"), true));
        impuesto.getPares().add(new CalculoImpuestosPar("ISR que Retuve", "=", CfdiReportUtils.getJsonBigDecimal(json, "isrQueRetuve"), CfdiReportUtils.getJsonBigDecimal(json, "isrQueRetuveAcum"), false));
        impuesto.getPares().add(new CalculoImpuestosPar("Ret de ISR por Sueldos", "=", CfdiReportUtils.getJsonBigDecimal(json, "isrSueldos"), CfdiReportUtils.getJsonBigDecimal(json, "isrSueldosAcum"), false));
        impuesto.getPares().add(new CalculoImpuestosPar("Reintegro de ISR", "=", CfdiReportUtils.getJsonBigDecimal(json, "isrReintegrado"), CfdiReportUtils.getJsonBigDecimal(json, "isrReintegradoAcum"), false));
        impuesto.getPares().add(new CalculoImpuestosPar("Compensanción de ISR", "=", CfdiReportUtils.getJsonBigDecimal(json, "isrCompensado"), CfdiReportUtils.getJsonBigDecimal(json, "isrCompensadoAcum"), false));
        impuesto.getPares().add(new CalculoImpuestosPar("ISR por Sueldos Neto", "=", CfdiReportUtils.getJsonBigDecimal(json, "isrSueldosNeto"), CfdiReportUtils.getJsonBigDecimal(json, "isrSueldosNetoAcum"), true));
        impuesto.getPares().add(new CalculoImpuestosPar("Subsidio al Empleo", "=", CfdiReportUtils.getJsonBigDecimal(json, "subsidioEmpleo"), CfdiReportUtils.getJsonBigDecimal(json, "subsidioEmpleoAcum"), false));
        impuesto.getPares().add(new CalculoImpuestosPar("Retención de IMSS", "=", CfdiReportUtils.getJsonBigDecimal(json, "imss"), CfdiReportUtils.getJsonBigDecimal(json, "imssAcum"), false));
        impuesto.getPares().add(new CalculoImpuestosPar("Retención de Infonavit", "=", CfdiReportUtils.getJsonBigDecimal(json, "infonavit"), CfdiReportUtils.getJsonBigDecimal(json, "infonavitAcum"), false));
        impuesto.getPares().add(new CalculoImpuestosPar("Retención de Fonacot", "=", CfdiReportUtils.getJsonBigDecimal(json, "fonacot"), CfdiReportUtils.getJsonBigDecimal(json, "fonacotAcum"), false));
        impuesto.getPares().add(new CalculoImpuestosPar("Percepciones Exentas", "=", CfdiReportUtils.getJsonBigDecimal(json, "perExentasTrabajador"), CfdiReportUtils.getJsonBigDecimal(json, "perExentasTrabajadorAcum"), false));
        impuesto.getPares().add(new CalculoImpuestosPar("Percepciones Exentas Deducibles al 47%", "=", CfdiReportUtils.getJsonBigDecimal(json, "perExentasTrabajadorDedAl47"), CfdiReportUtils.getJsonBigDecimal(json, "perExentasTrabajadorDedAl47Acum"), false));
        impuesto.getPares().add(new CalculoImpuestosPar("Percepciones Exentas Deducibles al 53%", "=", CfdiReportUtils.getJsonBigDecimal(json, "perExentasTrabajadorDedAl53"), CfdiReportUtils.getJsonBigDecimal(json, "perExentasTrabajadorDedAl53Acum"), false));

        // The header text gets the "(Coeficiente)" suffix, while the filter above used plain
        // "Personas Morales". buildReport only prints this string, so the suffix does not affect
        // the lookup.
        return buildReport("Personas Morales (Coeficiente)", period, null, conceptList, parList, true);
    }

    /**
     * Renders the Personas Morales directo report from the DAO's detailed direct calculation, with
     * "__351__" as the IVA inclusion key.
     */
    @Override
    public JasperPrint renderTaxIepsReport(YearMonth period) {
        // It performs no stored-calculation lookup or change check before rendering.
        CalculoDirectoDto dto = empresaDataContext.calculoImpuestosDao().calculateDirectTaxesDetail(period, true);
        // buildDirectoReport performs the type "P" Personas Morales lookup and the freshness
        // assertion before building anything. This path therefore fails like the other monthly
        // reports when no current calculation is saved.
        return buildDirectoReport(period, dto, "Personas Morales", "__351__");
    }

    /**
     * Builds a second Simplificado de Confianza report from the same type "P" row as
     * renderTaxBalance. This one has an expense-based ISR calculation, rounded headline concepts
     * and a separate Informativos section.
     */
    @Override
    public JasperPrint renderTaxIshReport(YearMonth periodGroup) {
        List<CalculoImpuestosDto> reportes = empresaDataContext.calculoImpuestosDao().find(CollectionUtils.toList(new Filter[]{
                FilterFactory.eq("e.tipo", "P"),
                FilterFactory.eq("e.aplicapara", "Simplificado de Confianza"),
                FilterFactory.eq("e.anio", periodGroup.getYear()),
                FilterFactory.eq("e.periodicidad", CatalogConstants.monthNameByMonth(periodGroup.getMonth()))}));

        Assert.isTrue(reportes.size() == 1, "El cálculo de impuestos no ha sido realizado");
        CalculoImpuestosDto reporte = reportes.get(0);
        Assert.isTrue(reporte.getUltimoCambio() == null ||
                        DateUtils.lte(reporte.getUltimoCambio(), reporte.getUltimoCalculo()),
                "No se puede imprimir por que han habido cambios, por favor recalcule primero");

        // All three flags mean "include" once read. ishIva comes from "__351__", the key
        // renderTaxIepsReport hands to buildDirectoReport, and ishIeps and ishIsh are the
        // negations of "__323__" and "__324__".
        boolean ishIva = empresaDataContext.configuracionDao().getBoolean("__351__");
        boolean ishIeps = !empresaDataContext.configuracionDao().getBoolean("__323__");
        boolean ishIsh = !empresaDataContext.configuracionDao().getBoolean("__324__");
        // calcularDirecto supplies the lists, including the income and expense devolution lists
        // and the non-deductible list that buildDirectoReport does not read.
        CalculoDirectoDto repIsh = empresaDataContext.calculoImpuestosDao().calcularDirecto(periodGroup, true);

        List<CalculoImpuestosDirectoConcepto> conceptos = new ArrayList<>();
        // Each block declares its own rep, so no concept variable outlives its block and the CFDI
        // loop can only reach the concept it just added.
        if (NumericUtils.gtZero(repIsh.getIngresos())) {
            CalculoImpuestosDirectoConcepto rep;
            // The first four concepts pass their totals through NumericUtils.bgRound with 0 as the
            // second argument, while later concepts pass the raw amount. The CFDI entries
            // themselves are not rounded.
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
            // "Devoluciones y Descuentos" reads getIngresosDevoluciones, an income-side figure,
            // yet sits among the expense concepts. The later "Facturas de Egresos" concept reads
            // getEgresosDevoluciones.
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
        // IVA paid combines both rates with CfdiReportUtils.sumAmounts rather than the
        // NumericUtils.bgAdd used elsewhere. The gate is ishIva plus a positive amount at either
        // rate.
        if (ishIva && (NumericUtils.gtZero(repIsh.getIva8Pagado()) || NumericUtils.gtZero(repIsh.getIva16Pagado()))) {
            CalculoImpuestosDirectoConcepto rep;
            conceptos.add(rep = new CalculoImpuestosDirectoConcepto("Egresos por Pago de IVA", CfdiReportUtils.sumAmounts(repIsh.getIva8Pagado(), new BigDecimal[]{repIsh.getIva16Pagado()})));
            for (CalculoComprobanteDto comprobante : repIsh.getIva8PagadoList()) {
                rep.getCfdis().add(new CalculoImpuestosDirectoCfdi(comprobante));
            }
            for (CalculoComprobanteDto comprobante : repIsh.getIva16PagadoList()) {
                rep.getCfdis().add(new CalculoImpuestosDirectoCfdi(comprobante));
            }
        }
        // IEPS and ISH paid combine the include flag and the positive test in one condition, as
        // renderTaxAnnex does.
        if (ishIeps && NumericUtils.gtZero(repIsh.getIepsPagado())) {
            CalculoImpuestosDirectoConcepto rep;
            conceptos.add(rep = new CalculoImpuestosDirectoConcepto("Egresos por Pago de IEPS", repIsh.getIepsPagado()));
            for (CalculoComprobanteDto comprobante : repIsh.getIepsPagadoList()) {
                rep.getCfdis().add(new CalculoImpuestosDirectoCfdi(comprobante));
            }
        }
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
        if (NumericUtils.gtZero(repIsh.getEgresosDevoluciones())) {
            CalculoImpuestosDirectoConcepto rep;
            // "Facturas de Egresos" lists the expense devolution CFDIs. The ISR section subtracts
            // a row with the same label, read from isrFacturasEgresos.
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
        if (NumericUtils.gtZero(repIsh.getIsrQueRetuve())) {
            CalculoImpuestosDirectoConcepto rep;
            // Payroll and withholding concepts get the "(Informativo del Mes)" prefix in this
            // report, except ISR Compensado. The summary repeats these figures in its Informativos
            // section.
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
        // ISR Compensado is the one payroll-related concept without the informational prefix.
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

        // The summary is built inside a nested block, so titulo and json stay local to it and
        // nothing after the block can reach them.
        List<CalculoImpuestosTituloPar> titulosPares = new ArrayList<>();
        {
            CalculoImpuestosTituloPar titulo;
            JSONObject json = VentaJsonUtils.parseJsonOrEmpty(reporte.getValores());
            titulosPares.add(titulo = new CalculoImpuestosTituloPar("Cálculo de ISR"));
            // Income runs from amounts collected, minus amounts to reduce, plus additional income,
            // to Total Ingresos. All four rows carry both columns.
            titulo.getPares().add(new CalculoImpuestosPar("Ingresos Cobrados", "+", CfdiReportUtils.getJsonBigDecimal(json, "isrIngresosCobrados"), CfdiReportUtils.getJsonBigDecimal(json, "isrIngresosCobradosAcum"), false));
            titulo.getPares().add(new CalculoImpuestosPar("Ingresos A Disminuir", "-", CfdiReportUtils.getJsonBigDecimal(json, "isrIngresosPorDisminuir"), CfdiReportUtils.getJsonBigDecimal(json, "isrIngresosPorDisminuirAcum"), false));
            titulo.getPares().add(new CalculoImpuestosPar("Ingresos Adicionales", "+", CfdiReportUtils.getJsonBigDecimal(json, "isrIngresosAdicionales"), CfdiReportUtils.getJsonBigDecimal(json, "isrIngresosAdicionalesAcum"), false));
            titulo.getPares().add(new CalculoImpuestosPar("Total Ingresos", "=", CfdiReportUtils.getJsonBigDecimal(json, "isrTotalIngresos"), CfdiReportUtils.getJsonBigDecimal(json, "isrTotalIngresosAcum"), true));
            // The expense side starts from invoiced purchases, adds income devolutions, subtracts
            // non-deductibles and adds extra expenses, before the taxes paid and payroll.
            titulo.getPares().add(new CalculoImpuestosPar("Compras y Gastos Facturados", "+", CfdiReportUtils.getJsonBigDecimal(json, "isrEgresos"), CfdiReportUtils.getJsonBigDecimal(json, "isrEgresosAcum"), false));
            titulo.getPares().add(new CalculoImpuestosPar("Devoluciones y Descuentos", "+", CfdiReportUtils.getJsonBigDecimal(json, "isrIngresosDevoluciones"), CfdiReportUtils.getJsonBigDecimal(json, "isrIngresosDevolucionesAcum"), false));
            titulo.getPares().add(new CalculoImpuestosPar("Compras y Gastos No Deducibles", "-", CfdiReportUtils.getJsonBigDecimal(json, "isrEgresosNoDeducibles"), CfdiReportUtils.getJsonBigDecimal(json, "isrEgresosNoDeduciblesAcum"), false));
            titulo.getPares().add(new CalculoImpuestosPar("Compras y Gastos Adicionales", "+", CfdiReportUtils.getJsonBigDecimal(json, "isrEgresosAdicionales"), CfdiReportUtils.getJsonBigDecimal(json, "isrEgresosAdicionalesAcum"), false));
            // The three paid-tax rows use the same include flags as their concepts, so turning a
            // flag off hides both the row and the concept.
            if (ishIva) {
                titulo.getPares().add(new CalculoImpuestosPar("IVA Pagado", "+", CfdiReportUtils.getJsonBigDecimal(json, "isrEgresosIvaPagado"), CfdiReportUtils.getJsonBigDecimal(json, "isrEgresosIvaPagadoAcum"), false));
            }
            if (ishIeps) {
                titulo.getPares().add(new CalculoImpuestosPar("IEPS Pagado", "+", CfdiReportUtils.getJsonBigDecimal(json, "isrEgresosIepsPagado"), CfdiReportUtils.getJsonBigDecimal(json, "isrEgresosIepsPagadoAcum"), false));
            }
            if (ishIsh) {
                titulo.getPares().add(new CalculoImpuestosPar("ISH Pagado", "+", CfdiReportUtils.getJsonBigDecimal(json, "isrEgresosIshPagado"), CfdiReportUtils.getJsonBigDecimal(json, "isrEgresosIshPagadoAcum"), false));
            }
            titulo.getPares().add(new CalculoImpuestosPar("Otros Impuestos Pagado", "+", CfdiReportUtils.getJsonBigDecimal(json, "isrEgresosOtrosImpuestosPagado"), CfdiReportUtils.getJsonBigDecimal(json, "isrEgresosOtrosImpuestosPagadoAcum"), false));
            titulo.getPares().add(new CalculoImpuestosPar("Gastos Nómina", "+", CfdiReportUtils.getJsonBigDecimal(json, "isrGastosNomina"), CfdiReportUtils.getJsonBigDecimal(json, "isrGastosNominaAcum"), false));
            // Compras y Gastos del Mes (isrSubtotalEgresos) is a subtotal. Facturas de Egresos is
            // then subtracted to reach Compras y Gastos Deducibles, which reads isrTotalEgresos.
            titulo.getPares().add(new CalculoImpuestosPar("Compras y Gastos del Mes", "=", CfdiReportUtils.getJsonBigDecimal(json, "isrSubtotalEgresos"), CfdiReportUtils.getJsonBigDecimal(json, "isrSubtotalEgresosAcum"), true));
            titulo.getPares().add(new CalculoImpuestosPar("Facturas de Egresos", "-", CfdiReportUtils.getJsonBigDecimal(json, "isrFacturasEgresos"), CfdiReportUtils.getJsonBigDecimal(json, "isrFacturasEgresosAcum"), false));
            titulo.getPares().add(new CalculoImpuestosPar("Compras y Gastos Deducibles", "=", CfdiReportUtils.getJsonBigDecimal(json, "isrTotalEgresos"), CfdiReportUtils.getJsonBigDecimal(json, "isrTotalEgresosAcum"), true));
            titulo.getPares().add(new CalculoImpuestosPar("Deducción de Inversiones (CoFac)", "+", CfdiReportUtils.getJsonBigDecimal(json, "isrInversiones"), CfdiReportUtils.getJsonBigDecimal(json, "isrInversionesAcum"), false));
            titulo.getPares().add(new CalculoImpuestosPar("Deducción de Inversiones (Manual)", "+", CfdiReportUtils.getJsonBigDecimal(json, "isrInversionesManual"), CfdiReportUtils.getJsonBigDecimal(json, "isrInversionesManualAcum"), false));
            titulo.getPares().add(new CalculoImpuestosPar("Estímulos Deducibles", "+", CfdiReportUtils.getJsonBigDecimal(json, "isrEstimulosPorDisminuir"), CfdiReportUtils.getJsonBigDecimal(json, "isrEstimulosPorDisminuirAcum"), false));
            // Deducciones Autorizadas is a saved total flagged as such. PTU and prior-year losses
            // are then subtracted to reach Utilidad Fiscal, which carries both columns.
            titulo.getPares().add(new CalculoImpuestosPar("Deducciones Autorizadas", "=", CfdiReportUtils.getJsonBigDecimal(json, "isrTotalDeduccionesAutorizadas"), CfdiReportUtils.getJsonBigDecimal(json, "isrTotalDeduccionesAutorizadasAcum"), true));
            titulo.getPares().add(new CalculoImpuestosPar("PTU", "-", CfdiReportUtils.getJsonBigDecimal(json, "isrPtu"), CfdiReportUtils.getJsonBigDecimal(json, "isrPtuAcum"), false));
            titulo.getPares().add(new CalculoImpuestosPar("Pérdidas de Ej. Anteriores", "-", CfdiReportUtils.getJsonBigDecimal(json, "isrPerdidasFiscales"), CfdiReportUtils.getJsonBigDecimal(json, "isrPerdidasFiscalesAcum"), false));
            titulo.getPares().add(new CalculoImpuestosPar("Utilidad Fiscal", "=", CfdiReportUtils.getJsonBigDecimal(json, "isrUtilidadFiscal"), CfdiReportUtils.getJsonBigDecimal(json, "isrUtilidadFiscalAcum"), true));
            // Tasa Aplicable and Impuesto Causado carry only an accumulated value, like Impuesto a
            // Cargo and ISR por Pagar below. The tax is shown on accumulated figures only.
            titulo.getPares().add(new CalculoImpuestosPar("Tasa Aplicable (%)", "x", null, CfdiReportUtils.getJsonBigDecimal(json, "isrTasaAplicable"), false));
            titulo.getPares().add(new CalculoImpuestosPar("Impuesto Causado", "=", null, CfdiReportUtils.getJsonBigDecimal(json, "isrCausado"), true));
            // Dividends, provisional payments and total withheld ISR each subtract with both
            // columns on the way to Impuesto a Cargo.
            titulo.getPares().add(new CalculoImpuestosPar("Dividendos o Utilidades Distribuidas", "-", CfdiReportUtils.getJsonBigDecimal(json, "isrDividendos"), CfdiReportUtils.getJsonBigDecimal(json, "isrDividendosAcum"), false));
            titulo.getPares().add(new CalculoImpuestosPar("Pagos Provisionales", "-", CfdiReportUtils.getJsonBigDecimal(json, "isrPagosProvisionales"), CfdiReportUtils.getJsonBigDecimal(json, "isrPagosProvisionalesAcum"), false));
            titulo.getPares().add(new CalculoImpuestosPar("Total de ISR Retenido", "-", CfdiReportUtils.getJsonBigDecimal(json, "isrRetenido"), CfdiReportUtils.getJsonBigDecimal(json, "isrRetenidoAcum"), false));
            titulo.getPares().add(new CalculoImpuestosPar("Impuesto a Cargo", "=", null, CfdiReportUtils.getJsonBigDecimal(json, "isrACargo"), true));
            titulo.getPares().add(new CalculoImpuestosPar("Subsidio al Empleo", "-", CfdiReportUtils.getJsonBigDecimal(json, "isrSubsidioEmpleo"), CfdiReportUtils.getJsonBigDecimal(json, "isrSubsidioEmpleoAcum"), false));
            titulo.getPares().add(new CalculoImpuestosPar("Compensaciones", "-", CfdiReportUtils.getJsonBigDecimal(json, "isrCompensaciones"), CfdiReportUtils.getJsonBigDecimal(json, "isrCompensacionesAcum"), false));
            titulo.getPares().add(new CalculoImpuestosPar("Estímulos", "-", CfdiReportUtils.getJsonBigDecimal(json, "isrEstimulos"), CfdiReportUtils.getJsonBigDecimal(json, "isrEstimulosAcum"), false));
            titulo.getPares().add(new CalculoImpuestosPar("ISR por Pagar", "=", null, CfdiReportUtils.getJsonBigDecimal(json, "isrPorPagar"), true));
            // The Informativos title uses the two-argument constructor with an empty second
            // string. Its rows repeat the payroll figures with their Acum counterparts.
            titulosPares.add(titulo = new CalculoImpuestosTituloPar("Informativos", ""));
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

        return this.buildReport("Simplificado de Confianza", periodGroup, null, conceptos, titulosPares, true);
    }

  /**
   * Builds the monthly IVA report from the type "F" IVA row. It lists income and expenses by rate,
   * devolutions, IVA charged and paid and both withholding directions, then the saved IVA
   * calculation with month values only.
   */
  @Override
  public JasperPrint renderIvaReport(final YearMonth ym) {
    // The period is matched by the month name from CatalogConstants rather than by its number, so
    // it must match how the calculation row was saved.
    List<CalculoImpuestosDto> calculos = this.empresaDataContext.calculoImpuestosDao().find(CollectionUtils.toList(new Filter[]{
        FilterFactory.eq("e.tipo", "F"),
        FilterFactory.eq("e.aplicapara", "IVA"),
        FilterFactory.eq("e.anio", Integer.valueOf(ym.getYear())),
        FilterFactory.eq("e.periodicidad", CatalogConstants.monthNameByMonth(ym.getMonth()))
    }));

    Assert.isTrue(calculos.size() == 1, "El cálculo de impuestos no ha sido realizado");

    final CalculoImpuestosDto calculo = calculos.get(0);
    // the stored calculation must be newer than the last change to be printable
    Assert.isTrue(calculo.getUltimoCambio() == null || DateUtils.lte(calculo.getUltimoCambio(), calculo.getUltimoCalculo()),
        "No se puede imprimir por que han habido cambios, por favor recalcule primero");

    // calcularDirectoIva returns totals and lists split by rate (16%, 8%, 0%, exempt) and by
    // devolution, each read through its own getter below.
    final CalculoDirectoIvaDto ivaDirecto = this.empresaDataContext.calculoImpuestosDao().calcularDirectoIva(ym, true);

    List<CalculoImpuestosDirectoConcepto> conceptos = new ArrayList<>();
    CalculoImpuestosDirectoConcepto concepto = null;

    // Income concepts come first in rate order, then income devolutions at 16% and 8%. No
    // devolution concept exists for the 0% or exempt rates.
    if (NumericUtils.gtZero(ivaDirecto.getIngresosTasa16())) {
      conceptos.add(concepto = new CalculoImpuestosDirectoConcepto("Ingresos Tasa 16%", ivaDirecto.getIngresosTasa16()));
      for (CalculoComprobanteDto dto : (List<CalculoComprobanteDto>) (List) ivaDirecto.getIngresosTasa16List())
        concepto.getCfdis().add(new CalculoImpuestosDirectoCfdi(dto));
    }
    if (NumericUtils.gtZero(ivaDirecto.getIngresosTasa8())) {
      conceptos.add(concepto = new CalculoImpuestosDirectoConcepto("Ingresos Tasa 8%", ivaDirecto.getIngresosTasa8()));
      for (CalculoComprobanteDto dto : (List<CalculoComprobanteDto>) (List) ivaDirecto.getIngresosTasa8List())
        concepto.getCfdis().add(new CalculoImpuestosDirectoCfdi(dto));
    }
    if (NumericUtils.gtZero(ivaDirecto.getIngresosTasaCero())) {
      conceptos.add(concepto = new CalculoImpuestosDirectoConcepto("Ingresos Tasa 0%", ivaDirecto.getIngresosTasaCero()));
      for (CalculoComprobanteDto dto : (List<CalculoComprobanteDto>) (List) ivaDirecto.getIngresosTasaCeroList())
        concepto.getCfdis().add(new CalculoImpuestosDirectoCfdi(dto));
    }
    if (NumericUtils.gtZero(ivaDirecto.getIngresosExentos())) {
      conceptos.add(concepto = new CalculoImpuestosDirectoConcepto("Ingresos Exentos", ivaDirecto.getIngresosExentos()));
      for (CalculoComprobanteDto dto : (List<CalculoComprobanteDto>) (List) ivaDirecto.getIngresosExentosList())
        concepto.getCfdis().add(new CalculoImpuestosDirectoCfdi(dto));
    }
    // Devolutions are separate concepts from the income they reverse, so each rate's sales and its
    // devolutions keep distinct CFDI lists.
    if (NumericUtils.gtZero(ivaDirecto.getIngresosDevueltosTasa16())) {
      conceptos.add(concepto = new CalculoImpuestosDirectoConcepto("Devoluciones/Ingresos Tasa 16%", ivaDirecto.getIngresosDevueltosTasa16()));
      for (CalculoComprobanteDto dto : (List<CalculoComprobanteDto>) (List) ivaDirecto.getIngresosDevueltosTasa16List())
        concepto.getCfdis().add(new CalculoImpuestosDirectoCfdi(dto));
    }
    if (NumericUtils.gtZero(ivaDirecto.getIngresosDevueltosTasa8())) {
      conceptos.add(concepto = new CalculoImpuestosDirectoConcepto("Devoluciones/Ingresos Tasa 8%", ivaDirecto.getIngresosDevueltosTasa8()));
      for (CalculoComprobanteDto dto : (List<CalculoComprobanteDto>) (List) ivaDirecto.getIngresosDevueltosTasa8List())
        concepto.getCfdis().add(new CalculoImpuestosDirectoCfdi(dto));
    }

    if (NumericUtils.gtZero(ivaDirecto.getIva8Cobrado()) || NumericUtils.gtZero(ivaDirecto.getIva16Cobrado())) {
      // bgAdd is called with an empty array as its third argument, so only the two rate amounts
      // are combined. The devolution and paid totals below use the same call shape.
      conceptos.add(concepto = new CalculoImpuestosDirectoConcepto("IVA Cobrado", NumericUtils.bgAdd(ivaDirecto.getIva8Cobrado(), ivaDirecto.getIva16Cobrado(), new BigDecimal[0])));
      for (CalculoComprobanteDto dto : (List<CalculoComprobanteDto>) (List) ivaDirecto.getIva8CobradoList())
        concepto.getCfdis().add(new CalculoImpuestosDirectoCfdi(dto));
      for (CalculoComprobanteDto dto : (List<CalculoComprobanteDto>) (List) ivaDirecto.getIva16CobradoList())
        concepto.getCfdis().add(new CalculoImpuestosDirectoCfdi(dto));
    }
    // Devolved IVA charged is kept as its own concept, apart from IVA Cobrado, so the two CFDI
    // lists never mix.
    if (NumericUtils.gtZero(ivaDirecto.getIva8CobradoDevuelto()) || NumericUtils.gtZero(ivaDirecto.getIva16CobradoDevuelto())) {
      conceptos.add(concepto = new CalculoImpuestosDirectoConcepto("IVA Devuelto/Cobrado", NumericUtils.bgAdd(ivaDirecto.getIva8CobradoDevuelto(), ivaDirecto.getIva16CobradoDevuelto(), new BigDecimal[0])));
      for (CalculoComprobanteDto dto : (List<CalculoComprobanteDto>) (List) ivaDirecto.getIva8CobradoDevueltoList())
        concepto.getCfdis().add(new CalculoImpuestosDirectoCfdi(dto));
      for (CalculoComprobanteDto dto : (List<CalculoComprobanteDto>) (List) ivaDirecto.getIva16CobradoDevueltoList())
        concepto.getCfdis().add(new CalculoImpuestosDirectoCfdi(dto));
    }
    // Expense concepts repeat the income layout: 16%, 8%, 0% and exempt, then devolutions at 16%
    // and 8%.
    if (NumericUtils.gtZero(ivaDirecto.getEgresosTasa16())) {
      conceptos.add(concepto = new CalculoImpuestosDirectoConcepto("Egresos Tasa 16%", ivaDirecto.getEgresosTasa16()));
      for (CalculoComprobanteDto dto : (List<CalculoComprobanteDto>) (List) ivaDirecto.getEgresosTasa16List())
        concepto.getCfdis().add(new CalculoImpuestosDirectoCfdi(dto));
    }
    if (NumericUtils.gtZero(ivaDirecto.getEgresosTasa8())) {
      conceptos.add(concepto = new CalculoImpuestosDirectoConcepto("Egresos Tasa 8%", ivaDirecto.getEgresosTasa8()));
      for (CalculoComprobanteDto dto : (List<CalculoComprobanteDto>) (List) ivaDirecto.getEgresosTasa8List())
        concepto.getCfdis().add(new CalculoImpuestosDirectoCfdi(dto));
    }
    if (NumericUtils.gtZero(ivaDirecto.getEgresosTasaCero())) {
      conceptos.add(concepto = new CalculoImpuestosDirectoConcepto("Egresos Tasa 0%", ivaDirecto.getEgresosTasaCero()));
      for (CalculoComprobanteDto dto : (List<CalculoComprobanteDto>) (List) ivaDirecto.getEgresosTasaCeroList())
        concepto.getCfdis().add(new CalculoImpuestosDirectoCfdi(dto));
    }
    if (NumericUtils.gtZero(ivaDirecto.getEgresosExentos())) {
      conceptos.add(concepto = new CalculoImpuestosDirectoConcepto("Egresos Exentos", ivaDirecto.getEgresosExentos()));
      for (CalculoComprobanteDto dto : (List<CalculoComprobanteDto>) (List) ivaDirecto.getEgresosExentosList())
        concepto.getCfdis().add(new CalculoImpuestosDirectoCfdi(dto));
    }
    // Expense devolutions at 16% and 8% mirror the income devolutions, each shown only when
    // positive.
    if (NumericUtils.gtZero(ivaDirecto.getEgresosDevueltosTasa16())) {
      conceptos.add(concepto = new CalculoImpuestosDirectoConcepto("Devoluciones/Egresos Tasa 16%", ivaDirecto.getEgresosDevueltosTasa16()));
      for (CalculoComprobanteDto dto : (List<CalculoComprobanteDto>) (List) ivaDirecto.getEgresosDevueltosTasa16List())
        concepto.getCfdis().add(new CalculoImpuestosDirectoCfdi(dto));
    }
    if (NumericUtils.gtZero(ivaDirecto.getEgresosDevueltosTasa8())) {
      conceptos.add(concepto = new CalculoImpuestosDirectoConcepto("Devoluciones/Egresos Tasa 8%", ivaDirecto.getEgresosDevueltosTasa8()));
      for (CalculoComprobanteDto dto : (List<CalculoComprobanteDto>) (List) ivaDirecto.getEgresosDevueltosTasa8List())
        concepto.getCfdis().add(new CalculoImpuestosDirectoCfdi(dto));
    }

    if (NumericUtils.gtZero(ivaDirecto.getIva8Pagado()) || NumericUtils.gtZero(ivaDirecto.getIva16Pagado())) {
      conceptos.add(concepto = new CalculoImpuestosDirectoConcepto("IVA Pagado", NumericUtils.bgAdd(ivaDirecto.getIva8Pagado(), ivaDirecto.getIva16Pagado(), new BigDecimal[0])));
      for (CalculoComprobanteDto dto : (List<CalculoComprobanteDto>) (List) ivaDirecto.getIva8PagadoList())
        concepto.getCfdis().add(new CalculoImpuestosDirectoCfdi(dto));
      for (CalculoComprobanteDto dto : (List<CalculoComprobanteDto>) (List) ivaDirecto.getIva16PagadoList())
        concepto.getCfdis().add(new CalculoImpuestosDirectoCfdi(dto));
    }
    if (NumericUtils.gtZero(ivaDirecto.getIva8PagadoDevuelto()) || NumericUtils.gtZero(ivaDirecto.getIva16PagadoDevuelto())) {
      conceptos.add(concepto = new CalculoImpuestosDirectoConcepto("IVA Devuelto/Pagado", NumericUtils.bgAdd(ivaDirecto.getIva8PagadoDevuelto(), ivaDirecto.getIva16PagadoDevuelto(), new BigDecimal[0])));
      for (CalculoComprobanteDto dto : (List<CalculoComprobanteDto>) (List) ivaDirecto.getIva8PagadoDevueltoList())
        concepto.getCfdis().add(new CalculoImpuestosDirectoCfdi(dto));
      for (CalculoComprobanteDto dto : (List<CalculoComprobanteDto>) (List) ivaDirecto.getIva16PagadoDevueltoList())
        concepto.getCfdis().add(new CalculoImpuestosDirectoCfdi(dto));
    }


    // Both withholding directions are listed, IVA withheld from the company and IVA it withheld,
    // each from its own getter and list.
    if (NumericUtils.gtZero(ivaDirecto.getIvaQueMeRetuvieron())) {
      conceptos.add(concepto = new CalculoImpuestosDirectoConcepto("IVA que me Retuvieron", ivaDirecto.getIvaQueMeRetuvieron()));
      for (CalculoComprobanteDto dto : (List<CalculoComprobanteDto>) (List) ivaDirecto.getIvaQueMeRetuvieronList())
        concepto.getCfdis().add(new CalculoImpuestosDirectoCfdi(dto));
    }
    if (NumericUtils.gtZero(ivaDirecto.getIvaQueRetuve())) {
      conceptos.add(concepto = new CalculoImpuestosDirectoConcepto("IVA que Retuve", ivaDirecto.getIvaQueRetuve()));
      for (CalculoComprobanteDto dto : (List<CalculoComprobanteDto>) (List) ivaDirecto.getIvaQueRetuveList())
        concepto.getCfdis().add(new CalculoImpuestosDirectoCfdi(dto));
    }


    JSONObject valores = VentaJsonUtils.parseJsonOrEmpty(calculo.getValores());
    List<CalculoImpuestosTituloPar> titulos = new ArrayList<>();
    CalculoImpuestosTituloPar titulo = null;

    titulos.add(titulo = new CalculoImpuestosTituloPar("Cálculo de IVA"));
    // The IVA rows read unprefixed keys. The 16% rows use the TasaGeneral names, such as
    // ingresosTasaGeneral and egresosTasaGeneral, not a name with 16 in it.
    titulo.getPares().add(new CalculoImpuestosPar("Ingresos Tasa 16%", "=", CfdiReportUtils.getJsonBigDecimal(valores, "ingresosTasaGeneral"), null, false));
    titulo.getPares().add(new CalculoImpuestosPar("Ingresos Tasa 8%", "=", CfdiReportUtils.getJsonBigDecimal(valores, "ingresosTasa8"), null, false));
    titulo.getPares().add(new CalculoImpuestosPar("Ingresos Tasa 0%", "=", CfdiReportUtils.getJsonBigDecimal(valores, "ingresosTasaCero"), null, false));
    titulo.getPares().add(new CalculoImpuestosPar("Ingresos Exentos", "=", CfdiReportUtils.getJsonBigDecimal(valores, "ingresosExentos"), null, false));
    titulo.getPares().add(new CalculoImpuestosPar("Devoluciones/Ingresos Tasa 16%", "=", CfdiReportUtils.getJsonBigDecimal(valores, "ingresosDevueltosTasaGeneral"), null, false));
    titulo.getPares().add(new CalculoImpuestosPar("Devoluciones/Ingresos Tasa 8%", "=", CfdiReportUtils.getJsonBigDecimal(valores, "ingresosDevueltosTasa8"), null, false));
    // Ingresos Total, IVA Cobrado Total, Egresos Total and IVA Pagado Total are the total-flagged
    // subtotals. Each is read from its own key, not summed from the rows before it.
    titulo.getPares().add(new CalculoImpuestosPar("Ingresos Total", "=", CfdiReportUtils.getJsonBigDecimal(valores, "ingresosTotal"), null, true));
    titulo.getPares().add(new CalculoImpuestosPar("IVA Cobrado", "=", CfdiReportUtils.getJsonBigDecimal(valores, "ivaCobrado"), null, false));
    titulo.getPares().add(new CalculoImpuestosPar("IVA Devuelto/Cobrado", "=", CfdiReportUtils.getJsonBigDecimal(valores, "ivaCobradoDevuelto"), null, false));
    titulo.getPares().add(new CalculoImpuestosPar("IVA Cobrado Total", "=", CfdiReportUtils.getJsonBigDecimal(valores, "ivaCobradoTotal"), null, true));
    titulo.getPares().add(new CalculoImpuestosPar("Egresos Tasa 16%", "=", CfdiReportUtils.getJsonBigDecimal(valores, "egresosTasaGeneral"), null, false));
    titulo.getPares().add(new CalculoImpuestosPar("Egresos Tasa 8%", "=", CfdiReportUtils.getJsonBigDecimal(valores, "egresosTasa8"), null, false));
    titulo.getPares().add(new CalculoImpuestosPar("Egresos Tasa 0%", "=", CfdiReportUtils.getJsonBigDecimal(valores, "egresosTasaCero"), null, false));
    titulo.getPares().add(new CalculoImpuestosPar("Egresos Exentos", "=", CfdiReportUtils.getJsonBigDecimal(valores, "egresosExentos"), null, false));
    titulo.getPares().add(new CalculoImpuestosPar("Devoluciones/Egresos Tasa 16%", "=", CfdiReportUtils.getJsonBigDecimal(valores, "egresosDevueltosTasaGeneral"), null, false));
    titulo.getPares().add(new CalculoImpuestosPar("Devoluciones/Egresos Tasa 8%", "=", CfdiReportUtils.getJsonBigDecimal(valores, "egresosDevueltosTasa8"), null, false));
    titulo.getPares().add(new CalculoImpuestosPar("Egresos Total", "=", CfdiReportUtils.getJsonBigDecimal(valores, "egresosTotal"), null, true));
    // IVA Pagado is the only row of this section with a "+" sign; every other row uses "=". The
    // sign is a label and changes no value.
    titulo.getPares().add(new CalculoImpuestosPar("IVA Pagado", "+", CfdiReportUtils.getJsonBigDecimal(valores, "ivaPagado"), null, false));
    titulo.getPares().add(new CalculoImpuestosPar("IVA Devuelto/Pagado", "=", CfdiReportUtils.getJsonBigDecimal(valores, "ivaPagadoDevuelto"), null, false));
    titulo.getPares().add(new CalculoImpuestosPar("IVA Pagado Total", "=", CfdiReportUtils.getJsonBigDecimal(valores, "ivaPagadoTotal"), null, true));
    // IVA Neto, IVA Retenido and IVA Determinado precede the credit and compensation rows, which
    // lead to IVA a Favor and IVA a Cargo, both flagged as totals.
    titulo.getPares().add(new CalculoImpuestosPar("IVA Neto", "=", CfdiReportUtils.getJsonBigDecimal(valores, "ivaNeto"), null, false));
    titulo.getPares().add(new CalculoImpuestosPar("IVA Retenido", "=", CfdiReportUtils.getJsonBigDecimal(valores, "ivaRetenido"), null, false));
    titulo.getPares().add(new CalculoImpuestosPar("IVA Determinado", "=", CfdiReportUtils.getJsonBigDecimal(valores, "ivaDeterminado"), null, true));
    titulo.getPares().add(new CalculoImpuestosPar("ACreditar con IVA a Favor", "=", CfdiReportUtils.getJsonBigDecimal(valores, "acreditarIvaAFavor"), null, false));
    titulo.getPares().add(new CalculoImpuestosPar("Otros Impuestos A Favor", "=", CfdiReportUtils.getJsonBigDecimal(valores, "compensarOtrosImpuestosAFavor"), null, false));
    titulo.getPares().add(new CalculoImpuestosPar("IVA a Favor", "=", CfdiReportUtils.getJsonBigDecimal(valores, "ivaAFavor"), null, true));
    titulo.getPares().add(new CalculoImpuestosPar("IVA a Cargo", "=", CfdiReportUtils.getJsonBigDecimal(valores, "ivaACargo"), null, true));
    // IVA Que Retuve closes the section as an informational row, read from ivaQueRetuve.
    titulo.getPares().add(new CalculoImpuestosPar("IVA Que Retuve", "=", CfdiReportUtils.getJsonBigDecimal(valores, "ivaQueRetuve"), null, false));

    // Passes false because every row of this report has a null accumulated value.
    return buildReport("Impuesto al Valor Agregado", ym, null, conceptos, titulos, false);

  }

  /**
   * Builds the monthly IEPS report from the type "F" IEPS row: at most two concepts, IEPS charged
   * and IEPS paid, followed by seven saved rows.
   */
  @Override
  public JasperPrint renderIepsReport(YearMonth month) {
    // Obtener el calculo de impuestos
    List<CalculoImpuestosDto> calculos = empresaDataContext.calculoImpuestosDao()
        .searchTaxCalculations(CollectionUtils.toList(new Filter[]{
            FilterFactory.eq("e.tipo", "F"),
            FilterFactory.eq("e.aplicapara", "IEPS"),
            FilterFactory.eq("e.anio", month.getYear()),
            FilterFactory.eq("e.periodicidad", CatalogConstants.monthNameByMonth(month.getMonth()))}));
    // Validaciones
    Assert.isTrue(calculos.size() == 1, "El c\u00e1lculo de impuestos no ha sido realizado");
    CalculoImpuestosDto calculoImpuestos = calculos.get(0);
    Assert.isTrue(calculoImpuestos.getUltimoCambio() == null
            || DateUtils.lte(calculoImpuestos.getUltimoCambio(), calculoImpuestos.getUltimoCalculo()),
        "No se puede imprimir por que han habido cambios, por favor recalcule primero");
    // Calcular informacion de impuestos
    CalculoDirectoIepsDto calculoDirectoIeps = empresaDataContext.calculoImpuestosDao().calculateIepsDirect(month, true);
    // Resumen de conceptos
    List<CalculoImpuestosDirectoConcepto> pares = new ArrayList<>();
    // Desglose IEPS Cobrado
    if (NumericUtils.gtZero(calculoDirectoIeps.getIepsCobrado())) {
      // IEPS charged and paid are independent. Either, both or neither may be listed, depending
      // only on whether each amount is positive.
      CalculoImpuestosDirectoConcepto item = new CalculoImpuestosDirectoConcepto(
          "IEPS Cobrado",
          calculoDirectoIeps.getIepsCobrado());
      pares.add(item);
      for (CalculoComprobanteDto comprobante : (List<CalculoComprobanteDto>) (List) calculoDirectoIeps.getIepsCobradoList()) {
        item.getCfdis().add(new CalculoImpuestosDirectoCfdi(comprobante));
      }
    }
    // Desglose IEPS Pagado
    if (NumericUtils.gtZero(calculoDirectoIeps.getIepsPagado())) {
      CalculoImpuestosDirectoConcepto item = new CalculoImpuestosDirectoConcepto(
          "IEPS Pagado",
          calculoDirectoIeps.getIepsPagado());
      pares.add(item);
      for (CalculoComprobanteDto comprobante : (List<CalculoComprobanteDto>) (List) calculoDirectoIeps.getIepsPagadoList()) {
        item.getCfdis().add(new CalculoImpuestosDirectoCfdi(comprobante));
      }
    }
    // Valores guardados del calculo
    JSONObject json = VentaJsonUtils.parseJsonOrEmpty(calculoImpuestos.getValores());
    List<CalculoImpuestosTituloPar> titulos = new ArrayList<>();
    // Desglose del calculo
    {
      // The saved IEPS JSON uses short unprefixed keys. renderIshReport reads the same ingresos
      // and egresos key names, but from its own ISH row.
      CalculoImpuestosTituloPar item = new CalculoImpuestosTituloPar("C\u00e1lculo de IEPS");
      titulos.add(item);
      item.getPares().add(new CalculoImpuestosPar(
          "Ingresos",
          "=",
          CfdiReportUtils.getJsonBigDecimal(json, "ingresos"),
          null,
          false));
      item.getPares().add(new CalculoImpuestosPar(
          "IEPS Cobrado",
          "=",
          CfdiReportUtils.getJsonBigDecimal(json, "iepsCobrado"),
          null,
          true));
      item.getPares().add(new CalculoImpuestosPar(
          "Egresos",
          "=",
          CfdiReportUtils.getJsonBigDecimal(json, "egresos"),
          null,
          false));
      item.getPares().add(new CalculoImpuestosPar(
          "IEPS Pagado",
          "=",
          CfdiReportUtils.getJsonBigDecimal(json, "iepsPagado"),
          null,
          true));
      // The credit from earlier months' balances in favour sits between IEPS Pagado and the final
      // a-favor and a-cargo rows. All of them are read as saved.
      item.getPares().add(new CalculoImpuestosPar(
          "IEPS Acreditado a Favor de Meses Anteriores",
          "=",
          CfdiReportUtils.getJsonBigDecimal(json, "acreditarIepsAFavor"),
          null,
          false));
      item.getPares().add(new CalculoImpuestosPar(
          "IEPS a Favor",
          "=",
          CfdiReportUtils.getJsonBigDecimal(json, "iepsAFavor"),
          null,
          true));
      item.getPares().add(new CalculoImpuestosPar(
          "IEPS a Cargo",
          "=",
          CfdiReportUtils.getJsonBigDecimal(json, "iepsACargo"),
          null,
          true));
    }
    // The header text is the full tax name rather than a regime label, and accumulations are off
    // because every row passes null.
    return buildReport(
        "Impuesto Especial Sobre Productos y Servicios",
        month,
        null,
        pares,
        titulos,
        false);
  }

  /**
   * Same structure as renderIepsReport, for ISH and the type "F" ISH row, with one extra saved row
   * for other taxes in favour compensated against ISH.
   */
  @Override
  public JasperPrint renderIshReport(YearMonth month) {
    // Obtener el calculo de impuestos
    List<CalculoImpuestosDto> calculos = empresaDataContext.calculoImpuestosDao()
        .searchTaxCalculations(CollectionUtils.toList(new Filter[]{
            FilterFactory.eq("e.tipo", "F"),
            FilterFactory.eq("e.aplicapara", "ISH"),
            FilterFactory.eq("e.anio", month.getYear()),
            FilterFactory.eq("e.periodicidad", CatalogConstants.monthNameByMonth(month.getMonth()))}));
    // Validaciones
    Assert.isTrue(calculos.size() == 1, "El c\u00e1lculo de impuestos no ha sido realizado");
    CalculoImpuestosDto calculoImpuestos = calculos.get(0);
    Assert.isTrue(calculoImpuestos.getUltimoCambio() == null
            || DateUtils.lte(calculoImpuestos.getUltimoCambio(), calculoImpuestos.getUltimoCalculo()),
        "No se puede imprimir por que han habido cambios, por favor recalcule primero");
    // Calcular informacion de impuestos
    CalculoDirectoIshDto calculoDirectoIsh = empresaDataContext.calculoImpuestosDao().calculateIshDirect(month, true);
    // Resumen de conceptos
    List<CalculoImpuestosDirectoConcepto> pares = new ArrayList<>();
    // Desglose ISH Cobrado
    if (NumericUtils.gtZero(calculoDirectoIsh.getIshCobrado())) {
      CalculoImpuestosDirectoConcepto item = new CalculoImpuestosDirectoConcepto(
          "ISH Cobrado",
          calculoDirectoIsh.getIshCobrado());
      pares.add(item);
      for (CalculoComprobanteDto comprobante : (List<CalculoComprobanteDto>) (List) calculoDirectoIsh.getIshCobradoList()) {
        item.getCfdis().add(new CalculoImpuestosDirectoCfdi(comprobante));
      }
    }
    // Desglose ISH Pagado
    if (NumericUtils.gtZero(calculoDirectoIsh.getIshPagado())) {
      CalculoImpuestosDirectoConcepto item = new CalculoImpuestosDirectoConcepto(
          "ISH Pagado",
          calculoDirectoIsh.getIshPagado());
      pares.add(item);
      for (CalculoComprobanteDto comprobante : (List<CalculoComprobanteDto>) (List) calculoDirectoIsh.getIshPagadoList()) {
        item.getCfdis().add(new CalculoImpuestosDirectoCfdi(comprobante));
      }
    }
    // Valores guardados del calculo
    JSONObject json = VentaJsonUtils.parseJsonOrEmpty(calculoImpuestos.getValores());
    List<CalculoImpuestosTituloPar> titulos = new ArrayList<>();
    // Desglose del calculo
    {
      CalculoImpuestosTituloPar item = new CalculoImpuestosTituloPar("C\u00e1lculo de ISH");
      titulos.add(item);
      item.getPares().add(new CalculoImpuestosPar(
          "Ingresos",
          "=",
          CfdiReportUtils.getJsonBigDecimal(json, "ingresos"),
          null,
          false));
      item.getPares().add(new CalculoImpuestosPar(
          "ISH Cobrado",
          "=",
          CfdiReportUtils.getJsonBigDecimal(json, "ishCobrado"),
          null,
          true));
      item.getPares().add(new CalculoImpuestosPar(
          "Egresos",
          "=",
          CfdiReportUtils.getJsonBigDecimal(json, "egresos"),
          null,
          false));
      item.getPares().add(new CalculoImpuestosPar(
          "ISH Pagado",
          "=",
          CfdiReportUtils.getJsonBigDecimal(json, "ishPagado"),
          null,
          true));
      item.getPares().add(new CalculoImpuestosPar(
          "ISH Acreditado a Favor de Meses Anteriores",
          "=",
          CfdiReportUtils.getJsonBigDecimal(json, "acreditarIshAFavor"),
          null,
          false));
      // This row reads compensarOtrosImpuestosAFavor, the same key name the IVA report reads for
      // its "Otros Impuestos A Favor" row, each from its own saved row.
      item.getPares().add(new CalculoImpuestosPar(
          "Otros Impuestos A Favor Compensados ",
          "=",
          CfdiReportUtils.getJsonBigDecimal(json, "compensarOtrosImpuestosAFavor"),
          null,
          false));
      item.getPares().add(new CalculoImpuestosPar(
          "ISH a Favor",
          "=",
          CfdiReportUtils.getJsonBigDecimal(json, "ishAFavor"),
          null,
          true));
      item.getPares().add(new CalculoImpuestosPar(
          "ISH a Cargo",
          "=",
          CfdiReportUtils.getJsonBigDecimal(json, "ishACargo"),
          null,
          true));
    }
    // Accumulations are off because every ISH row passes null as its accumulated value.
    return buildReport(
        "Impuesto Sobre Hospedaje",
        month,
        null,
        pares,
        titulos,
        false);
  }

    
    /**
     * Builds the annual report from a JSON object instead of a saved row. It produces one section
     * per regime whose marker key is present, a Determinación section that is always present, and
     * an optional merged list of client withholdings, filled into CalculoImpuestosAnual.
     */
    @Override
    public JasperPrint renderTaxJson(int year, JSONObject json) {
        // Rows here use the three-argument CalculoImpuestosPar (label, value, total flag) with no
        // sign column. Rows with a null value and true, such as Gastos, carry no amount and
        // precede a run of rows of the same kind.
        List<CalculoImpuestosTituloPar> sections = new ArrayList<>();
        CalculoImpuestosTituloPar title;
        CalculoImpuestosSubtituloPar subtitle;
        // The presence of this single key decides whether the whole Actividad Empresarial section
        // appears. The other actEmp keys are read without their own check, so how a missing one
        // shows depends on CfdiReportUtils.getJsonBigDecimal.
        if (json.has("actEmpUtilidadFiscal")) {
            sections.add(title = new CalculoImpuestosTituloPar("Actividad Empresarial"));
            title.getSubtitulos().add(subtitle = new CalculoImpuestosSubtituloPar("Ingresos"));
            subtitle.getPares().add(new CalculoImpuestosPar("Ingresos Acumulables", CfdiReportUtils.getJsonBigDecimal(json, "actEmpIngresosAcumulables"), false));
            subtitle.getPares().add(new CalculoImpuestosPar("Otros Ingresos", CfdiReportUtils.getJsonBigDecimal(json, "actEmpOtrosIngresos"), false));
            subtitle.getPares().add(new CalculoImpuestosPar("Ingresos Exentos", CfdiReportUtils.getJsonBigDecimal(json, "actEmpIngresosExentos"), false));
            subtitle.getPares().add(new CalculoImpuestosPar("Total de Ingresos", CfdiReportUtils.getJsonBigDecimal(json, "actEmpTotalIngresos"), true));
            // Each regime section is split into subtitled groups held in the title's subtitulos
            // list. Every row after a subtitle is created goes into that subtitle until the next
            // one is created.
            title.getSubtitulos().add(subtitle = new CalculoImpuestosSubtituloPar("Deducciones Autoriadas"));
            subtitle.getPares().add(new CalculoImpuestosPar("Gastos", null, true));
            subtitle.getPares().add(new CalculoImpuestosPar("Descuentos y Devoluciones S/Ventas Nacionales", CfdiReportUtils.getJsonBigDecimal(json, "actEmpDedGastosDevolucionesNacional"), false));
            subtitle.getPares().add(new CalculoImpuestosPar("Descuentos y Devoluciones S/Ventas Extranjeras", CfdiReportUtils.getJsonBigDecimal(json, "actEmpDedGastosDevolucionesExtranjero"), false));
            subtitle.getPares().add(new CalculoImpuestosPar("Compras Nacionales", CfdiReportUtils.getJsonBigDecimal(json, "actEmpDedGastosComprasNacional"), false));
            subtitle.getPares().add(new CalculoImpuestosPar("Compras Extranjeras", CfdiReportUtils.getJsonBigDecimal(json, "actEmpDedGastosComprasExtranjero"), false));
            subtitle.getPares().add(new CalculoImpuestosPar("Pérdidas por Créditos Incobrables", CfdiReportUtils.getJsonBigDecimal(json, "actEmpDedGastosCreditosIncobrables"), false));
            subtitle.getPares().add(new CalculoImpuestosPar("Aportaciones SAR e Infonavit", CfdiReportUtils.getJsonBigDecimal(json, "actEmpDedGastosAportacionesSar"), false));
            subtitle.getPares().add(new CalculoImpuestosPar("Cuotas al IMSS", CfdiReportUtils.getJsonBigDecimal(json, "actEmpDedGastosCuotasImss"), false));
            subtitle.getPares().add(new CalculoImpuestosPar("Sueldos/Asimilables a Otros Trabajadores", CfdiReportUtils.getJsonBigDecimal(json, "actEmpDedGastosSueldosAsimilables"), false));
            subtitle.getPares().add(new CalculoImpuestosPar("Sueldos a Trabajadores con Cap. Dif. o Adultos Mayores", CfdiReportUtils.getJsonBigDecimal(json, "actEmpDedGastosSueldosCapDif"), false));
            subtitle.getPares().add(new CalculoImpuestosPar("Maniobras, Empaques y Fletes en el Campo", CfdiReportUtils.getJsonBigDecimal(json, "actEmpDedGastosManiobrasFletesCampo"), false));
            subtitle.getPares().add(new CalculoImpuestosPar("Viáticos y Gastos de Viaje", CfdiReportUtils.getJsonBigDecimal(json, "actEmpDedGastosGastosViajes"), false));
            subtitle.getPares().add(new CalculoImpuestosPar("Intereses Devengados a Cargo e Intereses Moratorios", CfdiReportUtils.getJsonBigDecimal(json, "actEmpDedGastosInteresesMoratorios"), false));
            subtitle.getPares().add(new CalculoImpuestosPar("Honorarios", CfdiReportUtils.getJsonBigDecimal(json, "actEmpDedGastosHonorarios"), false));
            subtitle.getPares().add(new CalculoImpuestosPar("Regalías y asistencia técnica", CfdiReportUtils.getJsonBigDecimal(json, "actEmpDedGastosRegalias"), false));
            subtitle.getPares().add(new CalculoImpuestosPar("Uso o goce temporal de bienes", CfdiReportUtils.getJsonBigDecimal(json, "actEmpDedGastosUsoGoceBienes"), false));
            subtitle.getPares().add(new CalculoImpuestosPar("Seguros y Fianzas", CfdiReportUtils.getJsonBigDecimal(json, "actEmpDedGastosSegurosFianzas"), false));
            subtitle.getPares().add(new CalculoImpuestosPar("Fletes y Acarreos", CfdiReportUtils.getJsonBigDecimal(json, "actEmpDedGastosFletesAcarreos"), false));
            subtitle.getPares().add(new CalculoImpuestosPar("Combustibles y Lubricantes", CfdiReportUtils.getJsonBigDecimal(json, "actEmpDedGastosCombustibles"), false));
            subtitle.getPares().add(new CalculoImpuestosPar("Contribuciones Pagadas Excepto ISR, IETU, IMPAC, IVA e IEPS", CfdiReportUtils.getJsonBigDecimal(json, "actEmpDedGastosContribucionesPagadasExceptoIsrIetuImacIvaIeps"), false));
            subtitle.getPares().add(new CalculoImpuestosPar("Impuesto Local sobre Actividades Empresariales", CfdiReportUtils.getJsonBigDecimal(json, "actEmpDedGastosImpuestoLocalSobreAe"), false));
            subtitle.getPares().add(new CalculoImpuestosPar("Pagos por el Uso o Goce Temporal de Automóviles", CfdiReportUtils.getJsonBigDecimal(json, "actEmpDedGastosUsoGoceTemporalAutomoviles"), false));
            subtitle.getPares().add(new CalculoImpuestosPar("Monto Total de los Pagos que sean Ingresos Exentos para el Trabajador", CfdiReportUtils.getJsonBigDecimal(json, "actEmpDedGastosIngresosExentosTrabajadores"), false));
            subtitle.getPares().add(new CalculoImpuestosPar("Monto Deducible al 47% (Ingresos Exentos para el Trabajador)", CfdiReportUtils.getJsonBigDecimal(json, "actEmpDedGastosDeducible47SobreIngresosExentos"), false));
            subtitle.getPares().add(new CalculoImpuestosPar("Monto Deducible al 53% (Ingresos Exentos para el Trabajador)", CfdiReportUtils.getJsonBigDecimal(json, "actEmpDedGastosDeducible53SobreIngresosExentos"), false));
            subtitle.getPares().add(new CalculoImpuestosPar("Consumo en Restaurantes", CfdiReportUtils.getJsonBigDecimal(json, "actEmpDedGastosConsumoRestaurantes"), false));
            subtitle.getPares().add(new CalculoImpuestosPar("Otros Gastos", CfdiReportUtils.getJsonBigDecimal(json, "actEmpDedGastosOtrosGastos"), false));
            subtitle.getPares().add(new CalculoImpuestosPar("Uso o Goce de Vehículos Eléctricos, Híbridos o de Hidrógeno", CfdiReportUtils.getJsonBigDecimal(json, "actEmpDedGastosUsoGoceVehiculosElectricosHibridosHidrogeno"), false));
            // The fiscal and immediate deduction groups read keys with the actEmpDedFisEje and
            // actEmpDedInmEje prefixes. Each asset label appears in both groups with its own key.
            subtitle.getPares().add(new CalculoImpuestosPar("Deducción Fiscal en el Ejercicio", null, true));
            subtitle.getPares().add(new CalculoImpuestosPar("Construcciones", CfdiReportUtils.getJsonBigDecimal(json, "actEmpDedFisEjeConstrucciones"), false));
            subtitle.getPares().add(new CalculoImpuestosPar("Maquinaria y Equipo", CfdiReportUtils.getJsonBigDecimal(json, "actEmpDedFisEjeMaquinariaEquipo"), false));
            subtitle.getPares().add(new CalculoImpuestosPar("Mobiliario y Equipo de Oficina", CfdiReportUtils.getJsonBigDecimal(json, "actEmpDedFisEjeMobiliarioOficina"), false));
            subtitle.getPares().add(new CalculoImpuestosPar("Equipo de Transporte Automóviles", CfdiReportUtils.getJsonBigDecimal(json, "actEmpDedFisEjeEquipoTransAutomoviles"), false));
            subtitle.getPares().add(new CalculoImpuestosPar("Equipo de Transporte Otros", CfdiReportUtils.getJsonBigDecimal(json, "actEmpDedFisEjeEquipoTransOtros"), false));
            subtitle.getPares().add(new CalculoImpuestosPar("Otras Inversiones en Activos Fijos", CfdiReportUtils.getJsonBigDecimal(json, "actEmpDedFisEjeOtrasInvActivosFijos"), false));
            subtitle.getPares().add(new CalculoImpuestosPar("Gastos, Cargos Diferidos y Erogaciones en Periodos Preoperativos", CfdiReportUtils.getJsonBigDecimal(json, "actEmpDedFisEjeGastosErogacionesPreOperativas"), false));
            subtitle.getPares().add(new CalculoImpuestosPar("Adaptación e Instalaciones para Personas con Capacidades Diferentes", CfdiReportUtils.getJsonBigDecimal(json, "actEmpDedFisEjeInstParaPersonasConCapDif"), false));
            subtitle.getPares().add(new CalculoImpuestosPar("Deducción Inmediata en el Ejercicio", null, true));
            subtitle.getPares().add(new CalculoImpuestosPar("Construcciones", CfdiReportUtils.getJsonBigDecimal(json, "actEmpDedInmEjeConstrucciones"), false));
            subtitle.getPares().add(new CalculoImpuestosPar("Maquinaria y Equipo", CfdiReportUtils.getJsonBigDecimal(json, "actEmpDedInmEjeMaquinariaEquipo"), false));
            subtitle.getPares().add(new CalculoImpuestosPar("Mobiliario y Equipo de Oficina", CfdiReportUtils.getJsonBigDecimal(json, "actEmpDedInmEjeMobiliarioOficina"), false));
            subtitle.getPares().add(new CalculoImpuestosPar("Equipo de Transporte Automóviles", CfdiReportUtils.getJsonBigDecimal(json, "actEmpDedInmEjeEquipoTransAutomoviles"), false));
            subtitle.getPares().add(new CalculoImpuestosPar("Equipo de Transporte Otros", CfdiReportUtils.getJsonBigDecimal(json, "actEmpDedInmEjeEquipoTransOtros"), false));
            subtitle.getPares().add(new CalculoImpuestosPar("Otras Inversiones en Activos Fijos", CfdiReportUtils.getJsonBigDecimal(json, "actEmpDedInmEjeOtrasInvActivosFijos"), false));
            subtitle.getPares().add(new CalculoImpuestosPar("Gastos, Cargos Diferidos y Erogaciones en Periodos Preoperativos", CfdiReportUtils.getJsonBigDecimal(json, "actEmpDedInmEjeInstParaPersonasConCapDif"), false));
            subtitle.getPares().add(new CalculoImpuestosPar("Adaptación e Instalaciones para Personas con Capacidades Diferentes", CfdiReportUtils.getJsonBigDecimal(json, "actEmpDedInmEjeInvInmueblesHistoricos"), false));
            // Deducciones Autorizadas, Otras Deducciones and Total de Deducciones close the
            // deductions subtitle with saved totals. None is computed from the rows above.
            subtitle.getPares().add(new CalculoImpuestosPar("Deducciones Autorizadas", CfdiReportUtils.getJsonBigDecimal(json, "actEmpDeduccionesAutorizadas"), true));
            subtitle.getPares().add(new CalculoImpuestosPar("Otras Deducciones", CfdiReportUtils.getJsonBigDecimal(json, "actEmpOtrasDeducciones"), false));
            subtitle.getPares().add(new CalculoImpuestosPar("Total de Deducciones", CfdiReportUtils.getJsonBigDecimal(json, "actEmpTotalDeducciones"), true));
            title.getSubtitulos().add(subtitle = new CalculoImpuestosSubtituloPar("Resultado Fiscal"));
            subtitle.getPares().add(new CalculoImpuestosPar("Utilidad Fiscal", CfdiReportUtils.getJsonBigDecimal(json, "actEmpUtilidadFiscal"), true));
            subtitle.getPares().add(new CalculoImpuestosPar("PTU Pagada en el Ejercicio", CfdiReportUtils.getJsonBigDecimal(json, "actEmpPtu"), false));
            subtitle.getPares().add(new CalculoImpuestosPar("Pérdidas Fiscales Ejercicios Anteriores", CfdiReportUtils.getJsonBigDecimal(json, "actEmpPerdidasFiscalesEjeAnteriores"), false));
            subtitle.getPares().add(new CalculoImpuestosPar("Utilidad Gravable", CfdiReportUtils.getJsonBigDecimal(json, "actEmpUtilidadGravable"), false));
            title.getSubtitulos().add(subtitle = new CalculoImpuestosSubtituloPar("Pagos Provisionales"));
            subtitle.getPares().add(new CalculoImpuestosPar("Pagos Provisionales en el Ejercicio", CfdiReportUtils.getJsonBigDecimal(json, "actEmpPagosProvisionales"), false));
            title.getSubtitulos().add(subtitle = new CalculoImpuestosSubtituloPar("Retenciones de ISR"));
            subtitle.getPares().add(new CalculoImpuestosPar("ISR Retenido Durante el Ejercicio", CfdiReportUtils.getJsonBigDecimal(json, "actEmpIsrRetenido"), false));
            // The Auxiliares subtitle holds personal deductions, subsidy and other credits. The
            // other-credits key is spelled actEmpOtrosAcrditamientos, and that exact spelling is
            // what must exist in the JSON.
            title.getSubtitulos().add(subtitle = new CalculoImpuestosSubtituloPar("Auxiliares (no aparecen en la declaración)"));
            subtitle.getPares().add(new CalculoImpuestosPar("Deducciones Personales", CfdiReportUtils.getJsonBigDecimal(json, "actEmpDeduccionesPersonales"), false));
            subtitle.getPares().add(new CalculoImpuestosPar("Subsidio al Empleo", CfdiReportUtils.getJsonBigDecimal(json, "actEmpSubsidio"), false));
            subtitle.getPares().add(new CalculoImpuestosPar("Otros Acreditamientos", CfdiReportUtils.getJsonBigDecimal(json, "actEmpOtrosAcrditamientos"), false));
        }
        // Servicios Profesionales uses the same layout with the servProf prefix, its own expense
        // list and no asset deduction groups. Its presence is decided by servProfUtilidadFiscal
        // alone.
        if (json.has("servProfUtilidadFiscal")) {
            sections.add(title = new CalculoImpuestosTituloPar("Servicios Profesionales"));
            title.getSubtitulos().add(subtitle = new CalculoImpuestosSubtituloPar("Ingresos"));
            subtitle.getPares().add(new CalculoImpuestosPar("Ingresos Acumulables", CfdiReportUtils.getJsonBigDecimal(json, "servProfIngresosAcumulables"), false));
            subtitle.getPares().add(new CalculoImpuestosPar("Otros Ingresos", CfdiReportUtils.getJsonBigDecimal(json, "servProfOtrosIngresos"), false));
            subtitle.getPares().add(new CalculoImpuestosPar("Ingresos Exentos", CfdiReportUtils.getJsonBigDecimal(json, "servProfIngresosExentos"), false));
            subtitle.getPares().add(new CalculoImpuestosPar("Total de Ingresos", CfdiReportUtils.getJsonBigDecimal(json, "servProfTotalIngresos"), true));
            title.getSubtitulos().add(subtitle = new CalculoImpuestosSubtituloPar("Deducciones Autorizadas"));
            subtitle.getPares().add(new CalculoImpuestosPar("Gastos", null, true));
            subtitle.getPares().add(new CalculoImpuestosPar("Sueldos a Trabajajadores con Cap. Dif. o Adultos Mayores", CfdiReportUtils.getJsonBigDecimal(json, "servProfDedGastosSueldosCapDif"), false));
            subtitle.getPares().add(new CalculoImpuestosPar("Sueldos/Asimilables a Otros Trabajadores", CfdiReportUtils.getJsonBigDecimal(json, "servProfDedGastosSueldosAsimilables"), false));
            subtitle.getPares().add(new CalculoImpuestosPar("Contribuciones pagadas excepto ISR, IETU, IVA", CfdiReportUtils.getJsonBigDecimal(json, "servProfDedGastosContribucionesPagadasExceptoIsrIetuIva"), false));
            subtitle.getPares().add(new CalculoImpuestosPar("Seguros y Fianzas", CfdiReportUtils.getJsonBigDecimal(json, "servProfDedGastosSegurosFianzas"), false));
            subtitle.getPares().add(new CalculoImpuestosPar("Viáticos y Gastos de Viaje", CfdiReportUtils.getJsonBigDecimal(json, "servProfDedGastosGastosViajes"), false));
            subtitle.getPares().add(new CalculoImpuestosPar("Gasolina y Mantenimiento de Transporte", CfdiReportUtils.getJsonBigDecimal(json, "servProfDedGastosGasolinaMantoTransporte"), false));
            subtitle.getPares().add(new CalculoImpuestosPar("Aportaciones SAR e Infonavit", CfdiReportUtils.getJsonBigDecimal(json, "servProfDedGastosAportacionesSar"), false));
            subtitle.getPares().add(new CalculoImpuestosPar("Cuotas al IMSS", CfdiReportUtils.getJsonBigDecimal(json, "servProfDedGastosCuotasImss"), false));
            subtitle.getPares().add(new CalculoImpuestosPar("Impuesto Local sobre Servicios Profesionales", CfdiReportUtils.getJsonBigDecimal(json, "servProfDedGastosImpuestoLocalSobreSp"), false));
            subtitle.getPares().add(new CalculoImpuestosPar("Gastos por Consecuencia de Desastres Naturales", CfdiReportUtils.getJsonBigDecimal(json, "servProfDedGastosDesastresNaturales"), false));
            subtitle.getPares().add(new CalculoImpuestosPar("Pagos por el Uso o Goce Temporal de Automóviles", CfdiReportUtils.getJsonBigDecimal(json, "servProfDedGastosUsoGoceTemporalAutomoviles"), false));
            subtitle.getPares().add(new CalculoImpuestosPar("Monto Total de los Pagos que sean Ingresos Exentos para el Trabajador", CfdiReportUtils.getJsonBigDecimal(json, "servProfDedGastosIngresosExentosTrabajadores"), false));
            subtitle.getPares().add(new CalculoImpuestosPar("Monto Deducible al 47% (Ingresos Exentos para el Trabajador)", CfdiReportUtils.getJsonBigDecimal(json, "servProfDedGastosDeducible47SobreIngresosExentos"), false));
            subtitle.getPares().add(new CalculoImpuestosPar("Monto Deducible al 53% (Ingresos Exentos para el Trabajador)", CfdiReportUtils.getJsonBigDecimal(json, "servProfDedGastosDeducible53SobreIngresosExentos"), false));
            subtitle.getPares().add(new CalculoImpuestosPar("Consumo en Restaurantes", CfdiReportUtils.getJsonBigDecimal(json, "servProfDedGastosConsumoRestaurantes"), false));
            subtitle.getPares().add(new CalculoImpuestosPar("Compras y Gastos Generales", CfdiReportUtils.getJsonBigDecimal(json, "servProfDedGastosGastosGenerales"), false));
            subtitle.getPares().add(new CalculoImpuestosPar("Deducciones Autorizadas", CfdiReportUtils.getJsonBigDecimal(json, "servProfDeduccionesAutorizadas"), true));
            subtitle.getPares().add(new CalculoImpuestosPar("Otras Deducciones", CfdiReportUtils.getJsonBigDecimal(json, "servProfOtrasDeducciones"), false));
            subtitle.getPares().add(new CalculoImpuestosPar("Total de Deducciones", CfdiReportUtils.getJsonBigDecimal(json, "servProfTotalDeducciones"), true));
            title.getSubtitulos().add(subtitle = new CalculoImpuestosSubtituloPar("Resultado Fiscal"));
            subtitle.getPares().add(new CalculoImpuestosPar("Utilidad Fiscal", CfdiReportUtils.getJsonBigDecimal(json, "servProfUtilidadFiscal"), true));
            subtitle.getPares().add(new CalculoImpuestosPar("PTU Pagada en el Ejercicio", CfdiReportUtils.getJsonBigDecimal(json, "servProfPtu"), false));
            subtitle.getPares().add(new CalculoImpuestosPar("Pérdidas Fiscales Ejercicios Anteriores", CfdiReportUtils.getJsonBigDecimal(json, "servProfPerdidasFiscalesEjeAnteriores"), false));
            subtitle.getPares().add(new CalculoImpuestosPar("Utilidad Gravable", CfdiReportUtils.getJsonBigDecimal(json, "servProfUtilidadGravable"), false));
            title.getSubtitulos().add(subtitle = new CalculoImpuestosSubtituloPar("Pagos Provisionales"));
            subtitle.getPares().add(new CalculoImpuestosPar("Pagos Provisionales en el Ejercicio", CfdiReportUtils.getJsonBigDecimal(json, "servProfPagosProvisionales"), false));
            title.getSubtitulos().add(subtitle = new CalculoImpuestosSubtituloPar("Retenciones de ISR"));
            subtitle.getPares().add(new CalculoImpuestosPar("ISR Retenido Durante el Ejercicio", CfdiReportUtils.getJsonBigDecimal(json, "servProfIsrRetenido"), false));
            title.getSubtitulos().add(subtitle = new CalculoImpuestosSubtituloPar("Auxiliares (no aparecen en la declaración)"));
            subtitle.getPares().add(new CalculoImpuestosPar("Deducciones Personales", CfdiReportUtils.getJsonBigDecimal(json, "servProfDeduccionesPersonales"), false));
            subtitle.getPares().add(new CalculoImpuestosPar("Subsidio al Empleo", CfdiReportUtils.getJsonBigDecimal(json, "servProfSubsidio"), false));
            subtitle.getPares().add(new CalculoImpuestosPar("Otros Acreditamientos", CfdiReportUtils.getJsonBigDecimal(json, "servProfOtrosAcrditamientos"), false));
        }
        // Arrendamiento's marker is arrIngresosAcumulables, not a utilidad key. Its rows read
        // arrIngresos, the blind and property-tax deductions and the totals, and none is flagged
        // as a total.
        if (json.has("arrIngresosAcumulables")) {
            sections.add(title = new CalculoImpuestosTituloPar("Arrendamiento"));
            title.getSubtitulos().add(subtitle = new CalculoImpuestosSubtituloPar("Ingresos"));
            subtitle.getPares().add(new CalculoImpuestosPar("Ingresos Cobrados", CfdiReportUtils.getJsonBigDecimal(json, "arrIngresos"), false));
            title.getSubtitulos().add(subtitle = new CalculoImpuestosSubtituloPar("Deducciones Autorizadas"));
            subtitle.getPares().add(new CalculoImpuestosPar("Deducción Ciega", CfdiReportUtils.getJsonBigDecimal(json, "arrDeduccionCiega"), false));
            subtitle.getPares().add(new CalculoImpuestosPar("Impuesto Predial", CfdiReportUtils.getJsonBigDecimal(json, "arrDeduccionImpuestoPredial"), false));
            subtitle.getPares().add(new CalculoImpuestosPar("Total de Deducciones", CfdiReportUtils.getJsonBigDecimal(json, "arrTotalDeducciones"), false));
            title.getSubtitulos().add(subtitle = new CalculoImpuestosSubtituloPar("Resultado"));
            subtitle.getPares().add(new CalculoImpuestosPar("Ingresos Acumulables", CfdiReportUtils.getJsonBigDecimal(json, "arrIngresosAcumulables"), false));
            title.getSubtitulos().add(subtitle = new CalculoImpuestosSubtituloPar("Pagos Provisionales"));
            subtitle.getPares().add(new CalculoImpuestosPar("Pagos Provisionales en el Ejercicio", CfdiReportUtils.getJsonBigDecimal(json, "arrPagosProvisionales"), false));
            title.getSubtitulos().add(subtitle = new CalculoImpuestosSubtituloPar("Retenciones de ISR"));
            subtitle.getPares().add(new CalculoImpuestosPar("ISR Retenido Durante el Ejercicio", CfdiReportUtils.getJsonBigDecimal(json, "arrIsrRetenido"), false));
        }
        // Incorporación Fiscal repeats the Actividad Empresarial layout with the rif prefix, gated
        // by rifUtilidadFiscal.
        if (json.has("rifUtilidadFiscal")) {
            sections.add(title = new CalculoImpuestosTituloPar("Incorporación Fiscal"));
            title.getSubtitulos().add(subtitle = new CalculoImpuestosSubtituloPar("Ingresos"));
            subtitle.getPares().add(new CalculoImpuestosPar("Ingresos Acumulables", CfdiReportUtils.getJsonBigDecimal(json, "rifIngresosAcumulables"), false));
            subtitle.getPares().add(new CalculoImpuestosPar("Otros Ingresos", CfdiReportUtils.getJsonBigDecimal(json, "rifOtrosIngresos"), false));
            subtitle.getPares().add(new CalculoImpuestosPar("Ingresos Exentos", CfdiReportUtils.getJsonBigDecimal(json, "rifIngresosExentos"), false));
            subtitle.getPares().add(new CalculoImpuestosPar("Total de Ingresos", CfdiReportUtils.getJsonBigDecimal(json, "rifTotalIngresos"), true));
            title.getSubtitulos().add(subtitle = new CalculoImpuestosSubtituloPar("Deducciones Autoriadas"));
            subtitle.getPares().add(new CalculoImpuestosPar("Gastos", null, true));
            subtitle.getPares().add(new CalculoImpuestosPar("Descuentos y Devoluciones S/Ventas Nacionales", CfdiReportUtils.getJsonBigDecimal(json, "rifDedGastosDevolucionesNacional"), false));
            subtitle.getPares().add(new CalculoImpuestosPar("Descuentos y Devoluciones S/Ventas Extranjeras", CfdiReportUtils.getJsonBigDecimal(json, "rifDedGastosDevolucionesExtranjero"), false));
            subtitle.getPares().add(new CalculoImpuestosPar("Compras Nacionales", CfdiReportUtils.getJsonBigDecimal(json, "rifDedGastosComprasNacional"), false));
            subtitle.getPares().add(new CalculoImpuestosPar("Compras Extranjeras", CfdiReportUtils.getJsonBigDecimal(json, "rifDedGastosComprasExtranjero"), false));
            subtitle.getPares().add(new CalculoImpuestosPar("Pérdidas por Créditos Incobrables", CfdiReportUtils.getJsonBigDecimal(json, "rifDedGastosCreditosIncobrables"), false));
            subtitle.getPares().add(new CalculoImpuestosPar("Aportaciones SAR e Infonavit", CfdiReportUtils.getJsonBigDecimal(json, "rifDedGastosAportacionesSar"), false));
            subtitle.getPares().add(new CalculoImpuestosPar("Cuotas al IMSS", CfdiReportUtils.getJsonBigDecimal(json, "rifDedGastosCuotasImss"), false));
            subtitle.getPares().add(new CalculoImpuestosPar("Sueldos/Asimilables a Otros Trabajadores", CfdiReportUtils.getJsonBigDecimal(json, "rifDedGastosSueldosAsimilables"), false));
            subtitle.getPares().add(new CalculoImpuestosPar("Sueldos a Trabajadores con Cap. Dif. o Adultos Mayores", CfdiReportUtils.getJsonBigDecimal(json, "rifDedGastosSueldosCapDif"), false));
            subtitle.getPares().add(new CalculoImpuestosPar("Maniobras, Empaques y Fletes en el Campo", CfdiReportUtils.getJsonBigDecimal(json, "rifDedGastosManiobrasFletesCampo"), false));
            subtitle.getPares().add(new CalculoImpuestosPar("Viáticos y Gastos de Viaje", CfdiReportUtils.getJsonBigDecimal(json, "rifDedGastosGastosViajes"), false));
            subtitle.getPares().add(new CalculoImpuestosPar("Intereses Devengados a Cargo e Intereses Moratorios", CfdiReportUtils.getJsonBigDecimal(json, "rifDedGastosInteresesMoratorios"), false));
            subtitle.getPares().add(new CalculoImpuestosPar("Honorarios", CfdiReportUtils.getJsonBigDecimal(json, "rifDedGastosHonorarios"), false));
            subtitle.getPares().add(new CalculoImpuestosPar("Regalías y asistencia técnica", CfdiReportUtils.getJsonBigDecimal(json, "rifDedGastosRegalias"), false));
            subtitle.getPares().add(new CalculoImpuestosPar("Uso o goce temporal de bienes", CfdiReportUtils.getJsonBigDecimal(json, "rifDedGastosUsoGoceBienes"), false));
            subtitle.getPares().add(new CalculoImpuestosPar("Seguros y Fianzas", CfdiReportUtils.getJsonBigDecimal(json, "rifDedGastosSegurosFianzas"), false));
            subtitle.getPares().add(new CalculoImpuestosPar("Fletes y Acarreos", CfdiReportUtils.getJsonBigDecimal(json, "rifDedGastosFletesAcarreos"), false));
            subtitle.getPares().add(new CalculoImpuestosPar("Combustibles y Lubricantes", CfdiReportUtils.getJsonBigDecimal(json, "rifDedGastosCombustibles"), false));
            subtitle.getPares().add(new CalculoImpuestosPar("Contribuciones Pagadas Excepto ISR, IETU, IMPAC, IVA e IEPS", CfdiReportUtils.getJsonBigDecimal(json, "rifDedGastosContribucionesPagadasExceptoIsrIetuImacIvaIeps"), false));
            subtitle.getPares().add(new CalculoImpuestosPar("Impuesto Local sobre Actividades Empresariales", CfdiReportUtils.getJsonBigDecimal(json, "rifDedGastosImpuestoLocalSobreAe"), false));
            subtitle.getPares().add(new CalculoImpuestosPar("Pagos por el Uso o Goce Temporal de Automóviles", CfdiReportUtils.getJsonBigDecimal(json, "rifDedGastosUsoGoceTemporalAutomoviles"), false));
            subtitle.getPares().add(new CalculoImpuestosPar("Monto Total de los Pagos que sean Ingresos Exentos para el Trabajador", CfdiReportUtils.getJsonBigDecimal(json, "rifDedGastosIngresosExentosTrabajadores"), false));
            subtitle.getPares().add(new CalculoImpuestosPar("Monto Deducible al 47% (Ingresos Exentos para el Trabajador)", CfdiReportUtils.getJsonBigDecimal(json, "rifDedGastosDeducible47SobreIngresosExentos"), false));
            subtitle.getPares().add(new CalculoImpuestosPar("Monto Deducible al 53% (Ingresos Exentos para el Trabajador)", CfdiReportUtils.getJsonBigDecimal(json, "rifDedGastosDeducible53SobreIngresosExentos"), false));
            subtitle.getPares().add(new CalculoImpuestosPar("Consumo en Restaurantes", CfdiReportUtils.getJsonBigDecimal(json, "rifDedGastosConsumoRestaurantes"), false));
            subtitle.getPares().add(new CalculoImpuestosPar("Otros Gastos", CfdiReportUtils.getJsonBigDecimal(json, "rifDedGastosOtrosGastos"), false));
            subtitle.getPares().add(new CalculoImpuestosPar("Uso o Goce de Vehículos Eléctricos, Híbridos o de Hidrógeno", CfdiReportUtils.getJsonBigDecimal(json, "rifDedGastosUsoGoceVehiculosElectricosHibridosHidrogeno"), false));
            subtitle.getPares().add(new CalculoImpuestosPar("Deducción Fiscal en el Ejercicio", null, true));
            subtitle.getPares().add(new CalculoImpuestosPar("Construcciones", CfdiReportUtils.getJsonBigDecimal(json, "rifDedFisEjeConstrucciones"), false));
            subtitle.getPares().add(new CalculoImpuestosPar("Maquinaria y Equipo", CfdiReportUtils.getJsonBigDecimal(json, "rifDedFisEjeMaquinariaEquipo"), false));
            subtitle.getPares().add(new CalculoImpuestosPar("Mobiliario y Equipo de Oficina", CfdiReportUtils.getJsonBigDecimal(json, "rifDedFisEjeMobiliarioOficina"), false));
            subtitle.getPares().add(new CalculoImpuestosPar("Equipo de Transporte Automóviles", CfdiReportUtils.getJsonBigDecimal(json, "rifDedFisEjeEquipoTransAutomoviles"), false));
            subtitle.getPares().add(new CalculoImpuestosPar("Equipo de Transporte Otros", CfdiReportUtils.getJsonBigDecimal(json, "rifDedFisEjeEquipoTransOtros"), false));
            subtitle.getPares().add(new CalculoImpuestosPar("Otras Inversiones en Activos Fijos", CfdiReportUtils.getJsonBigDecimal(json, "rifDedFisEjeOtrasInvActivosFijos"), false));
            subtitle.getPares().add(new CalculoImpuestosPar("Gastos, Cargos Diferidos y Erogaciones en Periodos Preoperativos", CfdiReportUtils.getJsonBigDecimal(json, "rifDedFisEjeGastosErogacionesPreOperativas"), false));
            subtitle.getPares().add(new CalculoImpuestosPar("Adaptación e Instalaciones para Personas con Capacidades Diferentes", CfdiReportUtils.getJsonBigDecimal(json, "rifDedFisEjeInstParaPersonasConCapDif"), false));
            subtitle.getPares().add(new CalculoImpuestosPar("Deducción Inmediata en el Ejercicio", null, true));
            subtitle.getPares().add(new CalculoImpuestosPar("Construcciones", CfdiReportUtils.getJsonBigDecimal(json, "rifDedInmEjeConstrucciones"), false));
            subtitle.getPares().add(new CalculoImpuestosPar("Maquinaria y Equipo", CfdiReportUtils.getJsonBigDecimal(json, "rifDedInmEjeMaquinariaEquipo"), false));
            subtitle.getPares().add(new CalculoImpuestosPar("Mobiliario y Equipo de Oficina", CfdiReportUtils.getJsonBigDecimal(json, "rifDedInmEjeMobiliarioOficina"), false));
            subtitle.getPares().add(new CalculoImpuestosPar("Equipo de Transporte Automóviles", CfdiReportUtils.getJsonBigDecimal(json, "rifDedInmEjeEquipoTransAutomoviles"), false));
            subtitle.getPares().add(new CalculoImpuestosPar("Equipo de Transporte Otros", CfdiReportUtils.getJsonBigDecimal(json, "rifDedInmEjeEquipoTransOtros"), false));
            subtitle.getPares().add(new CalculoImpuestosPar("Otras Inversiones en Activos Fijos", CfdiReportUtils.getJsonBigDecimal(json, "rifDedInmEjeOtrasInvActivosFijos"), false));
            subtitle.getPares().add(new CalculoImpuestosPar("Gastos, Cargos Diferidos y Erogaciones en Periodos Preoperativos", CfdiReportUtils.getJsonBigDecimal(json, "rifDedInmEjeInstParaPersonasConCapDif"), false));
            subtitle.getPares().add(new CalculoImpuestosPar("Adaptación e Instalaciones para Personas con Capacidades Diferentes", CfdiReportUtils.getJsonBigDecimal(json, "rifDedInmEjeInvInmueblesHistoricos"), false));
            subtitle.getPares().add(new CalculoImpuestosPar("Deducciones Autorizadas", CfdiReportUtils.getJsonBigDecimal(json, "rifDeduccionesAutorizadas"), true));
            subtitle.getPares().add(new CalculoImpuestosPar("Otras Deducciones", CfdiReportUtils.getJsonBigDecimal(json, "rifOtrasDeducciones"), false));
            subtitle.getPares().add(new CalculoImpuestosPar("Total de Deducciones", CfdiReportUtils.getJsonBigDecimal(json, "rifTotalDeducciones"), true));
            title.getSubtitulos().add(subtitle = new CalculoImpuestosSubtituloPar("Resultado Fiscal"));
            subtitle.getPares().add(new CalculoImpuestosPar("Utilidad Fiscal", CfdiReportUtils.getJsonBigDecimal(json, "rifUtilidadFiscal"), true));
            subtitle.getPares().add(new CalculoImpuestosPar("PTU Pagada en el Ejercicio", CfdiReportUtils.getJsonBigDecimal(json, "rifPtu"), false));
            subtitle.getPares().add(new CalculoImpuestosPar("Pérdidas Fiscales Ejercicios Anteriores", CfdiReportUtils.getJsonBigDecimal(json, "rifPerdidasFiscalesEjeAnteriores"), false));
            subtitle.getPares().add(new CalculoImpuestosPar("Utilidad Gravable", CfdiReportUtils.getJsonBigDecimal(json, "rifUtilidadGravable"), false));
            title.getSubtitulos().add(subtitle = new CalculoImpuestosSubtituloPar("Pagos Provisionales"));
            subtitle.getPares().add(new CalculoImpuestosPar("Pagos Provisionales en el Ejercicio", CfdiReportUtils.getJsonBigDecimal(json, "rifPagosProvisionales"), false));
            title.getSubtitulos().add(subtitle = new CalculoImpuestosSubtituloPar("Retenciones de ISR"));
            subtitle.getPares().add(new CalculoImpuestosPar("ISR Retenido Durante el Ejercicio", CfdiReportUtils.getJsonBigDecimal(json, "rifIsrRetenido"), false));
            title.getSubtitulos().add(subtitle = new CalculoImpuestosSubtituloPar("Auxiliares (no aparecen en la declaración)"));
            subtitle.getPares().add(new CalculoImpuestosPar("Deducciones Personales", CfdiReportUtils.getJsonBigDecimal(json, "rifDeduccionesPersonales"), false));
            subtitle.getPares().add(new CalculoImpuestosPar("Subsidio al Empleo", CfdiReportUtils.getJsonBigDecimal(json, "rifSubsidio"), false));
            subtitle.getPares().add(new CalculoImpuestosPar("Otros Acreditamientos", CfdiReportUtils.getJsonBigDecimal(json, "rifOtrosAcrditamientos"), false));
        }
        // Determinación is added whatever regime keys are present, so a JSON with none of them
        // still yields a report with this section. Its rows read keys without a regime prefix.
        sections.add(title = new CalculoImpuestosTituloPar("Determinación"));
        title.getSubtitulos().add(subtitle = new CalculoImpuestosSubtituloPar("Determinación"));
        // Read in order: accumulated income less personal deductions gives the base, the tariff
        // steps give ISR Determinado, and provisional payments and retentions follow. For
        // instance, income of 300,000 with deductions of 20,000 reads as a base of 280,000, but
        // every figure is a saved key.
        subtitle.getPares().add(new CalculoImpuestosPar("Ingresos Acumulables", CfdiReportUtils.getJsonBigDecimal(json, "ingresosAcumulables"), true));
        subtitle.getPares().add(new CalculoImpuestosPar("Deducciones Personales", CfdiReportUtils.getJsonBigDecimal(json, "deduccionesPersonales"), false));
        subtitle.getPares().add(new CalculoImpuestosPar("Base Gravable", CfdiReportUtils.getJsonBigDecimal(json, "baseGravable"), true));
        subtitle.getPares().add(new CalculoImpuestosPar("Límite Inferior", CfdiReportUtils.getJsonBigDecimal(json, "isrLimiteInferior"), false));
        subtitle.getPares().add(new CalculoImpuestosPar("Base Excedente", CfdiReportUtils.getJsonBigDecimal(json, "isrBaseExcedente"), false));
        subtitle.getPares().add(new CalculoImpuestosPar("Porcentaje Excedente", CfdiReportUtils.getJsonBigDecimal(json, "isrPorcentajeExcedente"), false));
        subtitle.getPares().add(new CalculoImpuestosPar("Excedente", CfdiReportUtils.getJsonBigDecimal(json, "isrExcedente"), false));
        subtitle.getPares().add(new CalculoImpuestosPar("Cuota Fija", CfdiReportUtils.getJsonBigDecimal(json, "isrCuotaFija"), false));
        subtitle.getPares().add(new CalculoImpuestosPar("ISR Determinado", CfdiReportUtils.getJsonBigDecimal(json, "isrDeterminado"), true));
        subtitle.getPares().add(new CalculoImpuestosPar("Pagos Provisionales", CfdiReportUtils.getJsonBigDecimal(json, "pagosProvisionales"), false));
        subtitle.getPares().add(new CalculoImpuestosPar("ISR Retenido", CfdiReportUtils.getJsonBigDecimal(json, "isrRetenido"), false));
        // ISR a Cargo and ISR a Favor are both read and both flagged as totals, with no test of
        // which one holds an amount.
        subtitle.getPares().add(new CalculoImpuestosPar("ISR a Cargo", CfdiReportUtils.getJsonBigDecimal(json, "isrACargo"), true));
        subtitle.getPares().add(new CalculoImpuestosPar("ISR a Favor", CfdiReportUtils.getJsonBigDecimal(json, "isrAFavor"), true));
        subtitle.getPares().add(new CalculoImpuestosPar("Subsidio al Empleo", CfdiReportUtils.getJsonBigDecimal(json, "subsidioEmpleo"), false));
        subtitle.getPares().add(new CalculoImpuestosPar("Otros Acreditamientos", CfdiReportUtils.getJsonBigDecimal(json, "otrosAcreditamientos"), false));
        subtitle.getPares().add(new CalculoImpuestosPar("ISR Cantidad a Pagar", CfdiReportUtils.getJsonBigDecimal(json, "isrCantdidadAPagar"), true));
        // The withholding section appears when any of the four lists is present. The Arrendamiento
        // list key is arreRetList, a different prefix from the arr keys of its section.
        if (json.has("actEmpRetList") || json.has("servProfRetList") || json.has("arreRetList") || json.has("rifRetList")) {
            // Merges the withholdings of every regime by RFC, summing amounts already present
            BiConsumer<Map<String, CalculoDirectoAnualRetencionDto>, JSONObject> fn = (m, o) -> {
                // optJSONObject yields null for an absent key or a non-object value, so this check
                // lets the merge be called on all four lists without testing each one.
                if (o == null) {
                    return;
                }
                // Each key of a list object is passed to the DTO constructor together with the c
                // string, and the i and r values become importe and retencion. getJSONObject,
                // getBigDecimal and getString throw JSONException when a value is missing or of
                // the wrong kind, which aborts the whole report.
                for (String s : o.keySet()) {
                    JSONObject val = o.getJSONObject(s);
                    // A key already seen in an earlier list is merged: importe and retencion are
                    // combined with sumAmounts, and the c value from the first list is kept. An
                    // entry with i 1000 and r 100, plus i 500 and r 50 under the same key later,
                    // yields one entry of 1500 and 150.
                    if (m.containsKey(s)) {
                        CalculoDirectoAnualRetencionDto d = m.get(s);
                        d.setImporte(CfdiReportUtils.sumAmounts(d.getImporte(), new BigDecimal[]{val.getBigDecimal("i")}));
                        d.setRetencion(CfdiReportUtils.sumAmounts(d.getRetencion(), new BigDecimal[]{val.getBigDecimal("r")}));
                    } else {
                        // The first occurrence of a key creates the entry. Later lists can only
                        // add to its amounts; they never replace its text.
                        CalculoDirectoAnualRetencionDto d = new CalculoDirectoAnualRetencionDto(val.getString("c"), s);
                        d.setImporte(val.getBigDecimal("i"));
                        d.setRetencion(val.getBigDecimal("r"));
                        m.put(s, d);
                    }
                }
            };
            // A HashMap keyed by the list key leaves the entry order arbitrary until the sort
            // below. The merge order (business, professional, rental, incorporation) decides whose
            // c value is kept for a shared key.
            Map<String, CalculoDirectoAnualRetencionDto> data = new HashMap<>();
            fn.accept(data, json.optJSONObject("actEmpRetList"));
            fn.accept(data, json.optJSONObject("servProfRetList"));
            fn.accept(data, json.optJSONObject("arreRetList"));
            fn.accept(data, json.optJSONObject("rifRetList"));
            sections.add(title = new CalculoImpuestosTituloPar("Retenciones (Informativo)"));
            title.getSubtitulos().add(subtitle = new CalculoImpuestosSubtituloPar("Clientes"));
            // sorted() with no comparator uses the DTO's natural ordering, so
            // CalculoDirectoAnualRetencionDto has to be Comparable, or the stream throws
            // ClassCastException. Each row shows the RFC in parentheses and then the client, with
            // retencion as the month value and importe as the accumulated value.
            for (CalculoDirectoAnualRetencionDto value : data.values().stream().sorted().collect(Collectors.toList())) {
                subtitle.getPares().add(new CalculoImpuestosPar("(" + value.getRfc() + ") " + value.getCliente(), null, value.getRetencion(), value.getImporte(), false));
            }
        }
        // The annual template receives only the year, the sections and the company name and RFC.
        // Unlike buildReport, there is no periodo, aplicaPara, mostrarAcum or conceptos parameter.
        Map<String, Object> params = new HashMap<>();
        params.put("anio", Integer.toString(year));
        params.put("titulos", sections);
        EmpresaDto empresa = globalDataContext.globalEmpresaDao().findById(getConnectionProvider().getEmpresaId());
        params.put("persona", empresa.getNombre());
        params.put("rfc", empresa.getRfc());
        
        return fillReport(params, "CalculoImpuestosAnual");
    }

    /**
     * Builds the annual Simplificado de Confianza report from a JSON object. It has one fixed
     * section with five subtitles read from unprefixed keys, plus a withholding section when
     * retList is present, filled into the same annual template.
     */
    @Override
    public JasperPrint renderTaxJsonPreview(int year, JSONObject json) {
        final List<CalculoImpuestosTituloPar> titulos = new ArrayList<>();
        CalculoImpuestosTituloPar calculoPar = null;
        CalculoImpuestosTituloPar retencionesPar = null;

        {
            titulos.add(calculoPar = new CalculoImpuestosTituloPar("Simplificado de Confianza"));

            CalculoImpuestosSubtituloPar subPar = null;

            { // INGRESOS
                // Income groups the amounts collected, devolutions, amounts to reduce and
                // additional income. Ingresos gravados (totalIngresos) is the only total row in
                // this subtitle.
                calculoPar.getSubtitulos().add(subPar = new CalculoImpuestosSubtituloPar("Ingresos"));
                subPar.getPares().add(new CalculoImpuestosPar("Total de ingresos efectivamente cobrados",
                        CfdiReportUtils.getJsonBigDecimal(json, "ingresos"), false));
                subPar.getPares().add(new CalculoImpuestosPar("Descuentos, devoluciones y bonificaciones",
                        CfdiReportUtils.getJsonBigDecimal(json, "devoluciones"), false));
                subPar.getPares().add(new CalculoImpuestosPar("Ingresos a disminuir",
                        CfdiReportUtils.getJsonBigDecimal(json, "ingresosPorDisminuir"), false));
                subPar.getPares().add(new CalculoImpuestosPar("Ingresos adicionales",
                        CfdiReportUtils.getJsonBigDecimal(json, "ingresosAdicionales"), false));
                subPar.getPares().add(new CalculoImpuestosPar("Ingresos gravados",
                        CfdiReportUtils.getJsonBigDecimal(json, "totalIngresos"), true));
            }

            { // DEDUCCIONES DE OTROS EJERCICIOS
                // Deductions pending from earlier years form a subtitle of their own with a single
                // row.
                calculoPar.getSubtitulos().add(subPar = new CalculoImpuestosSubtituloPar("Deducciones de ejercicios anteriores pendientes de aplicar"));
                subPar.getPares().add(new CalculoImpuestosPar("Deducciones pendientes de aplicar",
                        CfdiReportUtils.getJsonBigDecimal(json, "deduccionesPorAplicar"), false));
            }

            { // RESULTADO
                calculoPar.getSubtitulos().add(subPar = new CalculoImpuestosSubtituloPar("Resultado"));
                // Resultado runs from ingresos gravables (ingresosAcumulables) and pending losses
                // (resicoPerdidasFiscales) to the base, then the rate, then ISR Determinado. All
                // are saved values.
                subPar.getPares().add(new CalculoImpuestosPar("Ingresos gravables",
                        CfdiReportUtils.getJsonBigDecimal(json, "ingresosAcumulables"), false));
                subPar.getPares().add(new CalculoImpuestosPar("Pérdidas fiscales de ejercicios anteriores pendientes de aplicar",
                        CfdiReportUtils.getJsonBigDecimal(json, "resicoPerdidasFiscales"), false));
                subPar.getPares().add(new CalculoImpuestosPar("Base gravable",
                        CfdiReportUtils.getJsonBigDecimal(json, "baseGravable"), true));
                subPar.getPares().add(new CalculoImpuestosPar("Tasa aplicable",
                        CfdiReportUtils.getJsonBigDecimal(json, "tasaAplicable"), false));
                subPar.getPares().add(new CalculoImpuestosPar("ISR Determinado",
                        CfdiReportUtils.getJsonBigDecimal(json, "isrDeterminado"), true));
            }

            {
                // The row labelled Pagos mensuales reads pagosProvisionales. Subsidy and other
                // credits follow in the same subtitle.
                calculoPar.getSubtitulos().add(subPar = new CalculoImpuestosSubtituloPar("Pagos mensuales"));
                subPar.getPares().add(new CalculoImpuestosPar("Pagos mensuales",
                       CfdiReportUtils.getJsonBigDecimal(json, "pagosProvisionales"), false));
                subPar.getPares().add(new CalculoImpuestosPar("Subsidio",
                        CfdiReportUtils.getJsonBigDecimal(json, "subsidioEmpleo"), false));
                subPar.getPares().add(new CalculoImpuestosPar("Otros acreditamientos",
                        CfdiReportUtils.getJsonBigDecimal(json, "otrosAcreditamientos"), false));
            }

            { // ISR EXISTENTE
                // ISR por Pagar goes into the Retención de ISR subtitle right after ISR retenido,
                // as that subtitle's only total row.
                calculoPar.getSubtitulos().add(subPar = new CalculoImpuestosSubtituloPar("Retención de ISR"));
                subPar.getPares().add(new CalculoImpuestosPar("ISR retenido",
                        CfdiReportUtils.getJsonBigDecimal(json, "isrRetenido"), false));

                final CalculoImpuestosTituloPar totalUtilidades =
                        new CalculoImpuestosTituloPar("ISR por Pagar");
                subPar.getPares().add(new CalculoImpuestosPar("ISR por Pagar",
                        CfdiReportUtils.getJsonBigDecimal(json, "isrPorPagar"), true));
            }

            // RETENCIONES INFORMATIVAS
            if(json.has("retList")) {
                // Only retList is merged here, so no cross-regime combining occurs. The key, c, i
                // and r layout and the JSONException behaviour are the same as in renderTaxJson.
                final BiConsumer<Map<String, CalculoDirectoAnualRetencionDto>, JSONObject> mergeRetenciones = (ret, retJson)->{
                    if(retJson == null) return;
                    for(String rfc : retJson.keySet()) {
                        JSONObject v = retJson.getJSONObject(rfc);
                        final CalculoDirectoAnualRetencionDto retDto;
                        if(ret.containsKey(rfc)) {
                            retDto = ret.get(rfc);
                            retDto.setImporte(CfdiReportUtils.sumAmounts(retDto.getImporte(), new BigDecimal[]{v.getBigDecimal("i")}));
                            retDto.setRetencion(CfdiReportUtils.sumAmounts(retDto.getRetencion(), new BigDecimal[]{v.getBigDecimal("r")}));
                        } else {
                            retDto = new CalculoDirectoAnualRetencionDto(v.getString("c"), rfc);
                            retDto.setImporte(v.getBigDecimal("i"));
                            retDto.setRetencion(v.getBigDecimal("r"));
                            ret.put(rfc, retDto);
                        }
                    }
                };

                // The map starts empty and is filled from retList alone. If retList is not an
                // object, optJSONObject gives null and the section below is added with an empty
                // Clientes subtitle.
                final Map<String, CalculoDirectoAnualRetencionDto> finalList = new HashMap<>();
                mergeRetenciones.accept(finalList, json.optJSONObject("retList"));

                // GENERAMOS LA INFORMACIÓN INFORMATIVA
                {
                    // The withholding section follows the calculation section in the titulos list,
                    // and only when retList exists.
                    titulos.add(retencionesPar = new CalculoImpuestosTituloPar("Retenciones (Informativo)"));

                    { // CLIENTES
                        retencionesPar.getSubtitulos().add(subPar = new CalculoImpuestosSubtituloPar("Clientes"));

                        // The same natural-ordering sort applies here, so the Comparable
                        // requirement on the DTO holds for this report too.
                        for(CalculoDirectoAnualRetencionDto retDto : finalList.values().stream().sorted().collect(Collectors.toList())) {
                            subPar.getPares().add(new CalculoImpuestosPar("(" + retDto.getRfc() + ") " + retDto.getCliente(), null,
                                    retDto.getRetencion(), retDto.getImporte(), false));
                        }
                    }
                }
            }
        }

        // Same parameters as renderTaxJson, so both annual reports fill the CalculoImpuestosAnual
        // template with the same header fields.
        final Map<String, Object> params = new HashMap<>();
        params.put("anio", Integer.toString(year));
        params.put("titulos", titulos);
        final EmpresaDto empresa = globalDataContext.globalEmpresaDao().findById(getConnectionProvider().getEmpresaId());
        params.put("persona", empresa.getNombre());
        params.put("rfc",     empresa.getRfc());

        return fillReport(params, "CalculoImpuestosAnual");
    }
}
