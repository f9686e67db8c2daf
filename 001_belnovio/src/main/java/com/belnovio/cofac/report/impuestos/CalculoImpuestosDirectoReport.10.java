package com.belnovio.cofac.report.impuestos;

import com.belnovio.cofac.util2.Nul;
import com.belnovio.cofac.dto.empresa.impuestos.support.CalculoDirectoAnualRetencionDto;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.cofac.jasper.CalculoImpuestosPar;
import com.belnovio.cofac.jasper.CalculoImpuestosSubtituloPar;
import com.belnovio.cofac.jasper.CalculoImpuestosTituloPar;
import com.belnovio.cofac.tax.TaxReportGenerator;
import com.belnovio.cofac.dao.ReportFillerBase;
import com.belnovio.cofac.spring.main.EmpresaDataContext;
import com.belnovio.cofac.spring.main.GlobalDataContext;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import net.sf.jasperreports.engine.JasperPrint;

import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Builds the annual direct tax calculation report from a JSON object of figures computed
 * elsewhere. The only arithmetic here is summing withholdings per RFC across regimes.
 */
public class CalculoImpuestosDirectoReport extends ReportFillerBase implements TaxReportGenerator {
    @Autowired
    private GlobalDataContext globalDataContext;
    @Autowired
    private EmpresaDataContext empresaDataContext;
    
    /**
     * The year is used only as a header parameter. The json holds flat keys prefixed per regime
     * (actEmp, servProf, arr, rif), unprefixed totals, and optional per-regime retention objects.
     */
    @Override
    public JasperPrint renderTaxJson(int year, JSONObject json) {
        // Sections are appended in a fixed order: the regime sections that are present, then
        // "Determinación", then the retention summary when any list exists.
        List<CalculoImpuestosTituloPar> sections = new ArrayList<>();
        // title and subtitle always point at the most recently created section and subtitle. Every
        // row is added to whichever subtitle was assigned last, so a row moved across a "subtitle
        // = new ..." assignment lands in a different group.
        CalculoImpuestosTituloPar title;
        CalculoImpuestosSubtituloPar subtitle;
        // The presence of this single key decides whether the whole Actividad Empresarial section
        // appears. The other actEmp keys are read without their own check, so how a missing one
        // shows depends on Nul.getJsonBigDecimal.
        if (json.has("actEmpUtilidadFiscal")) {
            sections.add(title = new CalculoImpuestosTituloPar("Actividad Empresarial"));
            title.getSubtitulos().add(subtitle = new CalculoImpuestosSubtituloPar("Ingresos"));
            subtitle.getPares().add(new CalculoImpuestosPar("Ingresos Acumulables", Nul.getJsonBigDecimal(json, "actEmpIngresosAcumulables"), false));
            subtitle.getPares().add(new CalculoImpuestosPar("Otros Ingresos", Nul.getJsonBigDecimal(json, "actEmpOtrosIngresos"), false));
            subtitle.getPares().add(new CalculoImpuestosPar("Ingresos Exentos", Nul.getJsonBigDecimal(json, "actEmpIngresosExentos"), false));
            subtitle.getPares().add(new CalculoImpuestosPar("Total de Ingresos", Nul.getJsonBigDecimal(json, "actEmpTotalIngresos"), true));
            title.getSubtitulos().add(subtitle = new CalculoImpuestosSubtituloPar("Deducciones Autoriadas"));
            // Rows built with a null amount and the flag set carry no figure. They only head the
            // rows that follow, up to the next such row or the totals.
            subtitle.getPares().add(new CalculoImpuestosPar("Gastos", null, true));
            subtitle.getPares().add(new CalculoImpuestosPar("Descuentos y Devoluciones S/Ventas Nacionales", Nul.getJsonBigDecimal(json, "actEmpDedGastosDevolucionesNacional"), false));
            subtitle.getPares().add(new CalculoImpuestosPar("Descuentos y Devoluciones S/Ventas Extranjeras", Nul.getJsonBigDecimal(json, "actEmpDedGastosDevolucionesExtranjero"), false));
            subtitle.getPares().add(new CalculoImpuestosPar("Compras Nacionales", Nul.getJsonBigDecimal(json, "actEmpDedGastosComprasNacional"), false));
            subtitle.getPares().add(new CalculoImpuestosPar("Compras Extranjeras", Nul.getJsonBigDecimal(json, "actEmpDedGastosComprasExtranjero"), false));
            subtitle.getPares().add(new CalculoImpuestosPar("Pérdidas por Créditos Incobrables", Nul.getJsonBigDecimal(json, "actEmpDedGastosCreditosIncobrables"), false));
            subtitle.getPares().add(new CalculoImpuestosPar("Aportaciones SAR e Infonavit", Nul.getJsonBigDecimal(json, "actEmpDedGastosAportacionesSar"), false));
            subtitle.getPares().add(new CalculoImpuestosPar("Cuotas al IMSS", Nul.getJsonBigDecimal(json, "actEmpDedGastosCuotasImss"), false));
            subtitle.getPares().add(new CalculoImpuestosPar("Sueldos/Asimilables a Otros Trabajadores", Nul.getJsonBigDecimal(json, "actEmpDedGastosSueldosAsimilables"), false));
            subtitle.getPares().add(new CalculoImpuestosPar("Sueldos a Trabajadores con Cap. Dif. o Adultos Mayores", Nul.getJsonBigDecimal(json, "actEmpDedGastosSueldosCapDif"), false));
            subtitle.getPares().add(new CalculoImpuestosPar("Maniobras, Empaques y Fletes en el Campo", Nul.getJsonBigDecimal(json, "actEmpDedGastosManiobrasFletesCampo"), false));
            subtitle.getPares().add(new CalculoImpuestosPar("Viáticos y Gastos de Viaje", Nul.getJsonBigDecimal(json, "actEmpDedGastosGastosViajes"), false));
            subtitle.getPares().add(new CalculoImpuestosPar("Intereses Devengados a Cargo e Intereses Moratorios", Nul.getJsonBigDecimal(json, "actEmpDedGastosInteresesMoratorios"), false));
            subtitle.getPares().add(new CalculoImpuestosPar("Honorarios", Nul.getJsonBigDecimal(json, "actEmpDedGastosHonorarios"), false));
            subtitle.getPares().add(new CalculoImpuestosPar("Regalías y asistencia técnica", Nul.getJsonBigDecimal(json, "actEmpDedGastosRegalias"), false));
            subtitle.getPares().add(new CalculoImpuestosPar("Uso o goce temporal de bienes", Nul.getJsonBigDecimal(json, "actEmpDedGastosUsoGoceBienes"), false));
            subtitle.getPares().add(new CalculoImpuestosPar("Seguros y Fianzas", Nul.getJsonBigDecimal(json, "actEmpDedGastosSegurosFianzas"), false));
            subtitle.getPares().add(new CalculoImpuestosPar("Fletes y Acarreos", Nul.getJsonBigDecimal(json, "actEmpDedGastosFletesAcarreos"), false));
            subtitle.getPares().add(new CalculoImpuestosPar("Combustibles y Lubricantes", Nul.getJsonBigDecimal(json, "actEmpDedGastosCombustibles"), false));
            subtitle.getPares().add(new CalculoImpuestosPar("Contribuciones Pagadas Excepto ISR, IETU, IMPAC, IVA e IEPS", Nul.getJsonBigDecimal(json, "actEmpDedGastosContribucionesPagadasExceptoIsrIetuImacIvaIeps"), false));
            subtitle.getPares().add(new CalculoImpuestosPar("Impuesto Local sobre Actividades Empresariales", Nul.getJsonBigDecimal(json, "actEmpDedGastosImpuestoLocalSobreAe"), false));
            subtitle.getPares().add(new CalculoImpuestosPar("Pagos por el Uso o Goce Temporal de Automóviles", Nul.getJsonBigDecimal(json, "actEmpDedGastosUsoGoceTemporalAutomoviles"), false));
            subtitle.getPares().add(new CalculoImpuestosPar("Monto Total de los Pagos que sean Ingresos Exentos para el Trabajador", Nul.getJsonBigDecimal(json, "actEmpDedGastosIngresosExentosTrabajadores"), false));
            subtitle.getPares().add(new CalculoImpuestosPar("Monto Deducible al 47% (Ingresos Exentos para el Trabajador)", Nul.getJsonBigDecimal(json, "actEmpDedGastosDeducible47SobreIngresosExentos"), false));
            subtitle.getPares().add(new CalculoImpuestosPar("Monto Deducible al 53% (Ingresos Exentos para el Trabajador)", Nul.getJsonBigDecimal(json, "actEmpDedGastosDeducible53SobreIngresosExentos"), false));
            subtitle.getPares().add(new CalculoImpuestosPar("Consumo en Restaurantes", Nul.getJsonBigDecimal(json, "actEmpDedGastosConsumoRestaurantes"), false));
            subtitle.getPares().add(new CalculoImpuestosPar("Otros Gastos", Nul.getJsonBigDecimal(json, "actEmpDedGastosOtrosGastos"), false));
            subtitle.getPares().add(new CalculoImpuestosPar("Uso o Goce de Vehículos Eléctricos, Híbridos o de Hidrógeno", Nul.getJsonBigDecimal(json, "actEmpDedGastosUsoGoceVehiculosElectricosHibridosHidrogeno"), false));
            subtitle.getPares().add(new CalculoImpuestosPar("Deducción Fiscal en el Ejercicio", null, true));
            subtitle.getPares().add(new CalculoImpuestosPar("Construcciones", Nul.getJsonBigDecimal(json, "actEmpDedFisEjeConstrucciones"), false));
            subtitle.getPares().add(new CalculoImpuestosPar("Maquinaria y Equipo", Nul.getJsonBigDecimal(json, "actEmpDedFisEjeMaquinariaEquipo"), false));
            subtitle.getPares().add(new CalculoImpuestosPar("Mobiliario y Equipo de Oficina", Nul.getJsonBigDecimal(json, "actEmpDedFisEjeMobiliarioOficina"), false));
            subtitle.getPares().add(new CalculoImpuestosPar("Equipo de Transporte Automóviles", Nul.getJsonBigDecimal(json, "actEmpDedFisEjeEquipoTransAutomoviles"), false));
            subtitle.getPares().add(new CalculoImpuestosPar("Equipo de Transporte Otros", Nul.getJsonBigDecimal(json, "actEmpDedFisEjeEquipoTransOtros"), false));
            subtitle.getPares().add(new CalculoImpuestosPar("Otras Inversiones en Activos Fijos", Nul.getJsonBigDecimal(json, "actEmpDedFisEjeOtrasInvActivosFijos"), false));
            subtitle.getPares().add(new CalculoImpuestosPar("Gastos, Cargos Diferidos y Erogaciones en Periodos Preoperativos", Nul.getJsonBigDecimal(json, "actEmpDedFisEjeGastosErogacionesPreOperativas"), false));
            subtitle.getPares().add(new CalculoImpuestosPar("Adaptación e Instalaciones para Personas con Capacidades Diferentes", Nul.getJsonBigDecimal(json, "actEmpDedFisEjeInstParaPersonasConCapDif"), false));
            subtitle.getPares().add(new CalculoImpuestosPar("Deducción Inmediata en el Ejercicio", null, true));
            subtitle.getPares().add(new CalculoImpuestosPar("Construcciones", Nul.getJsonBigDecimal(json, "actEmpDedInmEjeConstrucciones"), false));
            subtitle.getPares().add(new CalculoImpuestosPar("Maquinaria y Equipo", Nul.getJsonBigDecimal(json, "actEmpDedInmEjeMaquinariaEquipo"), false));
            subtitle.getPares().add(new CalculoImpuestosPar("Mobiliario y Equipo de Oficina", Nul.getJsonBigDecimal(json, "actEmpDedInmEjeMobiliarioOficina"), false));
            subtitle.getPares().add(new CalculoImpuestosPar("Equipo de Transporte Automóviles", Nul.getJsonBigDecimal(json, "actEmpDedInmEjeEquipoTransAutomoviles"), false));
            subtitle.getPares().add(new CalculoImpuestosPar("Equipo de Transporte Otros", Nul.getJsonBigDecimal(json, "actEmpDedInmEjeEquipoTransOtros"), false));
            subtitle.getPares().add(new CalculoImpuestosPar("Otras Inversiones en Activos Fijos", Nul.getJsonBigDecimal(json, "actEmpDedInmEjeOtrasInvActivosFijos"), false));
            subtitle.getPares().add(new CalculoImpuestosPar("Gastos, Cargos Diferidos y Erogaciones en Periodos Preoperativos", Nul.getJsonBigDecimal(json, "actEmpDedInmEjeInstParaPersonasConCapDif"), false));
            subtitle.getPares().add(new CalculoImpuestosPar("Adaptación e Instalaciones para Personas con Capacidades Diferentes", Nul.getJsonBigDecimal(json, "actEmpDedInmEjeInvInmueblesHistoricos"), false));
            // The flag is set on totals and headings and left false on the individual items that
            // feed them.
            subtitle.getPares().add(new CalculoImpuestosPar("Deducciones Autorizadas", Nul.getJsonBigDecimal(json, "actEmpDeduccionesAutorizadas"), true));
            subtitle.getPares().add(new CalculoImpuestosPar("Otras Deducciones", Nul.getJsonBigDecimal(json, "actEmpOtrasDeducciones"), false));
            subtitle.getPares().add(new CalculoImpuestosPar("Total de Deducciones", Nul.getJsonBigDecimal(json, "actEmpTotalDeducciones"), true));
            title.getSubtitulos().add(subtitle = new CalculoImpuestosSubtituloPar("Resultado Fiscal"));
            subtitle.getPares().add(new CalculoImpuestosPar("Utilidad Fiscal", Nul.getJsonBigDecimal(json, "actEmpUtilidadFiscal"), true));
            subtitle.getPares().add(new CalculoImpuestosPar("PTU Pagada en el Ejercicio", Nul.getJsonBigDecimal(json, "actEmpPtu"), false));
            subtitle.getPares().add(new CalculoImpuestosPar("Pérdidas Fiscales Ejercicios Anteriores", Nul.getJsonBigDecimal(json, "actEmpPerdidasFiscalesEjeAnteriores"), false));
            subtitle.getPares().add(new CalculoImpuestosPar("Utilidad Gravable", Nul.getJsonBigDecimal(json, "actEmpUtilidadGravable"), false));
            title.getSubtitulos().add(subtitle = new CalculoImpuestosSubtituloPar("Pagos Provisionales"));
            subtitle.getPares().add(new CalculoImpuestosPar("Pagos Provisionales en el Ejercicio", Nul.getJsonBigDecimal(json, "actEmpPagosProvisionales"), false));
            title.getSubtitulos().add(subtitle = new CalculoImpuestosSubtituloPar("Retenciones de ISR"));
            subtitle.getPares().add(new CalculoImpuestosPar("ISR Retenido Durante el Ejercicio", Nul.getJsonBigDecimal(json, "actEmpIsrRetenido"), false));
            title.getSubtitulos().add(subtitle = new CalculoImpuestosSubtituloPar("Auxiliares (no aparecen en la declaración)"));
            subtitle.getPares().add(new CalculoImpuestosPar("Deducciones Personales", Nul.getJsonBigDecimal(json, "actEmpDeduccionesPersonales"), false));
            subtitle.getPares().add(new CalculoImpuestosPar("Subsidio al Empleo", Nul.getJsonBigDecimal(json, "actEmpSubsidio"), false));
            subtitle.getPares().add(new CalculoImpuestosPar("Otros Acreditamientos", Nul.getJsonBigDecimal(json, "actEmpOtrosAcrditamientos"), false));
        }
        // As above, the utility key alone decides whether the Servicios Profesionales section
        // appears.
        if (json.has("servProfUtilidadFiscal")) {
            sections.add(title = new CalculoImpuestosTituloPar("Servicios Profesionales"));
            title.getSubtitulos().add(subtitle = new CalculoImpuestosSubtituloPar("Ingresos"));
            subtitle.getPares().add(new CalculoImpuestosPar("Ingresos Acumulables", Nul.getJsonBigDecimal(json, "servProfIngresosAcumulables"), false));
            subtitle.getPares().add(new CalculoImpuestosPar("Otros Ingresos", Nul.getJsonBigDecimal(json, "servProfOtrosIngresos"), false));
            subtitle.getPares().add(new CalculoImpuestosPar("Ingresos Exentos", Nul.getJsonBigDecimal(json, "servProfIngresosExentos"), false));
            subtitle.getPares().add(new CalculoImpuestosPar("Total de Ingresos", Nul.getJsonBigDecimal(json, "servProfTotalIngresos"), true));
            title.getSubtitulos().add(subtitle = new CalculoImpuestosSubtituloPar("Deducciones Autorizadas"));
            subtitle.getPares().add(new CalculoImpuestosPar("Gastos", null, true));
            subtitle.getPares().add(new CalculoImpuestosPar("Sueldos a Trabajajadores con Cap. Dif. o Adultos Mayores", Nul.getJsonBigDecimal(json, "servProfDedGastosSueldosCapDif"), false));
            subtitle.getPares().add(new CalculoImpuestosPar("Sueldos/Asimilables a Otros Trabajadores", Nul.getJsonBigDecimal(json, "servProfDedGastosSueldosAsimilables"), false));
            subtitle.getPares().add(new CalculoImpuestosPar("Contribuciones pagadas excepto ISR, IETU, IVA", Nul.getJsonBigDecimal(json, "servProfDedGastosContribucionesPagadasExceptoIsrIetuIva"), false));
            subtitle.getPares().add(new CalculoImpuestosPar("Seguros y Fianzas", Nul.getJsonBigDecimal(json, "servProfDedGastosSegurosFianzas"), false));
            subtitle.getPares().add(new CalculoImpuestosPar("Viáticos y Gastos de Viaje", Nul.getJsonBigDecimal(json, "servProfDedGastosGastosViajes"), false));
            subtitle.getPares().add(new CalculoImpuestosPar("Gasolina y Mantenimiento de Transporte", Nul.getJsonBigDecimal(json, "servProfDedGastosGasolinaMantoTransporte"), false));
            subtitle.getPares().add(new CalculoImpuestosPar("Aportaciones SAR e Infonavit", Nul.getJsonBigDecimal(json, "servProfDedGastosAportacionesSar"), false));
            subtitle.getPares().add(new CalculoImpuestosPar("Cuotas al IMSS", Nul.getJsonBigDecimal(json, "servProfDedGastosCuotasImss"), false));
            subtitle.getPares().add(new CalculoImpuestosPar("Impuesto Local sobre Servicios Profesionales", Nul.getJsonBigDecimal(json, "servProfDedGastosImpuestoLocalSobreSp"), false));
            subtitle.getPares().add(new CalculoImpuestosPar("Gastos por Consecuencia de Desastres Naturales", Nul.getJsonBigDecimal(json, "servProfDedGastosDesastresNaturales"), false));
            subtitle.getPares().add(new CalculoImpuestosPar("Pagos por el Uso o Goce Temporal de Automóviles", Nul.getJsonBigDecimal(json, "servProfDedGastosUsoGoceTemporalAutomoviles"), false));
            subtitle.getPares().add(new CalculoImpuestosPar("Monto Total de los Pagos que sean Ingresos Exentos para el Trabajador", Nul.getJsonBigDecimal(json, "servProfDedGastosIngresosExentosTrabajadores"), false));
            subtitle.getPares().add(new CalculoImpuestosPar("Monto Deducible al 47% (Ingresos Exentos para el Trabajador)", Nul.getJsonBigDecimal(json, "servProfDedGastosDeducible47SobreIngresosExentos"), false));
            subtitle.getPares().add(new CalculoImpuestosPar("Monto Deducible al 53% (Ingresos Exentos para el Trabajador)", Nul.getJsonBigDecimal(json, "servProfDedGastosDeducible53SobreIngresosExentos"), false));
            subtitle.getPares().add(new CalculoImpuestosPar("Consumo en Restaurantes", Nul.getJsonBigDecimal(json, "servProfDedGastosConsumoRestaurantes"), false));
            subtitle.getPares().add(new CalculoImpuestosPar("Compras y Gastos Generales", Nul.getJsonBigDecimal(json, "servProfDedGastosGastosGenerales"), false));
            subtitle.getPares().add(new CalculoImpuestosPar("Deducciones Autorizadas", Nul.getJsonBigDecimal(json, "servProfDeduccionesAutorizadas"), true));
            subtitle.getPares().add(new CalculoImpuestosPar("Otras Deducciones", Nul.getJsonBigDecimal(json, "servProfOtrasDeducciones"), false));
            subtitle.getPares().add(new CalculoImpuestosPar("Total de Deducciones", Nul.getJsonBigDecimal(json, "servProfTotalDeducciones"), true));
            title.getSubtitulos().add(subtitle = new CalculoImpuestosSubtituloPar("Resultado Fiscal"));
            subtitle.getPares().add(new CalculoImpuestosPar("Utilidad Fiscal", Nul.getJsonBigDecimal(json, "servProfUtilidadFiscal"), true));
            subtitle.getPares().add(new CalculoImpuestosPar("PTU Pagada en el Ejercicio", Nul.getJsonBigDecimal(json, "servProfPtu"), false));
            subtitle.getPares().add(new CalculoImpuestosPar("Pérdidas Fiscales Ejercicios Anteriores", Nul.getJsonBigDecimal(json, "servProfPerdidasFiscalesEjeAnteriores"), false));
            subtitle.getPares().add(new CalculoImpuestosPar("Utilidad Gravable", Nul.getJsonBigDecimal(json, "servProfUtilidadGravable"), false));
            title.getSubtitulos().add(subtitle = new CalculoImpuestosSubtituloPar("Pagos Provisionales"));
            subtitle.getPares().add(new CalculoImpuestosPar("Pagos Provisionales en el Ejercicio", Nul.getJsonBigDecimal(json, "servProfPagosProvisionales"), false));
            title.getSubtitulos().add(subtitle = new CalculoImpuestosSubtituloPar("Retenciones de ISR"));
            subtitle.getPares().add(new CalculoImpuestosPar("ISR Retenido Durante el Ejercicio", Nul.getJsonBigDecimal(json, "servProfIsrRetenido"), false));
            title.getSubtitulos().add(subtitle = new CalculoImpuestosSubtituloPar("Auxiliares (no aparecen en la declaración)"));
            subtitle.getPares().add(new CalculoImpuestosPar("Deducciones Personales", Nul.getJsonBigDecimal(json, "servProfDeduccionesPersonales"), false));
            subtitle.getPares().add(new CalculoImpuestosPar("Subsidio al Empleo", Nul.getJsonBigDecimal(json, "servProfSubsidio"), false));
            subtitle.getPares().add(new CalculoImpuestosPar("Otros Acreditamientos", Nul.getJsonBigDecimal(json, "servProfOtrosAcrditamientos"), false));
        }
        // Arrendamiento is gated on its accumulable income rather than on a utility key. It has no
        // Auxiliares subtitle, unlike the other regimes.
        if (json.has("arrIngresosAcumulables")) {
            sections.add(title = new CalculoImpuestosTituloPar("Arrendamiento"));
            title.getSubtitulos().add(subtitle = new CalculoImpuestosSubtituloPar("Ingresos"));
            // The key read for the collected income is arrIngresos, not arrIngresosAcumulables.
            // The latter appears further down under "Resultado".
            subtitle.getPares().add(new CalculoImpuestosPar("Ingresos Cobrados", Nul.getJsonBigDecimal(json, "arrIngresos"), false));
            title.getSubtitulos().add(subtitle = new CalculoImpuestosSubtituloPar("Deducciones Autorizadas"));
            subtitle.getPares().add(new CalculoImpuestosPar("Deducción Ciega", Nul.getJsonBigDecimal(json, "arrDeduccionCiega"), false));
            subtitle.getPares().add(new CalculoImpuestosPar("Impuesto Predial", Nul.getJsonBigDecimal(json, "arrDeduccionImpuestoPredial"), false));
            subtitle.getPares().add(new CalculoImpuestosPar("Total de Deducciones", Nul.getJsonBigDecimal(json, "arrTotalDeducciones"), false));
            title.getSubtitulos().add(subtitle = new CalculoImpuestosSubtituloPar("Resultado"));
            subtitle.getPares().add(new CalculoImpuestosPar("Ingresos Acumulables", Nul.getJsonBigDecimal(json, "arrIngresosAcumulables"), false));
            title.getSubtitulos().add(subtitle = new CalculoImpuestosSubtituloPar("Pagos Provisionales"));
            subtitle.getPares().add(new CalculoImpuestosPar("Pagos Provisionales en el Ejercicio", Nul.getJsonBigDecimal(json, "arrPagosProvisionales"), false));
            title.getSubtitulos().add(subtitle = new CalculoImpuestosSubtituloPar("Retenciones de ISR"));
            subtitle.getPares().add(new CalculoImpuestosPar("ISR Retenido Durante el Ejercicio", Nul.getJsonBigDecimal(json, "arrIsrRetenido"), false));
        }
        // The rif utility key alone decides whether the Incorporación Fiscal section appears. Its
        // rows follow the same layout as Actividad Empresarial, so a change to one layout usually
        // belongs in the other as well.
        if (json.has("rifUtilidadFiscal")) {
            sections.add(title = new CalculoImpuestosTituloPar("Incorporación Fiscal"));
            title.getSubtitulos().add(subtitle = new CalculoImpuestosSubtituloPar("Ingresos"));
            subtitle.getPares().add(new CalculoImpuestosPar("Ingresos Acumulables", Nul.getJsonBigDecimal(json, "rifIngresosAcumulables"), false));
            subtitle.getPares().add(new CalculoImpuestosPar("Otros Ingresos", Nul.getJsonBigDecimal(json, "rifOtrosIngresos"), false));
            subtitle.getPares().add(new CalculoImpuestosPar("Ingresos Exentos", Nul.getJsonBigDecimal(json, "rifIngresosExentos"), false));
            subtitle.getPares().add(new CalculoImpuestosPar("Total de Ingresos", Nul.getJsonBigDecimal(json, "rifTotalIngresos"), true));
            title.getSubtitulos().add(subtitle = new CalculoImpuestosSubtituloPar("Deducciones Autoriadas"));
            subtitle.getPares().add(new CalculoImpuestosPar("Gastos", null, true));
            subtitle.getPares().add(new CalculoImpuestosPar("Descuentos y Devoluciones S/Ventas Nacionales", Nul.getJsonBigDecimal(json, "rifDedGastosDevolucionesNacional"), false));
            subtitle.getPares().add(new CalculoImpuestosPar("Descuentos y Devoluciones S/Ventas Extranjeras", Nul.getJsonBigDecimal(json, "rifDedGastosDevolucionesExtranjero"), false));
            subtitle.getPares().add(new CalculoImpuestosPar("Compras Nacionales", Nul.getJsonBigDecimal(json, "rifDedGastosComprasNacional"), false));
            subtitle.getPares().add(new CalculoImpuestosPar("Compras Extranjeras", Nul.getJsonBigDecimal(json, "rifDedGastosComprasExtranjero"), false));
            subtitle.getPares().add(new CalculoImpuestosPar("Pérdidas por Créditos Incobrables", Nul.getJsonBigDecimal(json, "rifDedGastosCreditosIncobrables"), false));
            subtitle.getPares().add(new CalculoImpuestosPar("Aportaciones SAR e Infonavit", Nul.getJsonBigDecimal(json, "rifDedGastosAportacionesSar"), false));
            subtitle.getPares().add(new CalculoImpuestosPar("Cuotas al IMSS", Nul.getJsonBigDecimal(json, "rifDedGastosCuotasImss"), false));
            subtitle.getPares().add(new CalculoImpuestosPar("Sueldos/Asimilables a Otros Trabajadores", Nul.getJsonBigDecimal(json, "rifDedGastosSueldosAsimilables"), false));
            subtitle.getPares().add(new CalculoImpuestosPar("Sueldos a Trabajadores con Cap. Dif. o Adultos Mayores", Nul.getJsonBigDecimal(json, "rifDedGastosSueldosCapDif"), false));
            subtitle.getPares().add(new CalculoImpuestosPar("Maniobras, Empaques y Fletes en el Campo", Nul.getJsonBigDecimal(json, "rifDedGastosManiobrasFletesCampo"), false));
            subtitle.getPares().add(new CalculoImpuestosPar("Viáticos y Gastos de Viaje", Nul.getJsonBigDecimal(json, "rifDedGastosGastosViajes"), false));
            subtitle.getPares().add(new CalculoImpuestosPar("Intereses Devengados a Cargo e Intereses Moratorios", Nul.getJsonBigDecimal(json, "rifDedGastosInteresesMoratorios"), false));
            subtitle.getPares().add(new CalculoImpuestosPar("Honorarios", Nul.getJsonBigDecimal(json, "rifDedGastosHonorarios"), false));
            subtitle.getPares().add(new CalculoImpuestosPar("Regalías y asistencia técnica", Nul.getJsonBigDecimal(json, "rifDedGastosRegalias"), false));
            subtitle.getPares().add(new CalculoImpuestosPar("Uso o goce temporal de bienes", Nul.getJsonBigDecimal(json, "rifDedGastosUsoGoceBienes"), false));
            subtitle.getPares().add(new CalculoImpuestosPar("Seguros y Fianzas", Nul.getJsonBigDecimal(json, "rifDedGastosSegurosFianzas"), false));
            subtitle.getPares().add(new CalculoImpuestosPar("Fletes y Acarreos", Nul.getJsonBigDecimal(json, "rifDedGastosFletesAcarreos"), false));
            subtitle.getPares().add(new CalculoImpuestosPar("Combustibles y Lubricantes", Nul.getJsonBigDecimal(json, "rifDedGastosCombustibles"), false));
            subtitle.getPares().add(new CalculoImpuestosPar("Contribuciones Pagadas Excepto ISR, IETU, IMPAC, IVA e IEPS", Nul.getJsonBigDecimal(json, "rifDedGastosContribucionesPagadasExceptoIsrIetuImacIvaIeps"), false));
            subtitle.getPares().add(new CalculoImpuestosPar("Impuesto Local sobre Actividades Empresariales", Nul.getJsonBigDecimal(json, "rifDedGastosImpuestoLocalSobreAe"), false));
            subtitle.getPares().add(new CalculoImpuestosPar("Pagos por el Uso o Goce Temporal de Automóviles", Nul.getJsonBigDecimal(json, "rifDedGastosUsoGoceTemporalAutomoviles"), false));
            subtitle.getPares().add(new CalculoImpuestosPar("Monto Total de los Pagos que sean Ingresos Exentos para el Trabajador", Nul.getJsonBigDecimal(json, "rifDedGastosIngresosExentosTrabajadores"), false));
            subtitle.getPares().add(new CalculoImpuestosPar("Monto Deducible al 47% (Ingresos Exentos para el Trabajador)", Nul.getJsonBigDecimal(json, "rifDedGastosDeducible47SobreIngresosExentos"), false));
            subtitle.getPares().add(new CalculoImpuestosPar("Monto Deducible al 53% (Ingresos Exentos para el Trabajador)", Nul.getJsonBigDecimal(json, "rifDedGastosDeducible53SobreIngresosExentos"), false));
            subtitle.getPares().add(new CalculoImpuestosPar("Consumo en Restaurantes", Nul.getJsonBigDecimal(json, "rifDedGastosConsumoRestaurantes"), false));
            subtitle.getPares().add(new CalculoImpuestosPar("Otros Gastos", Nul.getJsonBigDecimal(json, "rifDedGastosOtrosGastos"), false));
            subtitle.getPares().add(new CalculoImpuestosPar("Uso o Goce de Vehículos Eléctricos, Híbridos o de Hidrógeno", Nul.getJsonBigDecimal(json, "rifDedGastosUsoGoceVehiculosElectricosHibridosHidrogeno"), false));
            subtitle.getPares().add(new CalculoImpuestosPar("Deducción Fiscal en el Ejercicio", null, true));
            subtitle.getPares().add(new CalculoImpuestosPar("Construcciones", Nul.getJsonBigDecimal(json, "rifDedFisEjeConstrucciones"), false));
            subtitle.getPares().add(new CalculoImpuestosPar("Maquinaria y Equipo", Nul.getJsonBigDecimal(json, "rifDedFisEjeMaquinariaEquipo"), false));
            subtitle.getPares().add(new CalculoImpuestosPar("Mobiliario y Equipo de Oficina", Nul.getJsonBigDecimal(json, "rifDedFisEjeMobiliarioOficina"), false));
            subtitle.getPares().add(new CalculoImpuestosPar("Equipo de Transporte Automóviles", Nul.getJsonBigDecimal(json, "rifDedFisEjeEquipoTransAutomoviles"), false));
            subtitle.getPares().add(new CalculoImpuestosPar("Equipo de Transporte Otros", Nul.getJsonBigDecimal(json, "rifDedFisEjeEquipoTransOtros"), false));
            subtitle.getPares().add(new CalculoImpuestosPar("Otras Inversiones en Activos Fijos", Nul.getJsonBigDecimal(json, "rifDedFisEjeOtrasInvActivosFijos"), false));
            subtitle.getPares().add(new CalculoImpuestosPar("Gastos, Cargos Diferidos y Erogaciones en Periodos Preoperativos", Nul.getJsonBigDecimal(json, "rifDedFisEjeGastosErogacionesPreOperativas"), false));
            subtitle.getPares().add(new CalculoImpuestosPar("Adaptación e Instalaciones para Personas con Capacidades Diferentes", Nul.getJsonBigDecimal(json, "rifDedFisEjeInstParaPersonasConCapDif"), false));
            subtitle.getPares().add(new CalculoImpuestosPar("Deducción Inmediata en el Ejercicio", null, true));
            subtitle.getPares().add(new CalculoImpuestosPar("Construcciones", Nul.getJsonBigDecimal(json, "rifDedInmEjeConstrucciones"), false));
            subtitle.getPares().add(new CalculoImpuestosPar("Maquinaria y Equipo", Nul.getJsonBigDecimal(json, "rifDedInmEjeMaquinariaEquipo"), false));
            subtitle.getPares().add(new CalculoImpuestosPar("Mobiliario y Equipo de Oficina", Nul.getJsonBigDecimal(json, "rifDedInmEjeMobiliarioOficina"), false));
            subtitle.getPares().add(new CalculoImpuestosPar("Equipo de Transporte Automóviles", Nul.getJsonBigDecimal(json, "rifDedInmEjeEquipoTransAutomoviles"), false));
            subtitle.getPares().add(new CalculoImpuestosPar("Equipo de Transporte Otros", Nul.getJsonBigDecimal(json, "rifDedInmEjeEquipoTransOtros"), false));
            subtitle.getPares().add(new CalculoImpuestosPar("Otras Inversiones en Activos Fijos", Nul.getJsonBigDecimal(json, "rifDedInmEjeOtrasInvActivosFijos"), false));
            subtitle.getPares().add(new CalculoImpuestosPar("Gastos, Cargos Diferidos y Erogaciones en Periodos Preoperativos", Nul.getJsonBigDecimal(json, "rifDedInmEjeInstParaPersonasConCapDif"), false));
            subtitle.getPares().add(new CalculoImpuestosPar("Adaptación e Instalaciones para Personas con Capacidades Diferentes", Nul.getJsonBigDecimal(json, "rifDedInmEjeInvInmueblesHistoricos"), false));
            subtitle.getPares().add(new CalculoImpuestosPar("Deducciones Autorizadas", Nul.getJsonBigDecimal(json, "rifDeduccionesAutorizadas"), true));
            subtitle.getPares().add(new CalculoImpuestosPar("Otras Deducciones", Nul.getJsonBigDecimal(json, "rifOtrasDeducciones"), false));
            subtitle.getPares().add(new CalculoImpuestosPar("Total de Deducciones", Nul.getJsonBigDecimal(json, "rifTotalDeducciones"), true));
            title.getSubtitulos().add(subtitle = new CalculoImpuestosSubtituloPar("Resultado Fiscal"));
            subtitle.getPares().add(new CalculoImpuestosPar("Utilidad Fiscal", Nul.getJsonBigDecimal(json, "rifUtilidadFiscal"), true));
            subtitle.getPares().add(new CalculoImpuestosPar("PTU Pagada en el Ejercicio", Nul.getJsonBigDecimal(json, "rifPtu"), false));
            subtitle.getPares().add(new CalculoImpuestosPar("Pérdidas Fiscales Ejercicios Anteriores", Nul.getJsonBigDecimal(json, "rifPerdidasFiscalesEjeAnteriores"), false));
            subtitle.getPares().add(new CalculoImpuestosPar("Utilidad Gravable", Nul.getJsonBigDecimal(json, "rifUtilidadGravable"), false));
            title.getSubtitulos().add(subtitle = new CalculoImpuestosSubtituloPar("Pagos Provisionales"));
            subtitle.getPares().add(new CalculoImpuestosPar("Pagos Provisionales en el Ejercicio", Nul.getJsonBigDecimal(json, "rifPagosProvisionales"), false));
            title.getSubtitulos().add(subtitle = new CalculoImpuestosSubtituloPar("Retenciones de ISR"));
            subtitle.getPares().add(new CalculoImpuestosPar("ISR Retenido Durante el Ejercicio", Nul.getJsonBigDecimal(json, "rifIsrRetenido"), false));
            title.getSubtitulos().add(subtitle = new CalculoImpuestosSubtituloPar("Auxiliares (no aparecen en la declaración)"));
            subtitle.getPares().add(new CalculoImpuestosPar("Deducciones Personales", Nul.getJsonBigDecimal(json, "rifDeduccionesPersonales"), false));
            subtitle.getPares().add(new CalculoImpuestosPar("Subsidio al Empleo", Nul.getJsonBigDecimal(json, "rifSubsidio"), false));
            subtitle.getPares().add(new CalculoImpuestosPar("Otros Acreditamientos", Nul.getJsonBigDecimal(json, "rifOtrosAcrditamientos"), false));
        }
        // This section is always added, even when no regime section is present. Its values come
        // from top-level keys without a regime prefix.
        sections.add(title = new CalculoImpuestosTituloPar("Determinación"));
        title.getSubtitulos().add(subtitle = new CalculoImpuestosSubtituloPar("Determinación"));
        // Every key string here must match the JSON producer character for character. A key
        // renamed on only one side is simply not found.
        subtitle.getPares().add(new CalculoImpuestosPar("Ingresos Acumulables", Nul.getJsonBigDecimal(json, "ingresosAcumulables"), true));
        subtitle.getPares().add(new CalculoImpuestosPar("Deducciones Personales", Nul.getJsonBigDecimal(json, "deduccionesPersonales"), false));
        subtitle.getPares().add(new CalculoImpuestosPar("Base Gravable", Nul.getJsonBigDecimal(json, "baseGravable"), true));
        subtitle.getPares().add(new CalculoImpuestosPar("Límite Inferior", Nul.getJsonBigDecimal(json, "isrLimiteInferior"), false));
        subtitle.getPares().add(new CalculoImpuestosPar("Base Excedente", Nul.getJsonBigDecimal(json, "isrBaseExcedente"), false));
        subtitle.getPares().add(new CalculoImpuestosPar("Porcentaje Excedente", Nul.getJsonBigDecimal(json, "isrPorcentajeExcedente"), false));
        subtitle.getPares().add(new CalculoImpuestosPar("Excedente", Nul.getJsonBigDecimal(json, "isrExcedente"), false));
        subtitle.getPares().add(new CalculoImpuestosPar("Cuota Fija", Nul.getJsonBigDecimal(json, "isrCuotaFija"), false));
        subtitle.getPares().add(new CalculoImpuestosPar("ISR Determinado", Nul.getJsonBigDecimal(json, "isrDeterminado"), true));
        subtitle.getPares().add(new CalculoImpuestosPar("Pagos Provisionales", Nul.getJsonBigDecimal(json, "pagosProvisionales"), false));
        subtitle.getPares().add(new CalculoImpuestosPar("ISR Retenido", Nul.getJsonBigDecimal(json, "isrRetenido"), false));
        subtitle.getPares().add(new CalculoImpuestosPar("ISR a Cargo", Nul.getJsonBigDecimal(json, "isrACargo"), true));
        subtitle.getPares().add(new CalculoImpuestosPar("ISR a Favor", Nul.getJsonBigDecimal(json, "isrAFavor"), true));
        subtitle.getPares().add(new CalculoImpuestosPar("Subsidio al Empleo", Nul.getJsonBigDecimal(json, "subsidioEmpleo"), false));
        subtitle.getPares().add(new CalculoImpuestosPar("Otros Acreditamientos", Nul.getJsonBigDecimal(json, "otrosAcreditamientos"), false));
        subtitle.getPares().add(new CalculoImpuestosPar("ISR Cantidad a Pagar", Nul.getJsonBigDecimal(json, "isrCantdidadAPagar"), true));
        // The block runs when any one of the four list keys is present. If the lists are present
        // but empty, the section is still added with an empty "Clientes" subtitle.
        if (json.has("actEmpRetList") || json.has("servProfRetList") || json.has("arreRetList") || json.has("rifRetList")) {
            // Merges the withholdings of every regime by RFC, summing amounts already present
            BiConsumer<Map<String, CalculoDirectoAnualRetencionDto>, JSONObject> fn = (m, o) -> {
                // optJSONObject yields null when the key is absent or does not hold an object.
                // This skips a regime without a retention list instead of failing the report.
                if (o == null) {
                    return;
                }
                // Each key of a retention list becomes the map key and the second constructor
                // argument, and the row label later shows it in parentheses as the RFC. Each value
                // must be an object holding "c", "i" and "r". Otherwise org.json throws a
                // JSONException and the whole report fails to render.
                for (String s : (Set<String>) o.keySet()) {
                    JSONObject val = o.getJSONObject(s);
                    if (m.containsKey(s)) {
                        CalculoDirectoAnualRetencionDto d = m.get(s);
                        // Example: if actEmpRetList has an RFC with i=100 and r=10, and rifRetList
                        // has the same RFC with i=50 and r=5, the merged row shows importe 150 and
                        // retención 15.
                        d.setImporte(Nul.sumAmounts(d.getImporte(), new BigDecimal[]{val.getBigDecimal("i")}));
                        d.setRetencion(Nul.sumAmounts(d.getRetencion(), new BigDecimal[]{val.getBigDecimal("r")}));
                    } else {
                        // The first list that mentions an RFC sets its "c" text. Later lists with
                        // the same RFC only add their amounts, and their "c" value is never read.
                        CalculoDirectoAnualRetencionDto d = new CalculoDirectoAnualRetencionDto(val.getString("c"), s);
                        d.setImporte(val.getBigDecimal("i"));
                        d.setRetencion(val.getBigDecimal("r"));
                        m.put(s, d);
                    }
                }
            };
            Map<String, CalculoDirectoAnualRetencionDto> data = new HashMap<>();
            // The order of these four calls decides which regime's "c" text labels an RFC found in
            // more than one list. Keep it in step with the section order above if the names must
            // match.
            fn.accept(data, json.optJSONObject("actEmpRetList"));
            fn.accept(data, json.optJSONObject("servProfRetList"));
            fn.accept(data, json.optJSONObject("arreRetList"));
            fn.accept(data, json.optJSONObject("rifRetList"));
            sections.add(title = new CalculoImpuestosTituloPar("Retenciones (Informativo)"));
            title.getSubtitulos().add(subtitle = new CalculoImpuestosSubtituloPar("Clientes"));
            // HashMap iteration order is unspecified, so the rows are sorted to give a repeatable
            // listing. sorted() with no comparator uses the natural order of
            // CalculoDirectoAnualRetencionDto, which must be Comparable or this throws a
            // ClassCastException.
            for (CalculoDirectoAnualRetencionDto value : data.values().stream().sorted().collect(Collectors.toList())) {
                // Retention rows pass null as the single amount and use the five-argument form,
                // with the withholding in the third argument and the amount in the fourth.
                subtitle.getPares().add(new CalculoImpuestosPar("(" + value.getRfc() + ") " + value.getCliente(), null, value.getRetencion(), value.getImporte(), false));
            }
        }
        Map<String, Object> params = new HashMap<>();
        // The year goes in as a String under "anio". These parameter names must match the ones the
        // "CalculoImpuestosAnual" template declares, or their values are not shown.
        params.put("anio", Integer.toString(year));
        params.put("titulos", sections);
        // The company name and RFC for the header come from the global company DAO, keyed by the
        // id of the current connection provider, and not from the json.
        EmpresaDto empresa = globalDataContext.globalEmpresaDao().findById(getConnectionProvider().getEmpresaId());
        params.put("persona", empresa.getNombre());
        params.put("rfc", empresa.getRfc());
        
        // Fills the report by template name through the base class. The section list passed as
        // "titulos" is the report's whole body.
        return fillReport(params, "CalculoImpuestosAnual");
    }
}
