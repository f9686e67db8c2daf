/*
 * Computes, stores, looks up and undoes payroll calculations for one company. calcularNomina
 * gathers period bounds, configuration, salary events, attendance, incidences, vacation payments
 * and monthly ISR figures into one map of values, then gives them to a Groovy formula through
 * closures bound on a shared Binding. Each employee's formula run adds PayrollFunction objects to
 * one ordered list, and when guardar is true every function is executed with this service as the
 * record sink. eliminarCalculo and cancelarCfdi undo a whole calculation or one employee's
 * receipt: they reset vacation and vacation premium payments, compensations and totals before
 * deleting rows. The buscar and contar methods build select queries over the same tables and map
 * the rows into DTOs.
 */
package com.belnovio.cofac.nomina.calculo;

import com.belnovio.fiscal.errores.BusinessException;
import com.belnovio.payroll.catalog.BajaMotivo;
import com.belnovio.cofac.util2.CatalogConstants;
import com.belnovio.payroll.catalog.ConceptRegistry;
import com.belnovio.payroll.catalog.ConceptoDeduccion;
import com.belnovio.payroll.catalog.PayrollConcepts;
import com.belnovio.payroll.catalog.PaymentCodes;
import com.belnovio.payroll.catalog.RegimenFiscalUtils;
import com.belnovio.cofac.data.api.empresa.CfdiStamping;
import com.belnovio.cofac.data.api.empresa.ConfiguracionDao;
import com.belnovio.cofac.payroll2.PayrollRecordSink;
import com.belnovio.cofac.payroll2.VacacionesService;
import com.belnovio.cofac.payroll2.VacationPremiumService;
import com.belnovio.cofac.data.api.global.GlobalConfiguracionDao;
import com.belnovio.cofac.ingreso.QueryDaoSupport;
import com.belnovio.cofac.payroll.PayrollFormulaBase;
import com.belnovio.cofac.payroll.PayrollFormulas;
import com.belnovio.cofac.payroll.PayrollFunction;
import com.belnovio.cofac.payroll.ConceptRecordWriter;
import com.belnovio.cofac.payroll.EmployeeMetadataWriter;
import com.belnovio.cofac.payroll.EmployeePayrollCalc;
import com.belnovio.cofac.data.jdbc.empresa.nomina.payroll.steps.SalaryChangeRecord;
import com.belnovio.cofac.mapper.nomina.CalculoNominaRowMapper;
import com.belnovio.cofac.mapper.nomina.CfdiCanceladoNominaMapper;
import com.belnovio.cofac.mapper.nomina.CfdiNominaRowMapper;
import com.belnovio.cofac.data.mapper.empresa.nomina.CompensacionRowMapper;
import com.belnovio.cofac.mapper.nomina.MetadatoRowMapper;
import com.belnovio.cofac.mapper.nomina.RegistroNominaMapper;
import com.belnovio.cofac.accounting2.CurrencyUtils;
import com.belnovio.cofac.accounting2.FilterBuilder;
import com.belnovio.cofac.accounting2.NominaConceptUtils;
import com.belnovio.cofac.dto.common.ConceptoNominaDto;
import com.belnovio.cofac.dto.common.PeriodoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.AsistenciaDto;
import com.belnovio.cofac.dto.empresa.nominas.CalculoAnualNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.CalculoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.CfdiCanceladoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.CfdiHoraExtraNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.CfdiIncapacidadNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.CfdiNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.CompensacionNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.EmpleadoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.EventoSalarioDto;
import com.belnovio.cofac.dto.empresa.nominas.IncidenciaFijaNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.IncidenciaNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.MetadatoCalculoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.PagoPrimaVacacionalDto;
import com.belnovio.cofac.dto.empresa.nominas.PagoVacacionesDto;
import com.belnovio.cofac.dto.empresa.nominas.PrimaVacacionalDto;
import com.belnovio.cofac.dto.empresa.nominas.RegistroNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.RolAsistenciaDto;
import com.belnovio.cofac.dto.empresa.nominas.TiempoExtraDto;
import com.belnovio.cofac.dto.empresa.nominas.VacacionesDto;
import com.belnovio.cofac.dto.empresa.nominas.support.AjusteMensualDto;
import com.belnovio.cofac.dto.empresa.nominas.support.ResultadoCalculoNominaDto;
import com.belnovio.cofac.dto.global.UmaDto;
import com.belnovio.cofac.dto.global.fiscal.DiaFestivoDto;
import com.belnovio.cofac.dto.global.fiscal.SalarioMinimoDto;
import com.belnovio.cofac.spring.main.EmpresaDataContext;
import com.belnovio.cofac.spring.main.GlobalDataContext;
import com.belnovio.cofac.util.function.ClosureWrapper;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.DateUtils;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.LocalDateUtils;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.querier.Helper;
import com.belnovio.querier.Query;
import com.belnovio.querier.projection.Projections;
import com.belnovio.querier.restriction.Restrictions;

import groovy.lang.Binding;
import groovy.lang.GroovyShell;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.Assert;

/**
 * Inherits the tenant-scoped query helpers (queryInt, queryList, executeUpdate, getContexto) from
 * QueryDaoSupport and implements PayrollRecordSink. Because of that, calcularNomina can pass this
 * instance to every PayrollFunction it executes, and the guardar* overrides below are the insert
 * operations available to them.
 */
public class NominaCalculoService extends QueryDaoSupport implements PayrollRecordSink {

    /**
     * Shared catalogs used by every company: global periods and configuration, ISR and subsidy
     * tables, UMA, minimum wages, holidays and concepts. Several lookups fall back to these when
     * the company has no value of its own.
     */
    @Autowired
    private GlobalDataContext globalContext;

    /**
     * Company-scoped DAOs: employees, periods, configuration, roles, attendance, overtime,
     * incidences, vacations, vacation premiums, annual calculations and income documents.
     */
    @Autowired
    private EmpresaDataContext empresaContext;

    /**
     * Calcula la nómina del periodo para los empleados en alta de la periodicidad,
     * evaluando las fórmulas configuradas; si guardar es verdadero persiste el cálculo.
     */
    @Override
    public ResultadoCalculoNominaDto calcularNomina(int anio, int periodo, String periodicidad, Date fechaPago,
            boolean aplicarAjusteSubsidio, boolean aplicarAjusteIsr, List<Integer> numeroEmpleados,
            boolean guardar) {

        Assert.isTrue(anio >= 2014, "El año debe ser igual o mayor al 2014");
        Assert.isTrue(periodo >= 1, "El periodo debe ser igual o mayor que 1");
        // A null list means every eligible employee of the periodicity. A non-null list must hold
        // at least one employee number, and its entries are checked further once the existing
        // calculation is known.
        Assert.isTrue(numeroEmpleados == null
                || numeroEmpleados.size() > 0, "Debe especificar una lista de empleado cuando es no nula");

        // A payment date is required only when persisting. In a preview it may be null and later
        // defaults to the period's end date.
        if (guardar) {
            Assert.notNull(fechaPago, "La fecha de pago es inválida");
        }

        // Busca un cálculo previo del periodo y periodicidad; si existe se validan los
        // empleados ya calculados y los ajustes mensuales.
        //
        CalculoNominaDto calculo = findCalculo(FilterFactory.toList(
                FilterFactory.eq("e.periodicidad", periodicidad),
                FilterFactory.eq("e.anio", anio),
                FilterFactory.eq("e.periodo", periodo)));

        // Ids of employees already stored in an existing calculation for this period. It stays
        // null when there is nothing to exclude, because every later filter adds its not_in
        // restriction only when this list is non-null.
        List<Integer> empleadoIdsCalculados = null;

        if (calculo != null) {
            if (numeroEmpleados != null) {
                for (Integer numeroEmpleado : numeroEmpleados) {
                    // When specific employees are added to an existing calculation, each one must
                    // have no cfdinomina row in it yet. The count joins cfdinomina to
                    // empleadonomina so that the check can use the employee number instead of the
                    // id.
                    Assert.isTrue(queryInt(Query.select(getContexto().getEmpresaId(), "cfdinomina as e")
                            .setProjection(Projections.count("e.*"))
                            .leftJoin("empleadonomina as empl", "empl.id", "e.empleado_id")
                            .add(Restrictions.eq("e.calculo_id", calculo.getId()))
                            .add(Restrictions.eq("empl.numero", numeroEmpleado))) == 0,
                            "El empleado '" + numeroEmpleado + "' ya fue calculado");
                }
            }

            if (numeroEmpleados == null) {
                empleadoIdsCalculados = queryIntegers(Query.select(getContexto().getEmpresaId(), "cfdinomina as e")
                        .setProjection(Projections.property("e.empleado_id"))
                        .add(Restrictions.eq("e.calculo_id", calculo.getId())));

                // An empty result is turned back into null so that no later filter adds a not_in
                // with an empty list.
                if (empleadoIdsCalculados.size() == 0) {
                    empleadoIdsCalculados = null;
                }
            }

            // The two adjustment flags belong to the calculation header. Every later run for the
            // same period and periodicity must pass the same flags as the first run, or the call
            // stops here.
            Assert.isTrue(calculo.isAjusteSubsidio() == aplicarAjusteSubsidio,
                    "El cálculo ya fue realizado y el ajuste mensual de Subsidio es diferente al proporcionado");
            Assert.isTrue(calculo.isAjusteIsr() == aplicarAjusteIsr,
                    "El cálculo ya fue realizado y el ajuste mensual de ISR es diferente al proporcionado");
        }

        if (numeroEmpleados != null) {
            int empleados = empresaContext.empleadoNominaDao()
                    .count(FilterFactory.toList(FilterFactory.eq("e.periodicidad", periodicidad),
                            FilterFactory.eq("e.status", "Alta"),
                            FilterFactory.in("e.numero", numeroEmpleados)));

            // The count of employees in Alta with this periodicity among the given numbers must
            // reach the list size. For example, numbers [5, 7] where only 5 is in Alta give 1 < 2
            // and fail; a repeated number such as [5, 5] also fails, because the query counts
            // employee rows.
            Assert.isTrue(numeroEmpleados.size() <= empleados,
                    "No todos los empleados corresponden a la periodicidad indicada");
        }

        // Busca el periodo en la empresa o en la configuración global, y los periodos
        // de su bimestre.
        //
        List<Filter> filters = FilterFactory.toList(
                FilterFactory.eq("e.periodicidad", periodicidad),
                FilterFactory.eq("e.anio", anio),
                FilterFactory.eq("e.periodo", periodo));

        // A period defined by the company wins. The bimestre's periods are then read from the same
        // source (company or global), so the period and its siblings always come from one table.
        PeriodoNominaDto periodoActual = empresaContext.periodoNominaDao()
                .findOne(filters);

        List<PeriodoNominaDto> periodosBimestre = null;

        if (periodoActual != null) {
            // Every period of the same bimestre, in ascending period order. The month split and
            // the first/last bounds computed below depend on this ordering.
            periodosBimestre = empresaContext.periodoNominaDao().findPage(FilterFactory.toList(
                    FilterFactory.eq("e.periodicidad", periodicidad),
                    FilterFactory.eq("e.anio", anio),
                    FilterFactory.eq("e.bimestre", periodoActual.getBimestre())),
                    Order.toList(Order.asc("e.periodo")), -1, -1);
        } else {
            // Global periods are used only when the company has no row for this periodicidad, anio
            // and periodo; if neither source has one, the calculation stops.
            periodoActual = globalContext.globalPeriodoNominaDao()
                    .findOne(filters);

            Assert.notNull(periodoActual,
                    "No se ha definido el periodo en configuraciones globales o de la empresa");

            periodosBimestre = globalContext.globalPeriodoNominaDao().findPage(FilterFactory.toList(
                    FilterFactory.eq("e.periodicidad", periodicidad),
                    FilterFactory.eq("e.anio", anio),
                    FilterFactory.eq("e.bimestre", periodoActual.getBimestre())),
                    Order.toList(Order.asc("e.periodo")), -1, -1);
        }

        // A preview without a payment date uses the period's end date. The ISR table year and the
        // monthly adjustment range below both need a non-null fechaPago.
        if (!guardar && fechaPago == null) {
            fechaPago = periodoActual.getTermino();
        }

        // Obtiene la configuración y las fórmulas de cálculo.
        //
        ConfiguracionDao configEmpresa = empresaContext.configuracionDao();
        GlobalConfiguracionDao configGlobal = globalContext.globalConfiguracionDao();

        String nombreCalculo;
        String nombreCalculoGlobal;
        String nombreAsimilables;
        String nombreAsimilablesGlobal;

        // Each periodicity selects four configuration keys: company and global keys for the
        // employee formula, and company and global keys for the asimilables formula. Any
        // periodicity other than the four named ones falls into the last branch.
        if ("Semanal".equals(periodicidad)) {
            nombreCalculo = "__281__";
            nombreCalculoGlobal = "__031__";
            nombreAsimilables = "__411__";
            nombreAsimilablesGlobal = "__711__";
        } else if ("Decenal".equals(periodicidad)) {
            nombreCalculo = "__282__";
            nombreCalculoGlobal = "__032__";
            nombreAsimilables = "__412__";
            nombreAsimilablesGlobal = "__712__";
        } else if ("Catorcenal".equals(periodicidad)) {
            nombreCalculo = "__286__";
            nombreCalculoGlobal = "__036__";
            nombreAsimilables = "__421__";
            nombreAsimilablesGlobal = "__721__";
        } else if ("Quincenal".equals(periodicidad)) {
            nombreCalculo = "__283__";
            nombreCalculoGlobal = "__033__";
            nombreAsimilables = "__413__";
            nombreAsimilablesGlobal = "__713__";
        } else {
            nombreCalculo = "__284__";
            nombreCalculoGlobal = "__034__";
            nombreAsimilables = "__414__";
            nombreAsimilablesGlobal = "__714__";
        }

        // Two-step lookup: the first key yields a name, and 'nomina:' plus that name yields the
        // formula text. A blank text (trimToNull) falls back to the global pair, and only when
        // both are blank does the calculation stop.
        String nombreTmp = configEmpresa.getValor(nombreCalculo);
        String nombreFormula = StringUtils.trimToNull(configEmpresa.getValor("nomina:" + nombreTmp));

        if (nombreFormula == null) {
            nombreTmp = configGlobal.getValor(nombreCalculoGlobal);
            nombreFormula = StringUtils.trimToNull(configGlobal.getValor("nomina:" + nombreTmp));

            Assert.notNull(nombreFormula, "No se ha definido la fórmula de cálculo para empleados");
        }

        // Same two-step lookup for the asimilables formula, using the 'asimilables:' prefix and
        // its own company and global keys.
        nombreTmp = configEmpresa.getValor(nombreAsimilables);
        String nombreFormulaSimilables = StringUtils.trimToNull(configEmpresa.getValor("asimilables:" + nombreTmp));

        if (nombreFormulaSimilables == null) {
            nombreTmp = configGlobal.getValor(nombreAsimilablesGlobal);
            nombreFormulaSimilables = StringUtils.trimToNull(configGlobal.getValor("asimilables:" + nombreTmp));

            Assert.notNull(nombreFormulaSimilables, "No se ha definido la fórmula de cálculo para asimilables");
        }

        // Fecha de creación del cálculo.
        //
        final Date date = new Date();

        // The payment date is normalized with DateUtils.trimDate before it is stored on the
        // header, on each receipt, and in the month-range query of the monthly adjustment.
        if (fechaPago != null) {
            fechaPago = DateUtils.trimDate(fechaPago);
        }

        // BigDecimal copies of anio and periodo, because the formulas receive numeric variables as
        // BigDecimal.
        final BigDecimal bgAnio = NumericUtils.newBg(anio);
        final BigDecimal nPeriodo = NumericUtils.newBg(periodo);

        // Prima de riesgo por registro patronal; en el primer bimestre se toma la del año anterior.
        //
        final Map<String, BigDecimal> jobRiskMap = new HashMap<>();
        // Lookups with an empty registro patronal key resolve to zero.
        jobRiskMap.put("", NumericUtils.ZERO);

        // The company value is a JSON object keyed by registro patronal, and each entry holds
        // values keyed by year. Every registro in it must have the year chosen below, or the run
        // stops, even when no employee uses that registro.
        JSONObject primaRiesgo = configEmpresa.getJson("__070__");
        String nAioActual = Integer.toString(anio);
        String nAioAnterior = Integer.toString(anio - 1);

        for (String registroPatronal : primaRiesgo.keySet()) {
            JSONObject primaRiesgoPeriodo = primaRiesgo.getJSONObject(registroPatronal);

            // With anio = N, bimestre 1 reads key N-1 and every later bimestre reads key N. For
            // example, anio N in bimestre 3 requires key N for each registro.
            if (periodoActual.getBimestre() == 1) {
                Assert.isTrue(primaRiesgoPeriodo.has(nAioAnterior),
                        "El registro patronal '" + registroPatronal + "' no tiene asigna la prima de riesgo para el año " + nAioAnterior);

                jobRiskMap.put(registroPatronal, primaRiesgoPeriodo.getBigDecimal(nAioAnterior));
            } else {
                Assert.isTrue(primaRiesgoPeriodo.has(nAioActual),
                        "El registro patronal '" + registroPatronal + "' no tiene asignada la prima de riesgo para el año " + nAioActual);

                jobRiskMap.put(registroPatronal, primaRiesgoPeriodo.getBigDecimal(nAioActual));
            }
        }

        // Obtenemos la serie, desde configuración, donde si está en la configuración de la
        // empresa tiene preferencia sobre las globales.
        //
        String serieEmpresa = configEmpresa.getValor("__290__");
        String serieGlobal = configGlobal.getValor("__040__");
        // The company serie wins when it is non-empty; otherwise the global serie applies.
        // Employees whose own serie is '<Usar Predeterminado>' receive this value.
        String serie = serieEmpresa.length() > 0 ? serieEmpresa : serieGlobal;

        // Claves SAT de las percepciones y deducciones que forman la base del ISN.
        //
        List<String> conceptoIsnPercepcionesClaves = CollectionUtils.stringCommaToStringList(configGlobal.getValor("__046__"));
        // Comma-separated SAT keys. After each employee's formula runs, percepciones whose key is
        // in the first list are added to the ISN base, and deducciones whose key is in the second
        // are subtracted.
        List<String> conceptoIsnDeduccionesClaves = CollectionUtils.stringCommaToStringList(configGlobal.getValor("__045__"));

        // Passed unchanged to the formulas as $DesgloceDia7Quincenales.
        boolean desgloceDia7Quincenales = configEmpresa.getBooleano("__295__");

        // Separa los periodos del bimestre entre los del primer mes y los del mes siguiente.
        //
        final int mesPeriodoBimestreActual = periodosBimestre.get(0).getMes();
        final List<PeriodoNominaDto> periodosMesActual = new ArrayList<>();
        final List<PeriodoNominaDto> periodosMesDiferente = new ArrayList<>();

        for (PeriodoNominaDto periodoObj : periodosBimestre) {
            if (mesPeriodoBimestreActual == periodoObj.getMes()) {
                periodosMesActual.add(periodoObj);
            } else {
                periodosMesDiferente.add(periodoObj);
            }
        }

        // One Calendar is reused for all date arithmetic in this method, including inside the
        // minimum-wage lambda, and it is also handed to the formula binding. Each use sets the
        // time first, so a new step must not rely on the value left by an earlier one.
        Calendar calendar = Calendar.getInstance();

        // Midnight on day 1 of anio, using the first bimestre period's mes as the Calendar month.
        calendar.set(Calendar.YEAR, anio);
        calendar.set(Calendar.MONTH, mesPeriodoBimestreActual);
        calendar.set(Calendar.DATE, 1);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        // Fechas de inicio y término de los dos meses del bimestre.
        //
        final Date fechaInicioMes = calendar.getTime();
        // Adding one month and subtracting one millisecond gives the last instant of the first
        // month. For a 31-day month, day 1 00:00:00.000 becomes day 31 23:59:59.999.
        calendar.add(Calendar.MONTH, 1);
        calendar.add(Calendar.MILLISECOND, -1);

        final Date fechaTerminoMes = calendar.getTime();
        calendar.add(Calendar.MILLISECOND, 1);

        // Adding the millisecond back lands on day 1 of the next month, and the same add-month,
        // minus-millisecond step then gives that month's last instant.
        final Date fechaInicioMesSiguiente = calendar.getTime();
        calendar.add(Calendar.MONTH, 1);
        calendar.add(Calendar.MILLISECOND, -1);

        final Date fechaTerminoMesSiguiente = calendar.getTime();

        // Mes calendario al que pertenece el periodo.
        //
        Date fechaInicioMesCalendario = null;
        Date fechaTerminoMesCalendario = null;

        // Chooses which of the two months holds the period being calculated, by comparing its mes
        // with the bimestre's first month.
        if (periodoActual.getMes() == mesPeriodoBimestreActual) {
            fechaInicioMesCalendario = fechaInicioMes;
            fechaTerminoMesCalendario = fechaTerminoMes;
        } else {
            fechaInicioMesCalendario = fechaInicioMesSiguiente;
            fechaTerminoMesCalendario = fechaTerminoMesSiguiente;
        }

        int periodoMesActual = periodoActual.getMes();
        int periodoMesIncial = periodosMesActual.get(0).getPeriodo();
        int periodoMesFinal = periodosMesActual.get(periodosMesActual.size() - 1).getPeriodo();
        int periodoMesDiferenteIncial = periodosMesDiferente.get(0).getPeriodo();
        int periodoMesDiferenteFinal = periodosMesDiferente.get(periodosMesDiferente.size() - 1).getPeriodo();

        // For a period in the first month, the month bounds come from the first list; otherwise
        // they come from the second. For example, with periods 1–2 in the first month and 3–4 in
        // the second, period 3 gets an initial period of 3 and a final period of 4.
        final BigDecimal nPeriodoInicioMes =
                NumericUtils.newBg(periodoMesActual == mesPeriodoBimestreActual ? periodoMesIncial : periodoMesDiferenteIncial);

        final BigDecimal nPeriodoFinalMes =
                NumericUtils.newBg(periodoMesActual == mesPeriodoBimestreActual ? periodoMesFinal : periodoMesDiferenteFinal);

        final BigDecimal nPeriodoInicial = NumericUtils.newBg(periodoMesIncial);
        // The bimestre always spans from the first list's opening period to the second list's
        // closing period, whichever month the current period falls in.
        final BigDecimal nPeriodoFinal = NumericUtils.newBg(periodoMesDiferenteFinal);
        // Day counts add one to the DateUtils difference so both endpoints count: a bimestre whose
        // first day and last day are 60 days apart yields 61.
        final BigDecimal nDiasBimestreCalendario = NumericUtils.newBg(DateUtils.getDatesDifferenceInDays(fechaInicioMes, fechaTerminoMesSiguiente) + 1L);
        final BigDecimal nDiasMesCalendario = NumericUtils.newBg(DateUtils.getDatesDifferenceInDays(fechaInicioMesCalendario, fechaTerminoMesCalendario) + 1L);
        // The same inclusive rule applies to the period: inicio on day 1 and termino on day 15
        // give 14 + 1 = 15 days.
        final BigDecimal nDiasPeriodo = NumericUtils.newBg(DateUtils.getDatesDifferenceInDays(periodoActual.getInicio(), periodoActual.getTermino()) + 1L);
        // Periods left in the month, counting the current one: a month ending at period 4 with
        // periodo 3 gives 4 - 3 + 1 = 2.
        final BigDecimal nPeriodoRestanFinalMes = NumericUtils.newBg((periodoMesActual == mesPeriodoBimestreActual ? periodoMesFinal : periodoMesDiferenteFinal) - periodo + 1);
        // Periods left in the bimestre, counted up to the second month's last period: with that at
        // 4 and periodo 2, 4 - 2 + 1 = 3.
        final BigDecimal nPeriodoRestanFinalBimestral = NumericUtils.newBg(periodoMesDiferenteFinal - periodo + 1);
        final BigDecimal nPeriodosTotalesMes = NumericUtils.newBg(periodoMesActual == mesPeriodoBimestreActual ? periodosMesActual.size() : periodosMesDiferente.size());
        final BigDecimal nPeriodosTotalesBimestral = NumericUtils.newBg(periodosBimestre.size());

        // Días del periodo.
        //
        calendar.setTime(periodoActual.getInicio());

        final List<Date> diasPeriodo = new ArrayList<>();
        // Builds one Date for every day from inicio through termino inclusive. The list defaults
        // missing roles and attendance per employee and is exposed to the formulas as
        // $DiasPeriodo.
        while (DateUtils.lte(calendar.getTime(), periodoActual.getTermino())) {
            diasPeriodo.add(calendar.getTime());
            calendar.add(Calendar.DAY_OF_YEAR, 1);
        }

        // Empleados en alta de la periodicidad, sin los que ya fueron calculados.
        //
        List<Filter> filtrosEmpleados = FilterFactory.toList(
                FilterFactory.eq("e.periodicidad", periodicidad),
                FilterFactory.eq("e.status", "Alta"),
                FilterFactory.lte("e.fechaingreso", periodoActual.getTermino()));

        // On a second run for the same period, employees already stored are left out, so only the
        // rest are calculated and added to the existing header.
        if (empleadoIdsCalculados != null) {
            filtrosEmpleados.add(FilterFactory.not_in("e.id", empleadoIdsCalculados));
        }

        if (numeroEmpleados != null) {
            filtrosEmpleados.add(FilterFactory.in("e.numero", numeroEmpleados));
        }

        // Only employees in Alta with this periodicity who joined on or before the period's end,
        // ordered by employee number. This order is the order of formula evaluation and of the
        // functions list.
        List<EmpleadoNominaDto> empleados = empresaContext.empleadoNominaDao()
                .findPage(filtrosEmpleados, Order.toList(Order.asc("e.numero")), -1, -1);

        // Two messages separate the case where an existing calculation already covers everyone
        // from the case where the period has no eligible employees at all.
        if (calculo != null) {
            Assert.isTrue(empleados.size() > 0, "Todos los empleados para el periodo ya fueron calculados");
        } else {
            Assert.isTrue(empleados.size() > 0, "No existen empleados con estatus en 'Alta' para la periodicidad indicada");
        }

        // Ordered record of every PayrollFunction created in this run, both by this method and by
        // the formulas. Rows are written in this order, and the ISN step scans the slice appended
        // during each employee's evaluation.
        List<PayrollFunction> functions = new ArrayList<>();
        // Numbers seen so far. contains() on a list makes the duplicate check quadratic in the
        // number of employees.
        List<Integer> uniqueNumbers = new ArrayList<>();
        List<String> unqueZones = new ArrayList<>();

        for (EmpleadoNominaDto employee : empleados) {
            if (uniqueNumbers.contains(employee.getNumero())) {
                Assert.isTrue(false, "El número de empleado '" + employee.getNumero() + "' está repetido");
            }

            uniqueNumbers.add(employee.getNumero());

            // Agrega la zona económica si no ha sido agregada.
            //
            CurrencyUtils.addZonaIfAbsent(unqueZones, !unqueZones.contains(employee.getZonaEconomica()), employee.getZonaEconomica());
        }

        // ISR and subsidy tables, and the year of the pending compensations, are chosen by the
        // payment date's year, not by anio. A period paid in the following year therefore uses
        // that year's tables.
        int periodoBD = LocalDateUtils.toLocalDate(fechaPago).getYear();

        // Ordered by periodicidad and then by lower limit, so each periodicity's brackets reach
        // the grouping step in ascending order.
        List isrs = globalContext.globalIsrRetencionesDao()
                .findPage(
                        FilterFactory.toList(FilterFactory.eq("e.anio", periodoBD)),
                        Order.toList(
                                Order.asc("e.periodicidad"),
                                Order.asc("e.limiteinferior")),
                        -1, -1);

        Map isrMap = NominaConceptUtils.groupIsrByPeriodicidad(isrs);

        List subsidios = globalContext.globalSubsidioEmpleoDao()
                .findPage(
                        FilterFactory.toList(FilterFactory.eq("e.anio", periodoBD)),
                        Order.toList(
                                Order.asc("e.periodicidad"),
                                Order.asc("e.limiteinferior")),
                        -1, -1);

        Map subsidioMap = NominaConceptUtils.groupSubsidioByPeriodicidad(subsidios);

        // The UMA in force on the period's end date.
        UmaDto uma = globalContext.globalUmaDao()
                .findVigente(periodoActual.getTermino());

        // Final copy of periodoActual, which was reassigned above, so the lambda below can capture
        // it.
        final PeriodoNominaDto periodoActualFinal = periodoActual;

        // Builds a map from formatted date to minimum wage for one zone. It covers every day from
        // the period's inicio through three days after termino, and each day takes the first range
        // that contains it; a day with no range stops the run with a message naming the date and
        // zone.
        Function<String, Map<String, BigDecimal>> searchSalariosMinimosPorZona = (zona) ->
        {
            List<SalarioMinimoDto> zonaSalarios = globalContext.globalSalarioMinimoDao()
                    .findPage(FilterFactory.toList(FilterFactory.eq("e.zona", zona)),
                            Order.toList(Order.desc("e.desde")), -1, -1);

            calendar.setTime(periodoActualFinal.getTermino());
            calendar.add(Calendar.DAY_OF_YEAR, 3);

            Date terminoLocal = calendar.getTime();

            Map<String, BigDecimal> dateSalariosMiMap = new HashMap<>();

            calendar.setTime(periodoActualFinal.getInicio());
            while (DateUtils.lte(calendar.getTime(), terminoLocal)) {
                Date diaLocal = calendar.getTime();
                SalarioMinimoDto salarioDiario = null;

                // Ranges arrive newest desde first, so if two ranges overlap a day, the more
                // recent one wins.
                for (SalarioMinimoDto salario : zonaSalarios) {
                    if (DateUtils.bw(diaLocal, salario.getDesde(), salario.getHasta())) {
                        salarioDiario = salario;
                        break;
                    }
                }

                if (salarioDiario == null) {
                    Assert.notNull(salarioDiario, "El salario mínimo para la fecha "
                            + FormatUtils.SimpleDateFormat.format(diaLocal) + " de la zona "
                            + zona + " no ha sido definido");
                }

                // Keys use FormatUtils.SimpleDateFormat, the same format as the salary, role and
                // attendance maps, so lookups by day string line up across all of them.
                dateSalariosMiMap.put(FormatUtils.SimpleDateFormat.format(diaLocal), salarioDiario.getSalario());

                calendar.add(Calendar.DAY_OF_YEAR, 1);
            }

            return dateSalariosMiMap;
        };

        Map<String, Map<String, BigDecimal>> salariosMinimosPorZona = new HashMap<>();

        // One lookup per distinct zone collected from the employees, so each zone's wage ranges
        // are queried only once.
        unqueZones.stream()
                .forEach((zona) -> {
                    salariosMinimosPorZona.put(zona, searchSalariosMinimosPorZona.apply(zona));
                });

        List<Filter> filtrosDiasFes = FilterFactory.toList(FilterFactory.between("e.fecha", periodoActual.getInicio(), periodoActual.getTermino()));
        // Holidays inside the period are either global (empresaid is null) or belong to this
        // company.
        filtrosDiasFes.add(FilterFactory.or(FilterFactory.isNul("e.empresaid"),
                FilterFactory.eq("e.empresaid", getContexto().getEmpresaId())));

        List<DiaFestivoDto> listaDiasFestivos = globalContext.globalDiaFestivoDao()
                .findPage(filtrosDiasFes, Order.toList(Order.asc("e.fecha")), -1, -1);

        // fechasFestivas keeps formatted dates for the formulas. diasFestivos keeps only the
        // day-of-month numbers, which decide whether a defaulted attendance day becomes 'DE'.
        Set<String> fechasFestivas = new LinkedHashSet<>();
        Set<Integer> diasFestivos = new LinkedHashSet<>();

        for (DiaFestivoDto diaFestivo : listaDiasFestivos) {
            calendar.setTime(diaFestivo.getFecha());

            fechasFestivas.add(FormatUtils.SimpleDateFormat.format(diaFestivo.getFecha()));
            diasFestivos.add(calendar.get(Calendar.DAY_OF_MONTH));
        }

        // Concept catalog grouped by tipo and then by clave. Global concepts are loaded first; a
        // company concept with the same tipo and clave then overwrites the global entry through
        // put.
        Map<String, Map<String, ConceptoNominaDto>> tipoPorClaves = globalContext.globalConceptoNominaDao()
                .findPage(null, null, -1, -1)
                .stream()
                .collect(Collectors.groupingBy(ConceptoNominaDto::getTipo,
                        Collectors.toMap(ConceptoNominaDto::getClave, concepto -> concepto)));

        empresaContext.conceptoNominaDao()
                .findPage(null, null, -1, -1)
                .stream()
                .forEach((concepto) -> {
                    if (!tipoPorClaves.containsKey(concepto.getTipo())) {
                        tipoPorClaves.put(concepto.getTipo(), new HashMap<>());
                    }

                    tipoPorClaves.get(concepto.getTipo()).put(concepto.getClave(), concepto);
                });

        // Keeps the concepts whose extra JSON has an object under orderBy ('nomina' or
        // 'asimilables') and sorts them by that object's pos. BigDecimal comparison is numeric, so
        // pos 2 sorts before pos 10; an extra that is not valid JSON makes the JSONObject
        // constructor throw.
        BiFunction<String, Collection<ConceptoNominaDto>, List<ConceptoNominaDto>> searchOrderConcepts =
                (orderBy, listConceptos) ->
                listConceptos
                        .stream()
                        .filter(concepto -> concepto.getExtra() != null && new JSONObject(concepto.getExtra()).has(orderBy))
                        .sorted((conceptoA, conceptoB) -> {
                    JSONObject extraA = new JSONObject(conceptoA.getExtra());
                    JSONObject extraB = new JSONObject(conceptoB.getExtra());

                    return extraA.getJSONObject(orderBy).getBigDecimal("pos")
                            .compareTo(extraB.getJSONObject(orderBy).getBigDecimal("pos"));
                }
                )
                        .collect(Collectors.toList());

        // The catalog must contain both 'Percepcion' and 'Deduccion' groups, because values() is
        // called directly on each group.
        List<ConceptoNominaDto> percepcionesEmpleados = searchOrderConcepts.apply("nomina", tipoPorClaves.get("Percepcion").values());
        List<ConceptoNominaDto> percepcionesAsimilables = searchOrderConcepts.apply("asimilables", tipoPorClaves.get("Percepcion").values());
        List<ConceptoNominaDto> deduccionesEmpleados = searchOrderConcepts.apply("nomina", tipoPorClaves.get("Deduccion").values());
        List<ConceptoNominaDto> deduccionesAsimilables = searchOrderConcepts.apply("asimilables", tipoPorClaves.get("Deduccion").values());

        // The formula text passes through applyExtraFormula twice: first with the ordered
        // percepciones and the //{PERCEPCIONES:1} marker, then with the deducciones and
        // //{DEDUCCIONES:1}. The result replaces the configured text for this run only.
        nombreFormula = NominaConceptUtils.applyExtraFormula(deduccionesEmpleados,
                NominaConceptUtils.applyExtraFormula(percepcionesEmpleados, nombreFormula, "nomina", "//{PERCEPCIONES:1}"),
                "nomina", "//{DEDUCCIONES:1}");

        nombreFormulaSimilables = NominaConceptUtils.applyExtraFormula(deduccionesAsimilables,
                NominaConceptUtils.applyExtraFormula(percepcionesAsimilables, nombreFormulaSimilables, "asimilables", "//{PERCEPCIONES:1}"),
                "asimilables", "//{DEDUCCIONES:1}");

        List<Filter> filtrosRoles = FilterFactory.toList(
                FilterFactory.between("e.fecha", periodoActual.getInicio(), periodoActual.getTermino()),
                FilterFactory.eq("empl.periodicidad", periodicidad),
                FilterFactory.eq("empl.status", "Alta"));

        if (empleadoIdsCalculados != null) {
            filtrosRoles.add(FilterFactory.not_in("e.empleado_id", empleadoIdsCalculados));
        }

        if (numeroEmpleados != null) {
            filtrosRoles.add(FilterFactory.in("empl.numero", numeroEmpleados));
        }

        // Maps employee id to formatted date to role. Collectors.toMap throws
        // IllegalStateException if one employee has two roles on the same date.
        Map<Integer, Map<String, RolAsistenciaDto>> rolAsistencias = empresaContext.rolAsistenciaDao()
                .findPage(filtrosRoles, Order.toList(Order.asc("empl.numero"), Order.desc("e.fecha")), -1, -1).stream()
                .collect(Collectors.groupingBy(RolAsistenciaDto::getEmpleadoId,
                        Collectors.toMap(roles -> FormatUtils.SimpleDateFormat.format(roles.getFecha()), roles -> roles)));

        List<Filter> filtrosAsistencia = FilterFactory.toList(
                FilterFactory.between("e.fecha", periodoActual.getInicio(), periodoActual.getTermino()),
                FilterFactory.eq("empl.periodicidad", periodicidad),
                FilterFactory.eq("empl.status", "Alta"));

        if (empleadoIdsCalculados != null) {
            filtrosAsistencia.add(FilterFactory.not_in("e.empleado_id", empleadoIdsCalculados));
        }

        if (numeroEmpleados != null) {
            filtrosAsistencia.add(FilterFactory.in("empl.numero", numeroEmpleados));
        }

        // Attendance is grouped into lists per employee and date, unlike roles, so that repeated
        // entries for a day can be detected and removed.
        Map<Integer, Map<String, List<AsistenciaDto>>> asistencias = empresaContext.asistenciaDao()
                .findPage(filtrosAsistencia, Order.toList(Order.asc("empl.numero"), Order.desc("e.fecha")), -1, -1).stream()
                .collect(
                Collectors.groupingBy(AsistenciaDto::getEmpleadoId,
                        Collectors.groupingBy(asistencia -> FormatUtils.SimpleDateFormat.format(asistencia.getFecha()))));

        // Deja una sola asistencia por empleado y fecha, eliminando las repetidas.
        //
        List<AsistenciaDto> asistenciaUnica = new ArrayList<>();

        for (Integer empleadoId : asistencias.keySet()) {
            Map<String, List<AsistenciaDto>> asistenciaPorFechas = asistencias.get(empleadoId);
            for (String fechaNombre : asistenciaPorFechas.keySet()) {
                List<AsistenciaDto> listaAsistencias = asistenciaPorFechas.get(fechaNombre);
                // Keeps index 0 and deletes every other entry for that date from the database.
                // This deletion happens even in a preview run, because it does not depend on
                // guardar.
                while (listaAsistencias.size() > 1) {
                    empresaContext.asistenciaDao().delete(listaAsistencias.remove(1).getId());
                }

                asistenciaUnica.addAll(listaAsistencias);
            }
        }

        // Flattens the attendance to employee, date and tipo. Each date now has exactly one entry,
        // so toMap sees no duplicate keys.
        Map<Integer, Map<String, String>> asistenciaPorEmpleadosFechas = asistenciaUnica.stream()
                .collect(
                Collectors.groupingBy(AsistenciaDto::getEmpleadoId,
                        Collectors.toMap(
                                asistencia -> FormatUtils.SimpleDateFormat.format(asistencia.getFecha()),
                                AsistenciaDto::getTipo)));

        // Overtime reuses the attendance filters and keeps hours per employee and date. Two
        // overtime rows for the same employee and day make toMap throw.
        Map<Integer, Map<String, BigDecimal>> tiempoExtras = empresaContext.tiempoExtraDao()
                .findPage(filtrosAsistencia, Order.toList(Order.asc("empl.numero"), Order.desc("e.fecha")), -1, -1).stream()
                .collect(
                Collectors.groupingBy(TiempoExtraDto::getEmpleadoId,
                        Collectors.toMap(
                                tiempoextra -> FormatUtils.SimpleDateFormat.format(tiempoextra.getFecha()),
                                TiempoExtraDto::getHoras)));

        // Salary events up to the period's end, newest first within each employee, with the same
        // exclusions and selection as the other period queries.
        List<Filter> filtrosEventos = FilterFactory.toList(
                FilterFactory.lte("e.fecha", periodoActual.getTermino()),
                FilterFactory.eq("empl.periodicidad", periodicidad),
                FilterFactory.eq("empl.status", "Alta"));

        if (empleadoIdsCalculados != null) {
            filtrosEventos.add(FilterFactory.not_in("e.empleado_id", empleadoIdsCalculados));
        }

        if (numeroEmpleados != null) {
            filtrosEventos.add(FilterFactory.in("empl.numero", numeroEmpleados));
        }

        List<EventoSalarioDto> eventosSalario = empresaContext.empleadoNominaDao().findEventosSalario(filtrosEventos,
                Order.toList(Order.asc("empl.numero"), Order.desc("e.fecha")), -1, -1);

        Map<Integer, List<EventoSalarioDto>> eventosSalarioEmpleado = new HashMap<>();

        // Groups the events by employee id, keeping the query's newest-first order inside each
        // list; the backward fill below depends on that order.
        for (EventoSalarioDto eventoSalarioEmpleado : eventosSalario) {
            List<EventoSalarioDto> listaEventosLocal = eventosSalarioEmpleado.get(eventoSalarioEmpleado.getEmpleadoId());

            if (listaEventosLocal == null) {
                eventosSalarioEmpleado.put(eventoSalarioEmpleado.getEmpleadoId(), listaEventosLocal = new ArrayList<>());
            }

            listaEventosLocal.add(eventoSalarioEmpleado);
        }

        // diaFinal is the day after termino. It is the exclusive upper bound when daily salaries
        // are filled backwards.
        calendar.setTime(periodoActual.getTermino());
        calendar.add(Calendar.DAY_OF_YEAR, 1);

        Date diaFinal = calendar.getTime();
        // Default of 8 hours for every role entry created for a day without a captured role.
        BigDecimal numeroHoras = NumericUtils.newBg(8);

        // Each map goes from employee id to formatted date to amount, for the daily salary, the
        // SDI and the SBC. They are exposed to the formulas as the sd, sdi and sbc closures.
        Map<Integer, Map<String, BigDecimal>> sueldoDiarios = new HashMap<>();
        Map<Integer, Map<String, BigDecimal>> sueldoIntegrados = new HashMap<>();
        Map<Integer, Map<String, BigDecimal>> sueldoBaseCotizacion = new HashMap<>();

        for (EmpleadoNominaDto employee : empleados) {
            // Regimes that require a registro patronal must have one, and it must have a prima in
            // the map built above.
            if (RegimenFiscalUtils.requiresRegistroPatronal(employee.getRegimenFiscal())) {
                Assert.notNull(employee.getRegistroPatronal(),
                        "El empleado '" + employee.getNumero() + "' no tiene asignado el registro patronal");

                Assert.isTrue(jobRiskMap.containsKey(employee.getRegistroPatronal()),
                        "La prima de riesgo del registro patronal '" + employee.getRegistroPatronal() + "' no ha sido asignada");
            }

            Assert.hasText(employee.getDiaDescanso(), "El empleado " + employee.getNumero() + " no tiene asignado su día de descanso");

            List<Integer> diasDescansos = new ArrayList<>();
            // Comma-separated rest days are converted by CurrencyUtils.toDiaSemana. They are
            // compared below with Calendar.DAY_OF_WEEK, so the conversion must use that numbering.
            for (String diaDescanso : StringUtils.split(employee.getDiaDescanso(), ',')) {
                diasDescansos.add(CurrencyUtils.toDiaSemana(StringUtils.trimToEmpty(diaDescanso)));
            }

            // Missing maps are created and stored back, so every employee has a role, attendance
            // and overtime entry before the per-day defaults are filled in.
            Map<String, RolAsistenciaDto> mapasRolAsistencias = rolAsistencias.get(employee.getId());

            if (mapasRolAsistencias == null) {
                rolAsistencias.put(employee.getId(), mapasRolAsistencias = new HashMap<>());
            }

            Map<String, String> tiposMap = asistenciaPorEmpleadosFechas.get(employee.getId());

            if (tiposMap == null) {
                asistenciaPorEmpleadosFechas.put(employee.getId(), tiposMap = new HashMap<>());
            }

            // Employees without overtime receive Collections.EMPTY_MAP, which is immutable, so
            // nothing may later put into it.
            if (!tiempoExtras.containsKey(employee.getId())) {
                tiempoExtras.put(employee.getId(), Collections.EMPTY_MAP);
            }

            List<EventoSalarioDto> eventosSalarioLocales = eventosSalarioEmpleado.get(employee.getId());
            List<EventoSalarioDto> eventosSalarioLocalesDentro = new ArrayList<>();
            // Walks the newest-first events: it stops before a Baja, keeps every other event, and
            // stops after the first one dated on or before inicio. The result is the events inside
            // the period plus the one in force when it began. For example, a Modificacion on day
            // 10 and an earlier event both stay.
            for (EventoSalarioDto eventoSalarioLocal : eventosSalarioLocales) {
                if ("Baja".equals(eventoSalarioLocal.getTipoEvento())) {
                    break;
                }

                eventosSalarioLocalesDentro.add(eventoSalarioLocal);

                if (DateUtils.lte(eventoSalarioLocal.getFecha(), periodoActual.getInicio())) {
                    break;
                }
            }

            // The list is empty when the newest event is a Baja, and the calculation then stops
            // with the message to mark the employee inactive.
            Assert.notEmpty(eventosSalarioLocalesDentro,
                    "El empleado '" + employee.getNumero() + "' ingresó después del periodo que se está calculando, márquelo como inactivo");

            // Completa el rol y la asistencia de los días que no fueron capturados.
            //
            for (Date dia : diasPeriodo) {
                // Fills in each period day that was not captured. A new role gets rest status from
                // the employee's rest days and 8 hours. A missing attendance becomes 'AT' unless
                // the role is a rest day or the day-of-month is a holiday, in which case it
                // becomes 'DE'.
                calendar.setTime(dia);

                int dayWeek = calendar.get(Calendar.DAY_OF_WEEK);
                String fecha = FormatUtils.SimpleDateFormat.format(dia);

                if (!mapasRolAsistencias.containsKey(fecha)) {
                    RolAsistenciaDto rolAsistencia = new RolAsistenciaDto();

                    rolAsistencia.setDescanso(diasDescansos.contains(dayWeek));
                    rolAsistencia.setHoras(numeroHoras);

                    mapasRolAsistencias.put(fecha, rolAsistencia);
                }

                if (!tiposMap.containsKey(fecha)) {
                    tiposMap.put(fecha, !mapasRolAsistencias.get(fecha).isDescanso()
                            && !diasFestivos.contains(calendar.get(Calendar.DAY_OF_MONTH)) ? "AT" : "DE");
                }
            }

            Date primerDia = periodoActual.getInicio();

            // Daily salaries and the day breakdown start at the hiring date when the employee
            // joined after the period began.
            if (DateUtils.gt(employee.getFechaIngreso(), periodoActual.getInicio())) {
                primerDia = employee.getFechaIngreso();
            }

            Map<String, BigDecimal> sueldosDiarios = new HashMap<>();
            Map<String, BigDecimal> integrados = new HashMap<>();
            Map<String, BigDecimal> baseCotizaciones = new HashMap<>();

            // The per-employee maps are registered before they are filled, so the shared maps
            // given to the formulas reference these same objects.
            sueldoDiarios.put(employee.getId(), sueldosDiarios);
            sueldoIntegrados.put(employee.getId(), integrados);
            sueldoBaseCotizacion.put(employee.getId(), baseCotizaciones);

            Date final_dia = diaFinal;
            EventoSalarioDto eventoSalarioFinal = null;

            // Obtiene la lista de sueldos diarios, sdi y sbc.
            //
            for (EventoSalarioDto eventSalario : eventosSalarioLocalesDentro) {
                Date primero = primerDia;

                // A Modificacion dated on or after inicio starts on its own date; any other event
                // starts at primerDia. Because events go newest first, eventoSalarioFinal ends as
                // the earliest in-period Modificacion.
                if (DateUtils.gte(eventSalario.getFecha(), periodoActual.getInicio())
                        && "Modificacion".equals(eventSalario.getTipoEvento())) {
                    primero = eventSalario.getFecha();
                    eventoSalarioFinal = eventSalario;
                }

                calendar.setTime(primero);

                // Each event fills from its start up to final_dia, excluding final_dia. With days
                // 1–15 and a Modificacion on day 10, the first pass fills days 10–15, and the next
                // event fills days 1–9.
                while (DateUtils.lt(calendar.getTime(), final_dia)) {
                    String fecha = FormatUtils.SimpleDateFormat.format(calendar.getTime());

                    sueldosDiarios.put(fecha, eventSalario.getSalarioDiario());
                    integrados.put(fecha, eventSalario.getSalarioDiarioIntegrado());
                    baseCotizaciones.put(fecha, eventSalario.getSalarioBaseCotizacion());

                    calendar.add(Calendar.DAY_OF_YEAR, 1);
                }

                // Moves the exclusive bound back to this event's start, so an older event only
                // fills the days before it.
                final_dia = primero;
            }

            // Registra la modificación de salario ocurrida dentro del periodo.
            //
            if (eventoSalarioFinal != null) {
                // A salary change inside the period adds a SalaryChangeRecord to the functions,
                // which runs with the rest when guardar is true.
                functions.add(new SalaryChangeRecord(
                        getContexto(), employee, eventoSalarioFinal));
            }

            if (RegimenFiscalUtils.requiresRegistroPatronal(employee.getRegimenFiscal())) {
                Assert.hasText(employee.getZonaEconomica(), "El empleado '" + employee.getNumero()
                        + "' no tiene asignada su zona económina");

                Map<String, BigDecimal> salarioMinimo = salariosMinimosPorZona.get(employee.getZonaEconomica());

                // Every filled day's salary must reach the zone minimum for that date. The wage
                // map covers these days because filling starts no earlier than inicio and ends at
                // termino.
                for (String dia : sueldosDiarios.keySet()) {
                    BigDecimal sueldoDiario = sueldosDiarios.get(dia);
                    BigDecimal sueldoMinimoDia = salarioMinimo.get(dia);

                    if (NumericUtils.lt(sueldoDiario, sueldoMinimoDia)) {
                        Assert.isTrue(false, "El salario diario ("
                                + FormatUtils.MillionFormat.format(sueldoDiario) + ") del empleado '"
                                + employee.getNumero() + "' es menor al mínimo ("
                                + FormatUtils.MillionFormat.format(sueldoMinimoDia) + ") para el dia " + dia
                        );
                    }
                }
            }

            // Desglose de los días pagados agrupando los días con el mismo salario.
            //
            calendar.setTime(primerDia);
            // Run-length grouping of consecutive days with the same salary, SDI and SBC. The first
            // day opens a run with a count of 1.
            String primeraFechaNombre = FormatUtils.SimpleDateFormat.format(calendar.getTime());

            BigDecimal sueldoAnterior = sueldosDiarios.get(primeraFechaNombre);
            BigDecimal integradoAnterior = integrados.get(primeraFechaNombre);
            BigDecimal baseCotizacionAnterior = baseCotizaciones.get(primeraFechaNombre);

            int diasCalculados = 1;

            calendar.add(Calendar.DAY_OF_YEAR, 1);

            JSONObject desgloseSueldoDiarios = new JSONObject();

            while (DateUtils.lte(calendar.getTime(), periodoActual.getTermino())) {
                String fecha = FormatUtils.SimpleDateFormat.format(calendar.getTime());

                BigDecimal sueldoSiguiente = sueldosDiarios.get(fecha);
                BigDecimal integradoSiguiente = integrados.get(fecha);
                BigDecimal baseCotizacionSiguiente = baseCotizaciones.get(fecha);

                // Any change in one of the three amounts closes the current run and opens a new
                // one with a count of 1. For example, days 1–9 at one salary and days 10–15 at
                // another give two entries, with 9 and 6 days.
                if (NumericUtils.ne(sueldoAnterior, sueldoSiguiente)
                        || NumericUtils.ne(integradoAnterior, integradoSiguiente)
                        || NumericUtils.ne(baseCotizacionAnterior, baseCotizacionSiguiente)) {
                    JSONObject registroParcial = new JSONObject();

                    registroParcial.put("Dias", diasCalculados);
                    registroParcial.put("SalDia", sueldoAnterior);
                    registroParcial.put("SalInt", integradoAnterior);
                    registroParcial.put("SalBas", baseCotizacionAnterior);

                    // Keys are '1', '2' and so on, numbered by the current entry count plus one,
                    // so they follow the order of the runs.
                    desgloseSueldoDiarios.put(Integer.toString(desgloseSueldoDiarios.length() + 1), registroParcial);

                    sueldoAnterior = sueldoSiguiente;
                    integradoAnterior = integradoSiguiente;
                    baseCotizacionAnterior = baseCotizacionSiguiente;
                    diasCalculados = 1;
                } else {
                    diasCalculados++;
                }

                calendar.add(Calendar.DAY_OF_YEAR, 1);
            }

            // The last open run is always written after the loop, so a period with no salary
            // change produces exactly one entry holding every day.
            JSONObject registroParcial = new JSONObject();

            registroParcial.put("Dias", diasCalculados);
            registroParcial.put("SalDia", sueldoAnterior);
            registroParcial.put("SalInt", integradoAnterior);
            registroParcial.put("SalBas", baseCotizacionAnterior);

            desgloseSueldoDiarios.put(Integer.toString(desgloseSueldoDiarios.length() + 1), registroParcial);

            // Stored as the employee's DesDiasPag metadata, a JSON object of Dias, SalDia, SalInt
            // and SalBas per run.
            functions.add(new EmployeeMetadataWriter(employee, "DesDiasPag", desgloseSueldoDiarios.toString()));
        }

        List<Filter> filtrosIncidencias = FilterFactory.toList(
                FilterFactory.eq("e.anio", anio),
                FilterFactory.eq("e.periodo", periodo),
                FilterFactory.eq("empl.periodicidad", periodicidad),
                FilterFactory.eq("empl.status", "Alta"));

        if (empleadoIdsCalculados != null) {
            filtrosIncidencias.add(FilterFactory.not_in("e.empleado_id", empleadoIdsCalculados));
        }

        if (numeroEmpleados != null) {
            filtrosIncidencias.add(FilterFactory.in("empl.numero", numeroEmpleados));
        }

        // Incidences captured for exactly this anio and periodo, ordered by employee id.
        List<IncidenciaNominaDto> porPeriodos = empresaContext.incidenciaNominaDao().findPage(
                filtrosIncidencias, Order.toList(Order.asc("e.empleado_id")), -1, -1);

        List<Filter> filtrosFijas = FilterFactory.toList(
                FilterFactory.eq("e.anio", anio),
                FilterFactory.lte("e.periodoinicial", periodo),
                FilterFactory.gte("e.periodofinal", periodo),
                FilterFactory.eq("empl.periodicidad", periodicidad),
                FilterFactory.eq("empl.status", "Alta"));

        if (empleadoIdsCalculados != null) {
            filtrosFijas.add(FilterFactory.not_in("e.empleado_id", empleadoIdsCalculados));
        }

        if (numeroEmpleados != null) {
            filtrosFijas.add(FilterFactory.in("empl.numero", numeroEmpleados));
        }

        List<IncidenciaFijaNominaDto> porFijas = empresaContext.incidenciaFijaNominaDao().findPage(
                filtrosFijas, Order.toList(Order.asc("e.empleado_id")), -1, -1);

        // Las incidencias fijas se agregan como incidencias del periodo.
        //
        for (IncidenciaFijaNominaDto incidenciaFija : porFijas) {
            // Each fixed incidence whose period range covers this periodo is copied into a period
            // incidence with this anio and periodo. The formulas then see both kinds in one map;
            // the copies are not written to the database here.
            IncidenciaNominaDto incidencia = new IncidenciaNominaDto();

            incidencia.setEmpleadoId(incidenciaFija.getEmpleadoId());
            incidencia.setEmpleadoNumero(incidenciaFija.getEmpleadoNumero());
            incidencia.setEmpleadoPeriodicidad(incidenciaFija.getEmpleadoPeriodicidad());
            incidencia.setPersonaId(incidenciaFija.getPersonaId());
            incidencia.setPersonaNombre(incidenciaFija.getPersonaNombre());
            incidencia.setConcepto(incidenciaFija.getConcepto());
            incidencia.setConceptoTipo(incidenciaFija.getConceptoTipo());
            incidencia.setConceptoDescripcion(incidenciaFija.getConceptoDescripcion());
            incidencia.setConceptoVirtual(incidenciaFija.isConceptoVirtual());
            incidencia.setAnio(anio);
            incidencia.setPeriodo(periodo);
            incidencia.setValor(incidenciaFija.getValor());

            porPeriodos.add(incidencia);
        }

        final Map<Integer, Map<String, Map<String, List<IncidenciaNominaDto>>>> incidenciasMap = new HashMap<>();

        for (IncidenciaNominaDto incidencia : porPeriodos) {
            // Nested map from employee id to concept tipo to concept clave to list. Several
            // incidences of the same concept stay together in one list.
            Map<String, Map<String, List<IncidenciaNominaDto>>> empleadoMap = incidenciasMap
                    .get(incidencia.getEmpleadoId());

            if (empleadoMap == null) {
                empleadoMap = new HashMap<>();
                incidenciasMap.put(incidencia.getEmpleadoId(), empleadoMap);
            }

            Map<String, List<IncidenciaNominaDto>> conceptoTipo = empleadoMap.get(incidencia.getConceptoTipo());
            if (conceptoTipo == null) {
                conceptoTipo = new HashMap<>();
                empleadoMap.put(incidencia.getConceptoTipo(), conceptoTipo);
            }

            List<IncidenciaNominaDto> listaIncidencias = conceptoTipo.get(incidencia.getConcepto());
            if (listaIncidencias == null) {
                listaIncidencias = new ArrayList<>();
                conceptoTipo.put(incidencia.getConcepto(), listaIncidencias);
            }

            listaIncidencias.add(incidencia);
        }

        // Pagos de vacaciones dentro del periodo.
        //
        List<Filter> filtrosVacaciones = FilterFactory.toList(
                FilterFactory.gte("e.fechainicio", periodoActual.getInicio()),
                FilterFactory.lte("e.fechatermino", periodoActual.getTermino()),
                FilterFactory.eqOp("v.version", "empl.version"),
                FilterFactory.eq("empl.periodicidad", periodicidad),
                FilterFactory.eq("empl.status", "Alta"));

        if (empleadoIdsCalculados != null) {
            filtrosVacaciones.add(FilterFactory.not_in("v.empleado_id", empleadoIdsCalculados));
        }

        if (numeroEmpleados != null) {
            filtrosVacaciones.add(FilterFactory.in("empl.numero", numeroEmpleados));
        }

        List<PagoVacacionesDto> pagosVacaciones =
                empresaContext.vacacionesDao().findPagosVacaciones(filtrosVacaciones, null, -1, -1);

        Map<Integer, VacacionesDto> vacacionesMap = new HashMap<>();
        Map<Integer, Map<Integer, VacacionesDto>> empleadoVacacionesMap = new HashMap<>();
        Map<Integer, List<String>> vacacionesDisfrutadas = new HashMap<>();
        Map<Integer, List<PagoVacacionesDto>> pagoVacacionesDisfrutadas = new HashMap<>();
        Map<Integer, List<PagoVacacionesDto>> pagoVacacionesTrabajadas = new HashMap<>();

        for (PagoVacacionesDto pagoVacaciones : pagosVacaciones) {
            // Each vacation record is fetched once per id and cached, since several payments can
            // belong to the same record.
            VacacionesDto vacaciones = vacacionesMap.get(pagoVacaciones.getVacacionesId());

            if (vacaciones == null) {
                vacaciones = empresaContext.vacacionesDao().findVacacion(
                        FilterFactory.toList(FilterFactory.eq("e.id", pagoVacaciones.getVacacionesId())));
                vacacionesMap.put(vacaciones.getId(), vacaciones);
            }

            Map<Integer, VacacionesDto> empleadoVacaciones = empleadoVacacionesMap.get(vacaciones.getEmpleadoId());

            if (empleadoVacaciones == null) {
                empleadoVacacionesMap.put(vacaciones.getEmpleadoId(), empleadoVacaciones = new HashMap<>());
            }

            if (!empleadoVacaciones.containsKey(vacaciones.getId())) {
                empleadoVacaciones.put(vacaciones.getId(), vacaciones);
            }

            // 'Disfrutadas' payments add each of their days to the employee's enjoyed-days list,
            // and every such day must be marked 'AT' in the attendance built above. All other
            // payment types are kept as worked-vacation payments.
            if ("Disfrutadas".equals(pagoVacaciones.getTipoPago())) {
                List<PagoVacacionesDto> pagos = pagoVacacionesDisfrutadas.get(vacaciones.getEmpleadoId());
                if (pagos == null) {
                    pagoVacacionesDisfrutadas.put(vacaciones.getEmpleadoId(), pagos = new ArrayList<>());
                }
                pagos.add(pagoVacaciones);

                List<String> dias = vacacionesDisfrutadas.get(vacaciones.getEmpleadoId());
                if (dias == null) {
                    vacacionesDisfrutadas.put(vacaciones.getEmpleadoId(), dias = new ArrayList<>());
                }

                Map<String, String> asistenciaEmpleado = asistenciaPorEmpleadosFechas.get(vacaciones.getEmpleadoId());

                calendar.setTime(pagoVacaciones.getFechaInicio());

                while (DateUtils.lte(calendar.getTime(), pagoVacaciones.getFechaTermino())) {
                    String dia = FormatUtils.SimpleDateFormat.format(calendar.getTime());

                    dias.add(dia);

                    // A day left as 'DE' by the defaults (a rest day or a holiday) stops the run,
                    // so such a day must be removed from the vacation or marked as attendance.
                    if (!"AT".equals(asistenciaEmpleado.get(dia))) {
                        Assert.isTrue(false, "El día de vacaciones " + dia + " para el empleado '"
                                + vacaciones.getEmpleadoNumero() + "' debe estar marcado como asistencia o quitar este dia por ser descanso");
                    }

                    calendar.add(Calendar.DAY_OF_YEAR, 1);
                }
            } else {
                List<PagoVacacionesDto> dias = pagoVacacionesTrabajadas.get(vacaciones.getEmpleadoId());

                if (dias == null) {
                    pagoVacacionesTrabajadas.put(vacaciones.getEmpleadoId(), dias = new ArrayList<>());
                }

                dias.add(pagoVacaciones);
            }
        }

        // Vacation premium payments whose fechapago falls inside the period, restricted to the
        // premium version that matches the employee's current version.
        List<Filter> filtrosPrima = FilterFactory.toList(
                FilterFactory.between("e.fechapago", periodoActual.getInicio(), periodoActual.getTermino()),
                FilterFactory.eqOp("pv.version", "empl.version"),
                FilterFactory.eq("empl.periodicidad", periodicidad),
                FilterFactory.eq("empl.status", "Alta"));

        if (empleadoIdsCalculados != null) {
            filtrosPrima.add(FilterFactory.not_in("pv.empleado_id", empleadoIdsCalculados));
        }

        if (numeroEmpleados != null) {
            filtrosPrima.add(FilterFactory.in("empl.numero", numeroEmpleados));
        }

        List<PagoPrimaVacacionalDto> pagosPrimaVacacional =
                empresaContext.primaVacacionalDao().findPagosPrimaVacacional(filtrosPrima, null, -1, -1);

        Map<Integer, Map<Integer, PrimaVacacionalDto>> PrimaVacacionalMap = new HashMap<>();
        Map<Integer, List<PagoPrimaVacacionalDto>> pagoPrimaVacacionalMas = new HashMap<>();

        for (PagoPrimaVacacionalDto pagoPrimaVacacional : pagosPrimaVacacional) {
            // Unlike vacations, the premium record is fetched once per payment, with no cache.
            PrimaVacacionalDto primaVacacional = empresaContext.primaVacacionalDao().findPrimaVacacional(
                    FilterFactory.toList(FilterFactory.eq("e.id", pagoPrimaVacacional.getPrimaVacacionalId())));

            Map<Integer, PrimaVacacionalDto> empleadoPrimasVacacionales = PrimaVacacionalMap.get(primaVacacional.getEmpleadoId());
            if (empleadoPrimasVacacionales == null) {
                PrimaVacacionalMap.put(primaVacacional.getEmpleadoId(), empleadoPrimasVacacionales = new HashMap<>());
            }

            if (!empleadoPrimasVacacionales.containsKey(primaVacacional.getId())) {
                empleadoPrimasVacacionales.put(primaVacacional.getId(), primaVacacional);
            }

            List<PagoPrimaVacacionalDto> pagosPrimaVacacionales = pagoPrimaVacacionalMas.get(primaVacacional.getEmpleadoId());

            if (pagosPrimaVacacionales == null) {
                pagoPrimaVacacionalMas.put(primaVacacional.getEmpleadoId(), pagosPrimaVacacionales = new ArrayList<>());
            }

            pagosPrimaVacacionales.add(pagoPrimaVacacional);
        }

        // Saldos a favor de ISR del año anterior pendientes de compensar.
        //
        List<Filter> filtrosCompensaciones = FilterFactory.toList(
                FilterFactory.eq("e.ajuste", "Compensar"),
                FilterFactory.eq("e.anio", periodoBD - 1),
                FilterFactory.ltOp("e.isrcompensado", "e.isrfavor"),
                FilterFactory.eq("empl.periodicidad", periodicidad),
                FilterFactory.eq("empl.status", "Alta"));

        if (empleadoIdsCalculados != null) {
            filtrosCompensaciones.add(FilterFactory.not_in("e.empleado_id", empleadoIdsCalculados));
        }

        if (numeroEmpleados != null) {
            filtrosCompensaciones.add(FilterFactory.in("empl.numero", numeroEmpleados));
        }

        // Annual calculations from the year before the payment year, marked Compensar, whose
        // compensated ISR is still below the balance in favor.
        List<CalculoAnualNominaDto> compensacionPendientes =
                empresaContext.calculoAnualNominaDao().findPage(filtrosCompensaciones, Order.toList(Order.asc("e.anio")), -1, -1);

        final Map<Integer, CalculoAnualNominaDto> compensacionPendientesMap = new HashMap<>();

        for (CalculoAnualNominaDto compensacion : compensacionPendientes) {
            // Only the first row per employee is kept, in ascending anio order.
            if (!compensacionPendientesMap.containsKey(compensacion.getEmpleadoId())) {
                compensacionPendientesMap.put(compensacion.getEmpleadoId(), compensacion);
            }
        }

        // Acumulados del mes de pago para el ajuste mensual de ISR y subsidio.
        //
        Map<Integer, AjusteMensualDto> ajusteISRMensual = Collections.EMPTY_MAP;

        // Only when an adjustment is requested, this collects per employee what earlier
        // calculations of this periodicity paid between the first day of the payment month and
        // fechaPago. An existing header for this same period is included when its pago falls in
        // that range.
        if (aplicarAjusteSubsidio || aplicarAjusteIsr) {
            // First day of the payment date's month. For example, a payment on the 30th covers
            // calculations paid from the 1st through the 30th.
            Date dayPayment = LocalDateUtils.fromLocalDate(LocalDateUtils.toLocalDate(fechaPago).withDayOfMonth(1));

            List<Integer> calculoMensaulesIds = queryIntegers(Query.select(getContexto().getEmpresaId(), "calculonomina as e")
                    .setProjection(Projections.property("e.id"))
                    .add(Restrictions.bw("e.pago", dayPayment, fechaPago))
                    .add(Restrictions.eq("e.periodicidad", periodicidad)));

            if (calculoMensaulesIds.size() > 0) {
                // SAT keys read from the global key also used for the ISN deductions, plus the ISR
                // key. These rows pass the row filter even when they are not percepciones.
                List<String> isrsSatPer = CollectionUtils.stringCommaToStringList(globalContext.globalConfiguracionDao().getValor("__045__"));
                isrsSatPer.add(ConceptoDeduccion.ISR.getName());

                // Columns in order: per sums taxable percepciones except employment subsidy and
                // keys starting with 'OP'. sub sums the exempt part of subsidy and the other
                // profit-sharing key, and ded sums the non-ISR deductions. isr sums ISR from
                // calculations whose periodo is below 60, and isrEnMes sums all ISR.
                Query registroMensualQuery = Query.select(getContexto().getEmpresaId(), "registronomina as e")
                        .setProjection(Projections.createList()
                                .add(Projections.property("e.empleado_id"))
                                .add(Projections.free("sum(case when e.conceptotipo = 'Percepcion' and e.conceptosatclave != '" + PayrollConcepts.employmentSubsidy.getName() + "' and e.conceptosatclave not like 'OP%'  then e.importegravado else 0 end)", "per"))
                                .add(Projections.free("sum(case when e.conceptotipo = 'Percepcion' and e.conceptosatclave in ('" + PayrollConcepts.employmentSubsidy.getName() + "', '" + PayrollConcepts.otherProfitSharing.getName() + "') then e.importeexento else 0 end)", "sub"))
                                .add(Projections.free("sum(case when e.conceptotipo = 'Deduccion' and e.conceptosatclave != '" + ConceptoDeduccion.ISR.getName() + "' then e.importeexento+e.importegravado else 0 end)", "ded"))
                                .add(Projections.free("sum(case when e.conceptotipo = 'Deduccion' and e.conceptosatclave = '" + ConceptoDeduccion.ISR.getName() + "' and cal.periodo < " + 60 + " then e.importeexento+e.importegravado else 0 end)", "isr"))
                                .add(Projections.free("sum(case when e.conceptotipo = 'Deduccion' and e.conceptosatclave = '" + ConceptoDeduccion.ISR.getName() + "' then e.importeexento+e.importegravado else 0 end)", "isrEnMes")))
                        .add(Restrictions.in("e.calculo_id", calculoMensaulesIds))
                        .add(Restrictions.eq("e.conceptovirtual", Boolean.FALSE))
                        .add(Restrictions.or(
                                Restrictions.and(Restrictions.eq("e.conceptotipo", "Percepcion"), Restrictions.sql("(e.importegravado+e.importeexento) > 0.01")),
                                Restrictions.in("e.conceptosatclave", isrsSatPer)))
                        .leftJoin("calculonomina cal", "cal.id", "e.calculo_id")
                        .addGroupBy("e.empleado_id");

                if (empleadoIdsCalculados != null) {
                    filtrosCompensaciones.add(FilterFactory.not_in("e.empleado_id", empleadoIdsCalculados));
                }

                // With explicit employees, an extra join on empleadonomina restricts the sums to
                // those numbers.
                if (numeroEmpleados != null) {
                    registroMensualQuery.add(Restrictions.in("em.numero", numeroEmpleados))
                            .leftJoin("empleadonomina as em", "em.id", "e.empleado_id");
                }

                // Columns are read by position in projection order, and safeBg turns SQL nulls
                // into zero. subsidioCausado and isrCalculado start at zero and are filled by the
                // next two queries.
                ajusteISRMensual = queryList(registroMensualQuery, (rs, idx) -> {
                    AjusteMensualDto ajuste = new AjusteMensualDto();

                    ajuste.setEmpleadoId(rs.getInt(1));
                    ajuste.setPercepciones(NumericUtils.safeBg(rs.getBigDecimal(2)));
                    ajuste.setSubsidioEntregado(NumericUtils.safeBg(rs.getBigDecimal(3)));
                    ajuste.setSubsidioCausado(NumericUtils.ZERO);
                    ajuste.setDeducciones(NumericUtils.safeBg(rs.getBigDecimal(4)));
                    ajuste.setIsrRetenido(NumericUtils.safeBg(rs.getBigDecimal(5)));
                    ajuste.setIsrRetenidoEnMes(NumericUtils.safeBg(rs.getBigDecimal(6)));
                    ajuste.setIsrCalculado(NumericUtils.ZERO);

                    return ajuste;
                })
                        .stream()
                        .collect(Collectors.toMap(AjusteMensualDto::getEmpleadoId, x -> x));

                // Per employee, the sum of virtual concept '241' from those calculations whose
                // periodo is below 60, stored as isrCalculado.
                Query calculoIsrQuery = Query.select(getContexto().getEmpresaId(), "registronomina as e")
                        .setProjection(Projections.createList()
                                .add(Projections.property("e.empleado_id"))
                                .add(Projections.free("sum(e.importeexento+e.importegravado)", "isrConSub")))
                        .add(Restrictions.in("e.calculo_id", calculoMensaulesIds))
                        .add(Restrictions.eq("e.conceptovirtual", Boolean.TRUE))
                        .add(Restrictions.eq("e.concepto", "241"))
                        .add(Restrictions.lt("cal.periodo", 60))
                        .leftJoin("calculonomina cal", "cal.id", "e.calculo_id")
                        .addGroupBy("e.empleado_id");

                if (empleadoIdsCalculados != null) {
                    filtrosCompensaciones.add(FilterFactory.not_in("e.empleado_id", empleadoIdsCalculados));
                }

                if (numeroEmpleados != null) {
                    calculoIsrQuery.add(Restrictions.in("em.numero", numeroEmpleados))
                            .leftJoin("empleadonomina as em", "em.id", "e.empleado_id");
                }

                for (Object[] campos : queryList(calculoIsrQuery, (rs, idx) -> {
                    return new Object[]{rs.getInt(1), rs.getBigDecimal(2)};
                })) {
                    Integer empleadoId = (Integer) campos[0];
                    BigDecimal valor = (BigDecimal) campos[1];

                    // Expects every employee returned here to also have a row from the first
                    // query; otherwise get returns null.
                    ajusteISRMensual.get(empleadoId).setIsrCalculado(valor);
                }

                // Per employee, the sum of the SubEmpl metadata written under calculo
                // 'CalculoNomina', with valor cast to decimal, stored as subsidioCausado.
                Query subsidioCausadoQuery = Query.select(getContexto().getEmpresaId(), "metadatocalculonomina as e")
                        .setProjection(Projections.createList()
                                .add(Projections.property("e.empleado_id"))
                                .add(Projections.sum("e.valor::decimal")))
                        .add(Restrictions.in("e.calculo_id", calculoMensaulesIds))
                        .add(Restrictions.eq("e.calculo", "CalculoNomina"))
                        .add(Restrictions.in("e.metadato", "SubEmpl"))
                        .addGroupBy("e.empleado_id");

                if (empleadoIdsCalculados != null) {
                    filtrosCompensaciones.add(FilterFactory.not_in("e.empleado_id", empleadoIdsCalculados));
                }

                if (numeroEmpleados != null) {
                    subsidioCausadoQuery.add(Restrictions.in("em.numero", numeroEmpleados))
                            .leftJoin("empleadonomina as em", "em.id", "e.empleado_id");
                }

                for (Object[] campos : queryList(subsidioCausadoQuery, (rs, idx) -> {
                    return new Object[]{rs.getInt(1), rs.getBigDecimal(2)};
                })) {
                    Integer empleadoId = (Integer) campos[0];
                    BigDecimal valor = (BigDecimal) campos[1];

                    // Here a missing employee produces a descriptive assertion naming the id.
                    Assert.isTrue(ajusteISRMensual.containsKey(empleadoId),
                            "El empleado con subsidio causado no se encuentra entre los calculados: " + empleadoId);
                    ajusteISRMensual.get(empleadoId).setSubsidioCausado(valor);
                }
            }
        }

        // Every dataset the formulas may read is placed under a fixed key. PayrollFormulas answers
        // the bound closures from these values, so the keys must match what it looks up.
        Map<String, Object> valores = new HashMap<>();

        valores.put("__IsrRetenciones__", isrMap);
        valores.put("__SubsidioEmpleo__", subsidioMap);
        valores.put("__SalarioMinimo__", salariosMinimosPorZona);
        valores.put("__UMA__", uma);
        valores.put("__DiaFestivo__", fechasFestivas);
        valores.put("__Concepto__", tipoPorClaves);
        valores.put("__PrimaRiesgo__", jobRiskMap);
        valores.put("__RolAsistencia__", rolAsistencias);
        valores.put("__Asistencia__", asistenciaPorEmpleadosFechas);
        valores.put("__TiempoExtra__", tiempoExtras);

        valores.put("__SalarioDiario__", sueldoDiarios);
        valores.put("__SalarioIntegrado__", sueldoIntegrados);
        valores.put("__SalarioBaseCotizacion__", sueldoBaseCotizacion);

        valores.put("__Incidencias__", incidenciasMap);

        valores.put("__Vacaciones__", empleadoVacacionesMap);
        valores.put("__VacacionesDisfrutadas__", vacacionesDisfrutadas);
        valores.put("__PagoVacacionesDisfrutadas__", pagoVacacionesDisfrutadas);
        valores.put("__PagoVacacionesTrabajadas__", pagoVacacionesTrabajadas);

        valores.put("__PrimaVacacional__", PrimaVacacionalMap);
        valores.put("__PagoPrimaVacacional__", pagoPrimaVacacionalMas);

        valores.put("__CompensancionIsrFavor__", compensacionPendientesMap);

        valores.put("__AjusteMensual__", ajusteISRMensual);

        // PayrollFormulas receives the shared functions list. The ISN step below counts on the
        // entries created while a formula runs being appended to that same list.
        PayrollFormulas formulas = new PayrollFormulas(
                getContexto(),
                valores,
                functions);

        // The binding starts from buildBinding with the creation date and the shared Calendar.
        // Every closure and variable below is then added to it.
        Binding binding = PayrollFormulaBase.buildBinding(date, calendar);

        // Each formulas method is exposed under a fixed script name. These names are what stored
        // formulas call, so renaming one breaks every formula that uses it.
        binding.setVariable("tarifaIsr", new ClosureWrapper(formulas::getTarifaIsr));
        binding.setVariable("tarifaSubsidio", new ClosureWrapper(formulas::getTarifaSubsidio));
        binding.setVariable("salarioMinimo", new ClosureWrapper(formulas::getSalarioMinimo));
        binding.setVariable("uma", new ClosureWrapper(formulas::getUma));
        binding.setVariable("esFestivo", new ClosureWrapper(formulas::isFestivo));
        binding.setVariable("empleado", new ClosureWrapper(formulas::getEmployee));
        binding.setVariable("sd", new ClosureWrapper(formulas::getSueldoDiario));
        binding.setVariable("sdi", new ClosureWrapper(formulas::getSalarioIntegrado));
        binding.setVariable("sbc", new ClosureWrapper(formulas::getSalarioBaseCotizacion));
        binding.setVariable("primaRiesgo", new ClosureWrapper(formulas::getPrimaRiesgo));
        binding.setVariable("rol", new ClosureWrapper(formulas::getRolAsistencia));
        binding.setVariable("asistencia", new ClosureWrapper(formulas::getAsistencia));
        binding.setVariable("tiempoExtra", new ClosureWrapper(formulas::getTiempoExtra));
        binding.setVariable("esVacaciones", new ClosureWrapper(formulas::esVacacionesDisfrutadas));
        binding.setVariable("vacacionesDisfrutadas", new ClosureWrapper(formulas::getPagoVacacionesDisfrutadas));
        binding.setVariable("vacacionesTrabajadas", new ClosureWrapper(formulas::getPagoVacacionesTrabajadas));
        binding.setVariable("primaVacacional", new ClosureWrapper(formulas::getPagoPrimaVacacional));
        binding.setVariable("incidencias", new ClosureWrapper(formulas::getIncidencias));

        binding.setVariable("compensacion", new ClosureWrapper(formulas::getCompensacionIsrFavor));
        binding.setVariable("ajusteMensual", new ClosureWrapper(formulas::getAjusteMensual));

        // Closures the script calls to register payments; they act on the formulas object for the
        // employee set by setContext.
        binding.setVariable("pagarVacaciones", new ClosureWrapper(formulas::addPagoVacaciones));
        binding.setVariable("pagarPrimaVacacional", new ClosureWrapper(formulas::addPagoPrimaVacacional));

        binding.setVariable("actualizarVacaciones", new ClosureWrapper(formulas::getCeroImporte));
        binding.setVariable("actualizarPrimaVacacional", new ClosureWrapper(formulas::getIngresoCero));
        binding.setVariable("agregarPercepcion", new ClosureWrapper(formulas::addPercepcion));
        binding.setVariable("agregarDeduccion", new ClosureWrapper(formulas::addDeduccion));
        binding.setVariable("agregarIncapacidad", new ClosureWrapper(formulas::addIncapacidad));
        binding.setVariable("agregarHoraExtra", new ClosureWrapper(formulas::addHoraExtra));
        binding.setVariable("agregarMetadato", new ClosureWrapper(formulas::addMetadato));
        binding.setVariable("agregarMetadatoImss", new ClosureWrapper(formulas::addImss));
        binding.setVariable("crearCompensacion", new ClosureWrapper(formulas::addCompensacion));

        // Lets the script set the receipt on the current EmployeePayrollCalc. The result later
        // includes only receipts whose getCfdi is non-null.
        binding.setVariable("setCfdi", new ClosureWrapper(formulas::setCfdi));

        // The $-prefixed variables hold the same values for every employee in the run. Everything
        // specific to one employee comes through the closures after setContext.
        binding.setVariable("$Anio", bgAnio);
        binding.setVariable("$Mes", NumericUtils.newBg(periodoMesActual));
        binding.setVariable("$Periodo", nPeriodo);
        binding.setVariable("$Periodicidad", periodicidad);
        binding.setVariable("$DiasPeriodo", diasPeriodo);
        binding.setVariable("$FechaInicioPeriodo", periodoActual.getInicio());
        binding.setVariable("$FechaTerminoPeriodo", periodoActual.getTermino());
        binding.setVariable("$PeriodoInicialMes", nPeriodoInicioMes);
        binding.setVariable("$PeriodoFinalMes", nPeriodoFinalMes);
        binding.setVariable("$PeriodoInicialBimestre", nPeriodoInicial);
        binding.setVariable("$PeriodoFinalBimestre", nPeriodoFinal);
        binding.setVariable("$FechaInicioMesCalendario", fechaInicioMesCalendario);
        binding.setVariable("$FechaTerminoMesCalendario", fechaTerminoMesCalendario);
        binding.setVariable("$FechaInicioBimestreCalendario", fechaInicioMes);
        binding.setVariable("$FechaTerminoBimestreCalendario", fechaTerminoMesSiguiente);
        binding.setVariable("$NumeroDiasPeriodo", nDiasPeriodo);
        binding.setVariable("$NumeroDiasMesCalendario", nDiasMesCalendario);
        binding.setVariable("$NumeroDiasBimestreCalendario", nDiasBimestreCalendario);
        binding.setVariable("$NumeroPeriodosParaFinMes", nPeriodoRestanFinalMes);
        binding.setVariable("$NumeroPeriodosTotalesMes", nPeriodosTotalesMes);
        binding.setVariable("$NumeroPeriodosParaFinBimestre", nPeriodoRestanFinalBimestral);
        binding.setVariable("$NumeroPeriodosTotalesBimestre", nPeriodosTotalesBimestral);
        binding.setVariable("$DesgloceDia7Quincenales", desgloceDia7Quincenales);
        binding.setVariable("$RealizarAjusteMensualSubsidio", aplicarAjusteSubsidio);
        binding.setVariable("$RealizarAjusteMensualIsr", aplicarAjusteIsr);

        // One shell and one binding are reused for all employees. The per-employee state lives in
        // formulas and changes only through setContext.
        GroovyShell codeShellEmpleados = new GroovyShell(binding);

        // Sum of each employee's formula result, which becomes the header total or is added to it.
        BigDecimal totalNominas = NumericUtils.ZERO;

        // Evalúa la fórmula de cada empleado; los conceptos que agrega quedan en la
        // lista de funciones.
        //
        for (EmpleadoNominaDto employee : empleados) {
            EmployeePayrollCalc employeePayrollCalc = new EmployeePayrollCalc(employee);

            // The receipt serie is the default serie when the employee has '<Usar
            // Predeterminado>', and the employee's own serie otherwise. Payment method and form
            // are fixed catalog keys, and conditions and account are empty.
            employeePayrollCalc.setSerie("<Usar Predeterminado>".equals(employee.getCfdiSerie()) ? serie : employee.getCfdiSerie());
            employeePayrollCalc.setFechaPago(fechaPago);
            employeePayrollCalc.setMetodoPago(ConceptRegistry.keyOf(CatalogConstants.METODO_PAGO));
            employeePayrollCalc.setCondicionesPago("");
            employeePayrollCalc.setFormaPago(ConceptRegistry.keyOf(PaymentCodes.FORMA_PAGO));
            employeePayrollCalc.setCuentaPago("");

            // Added before evaluation, so the employee's EmployeePayrollCalc precedes that
            // employee's concept records in the list.
            functions.add(employeePayrollCalc);

            // Must run before evaluate, because every closure reads the current employee and
            // receipt from formulas.
            formulas.setContext(employee, employeePayrollCalc);

            // The list size before and after evaluation marks the slice of functions created by
            // this employee's formula.
            int sizeAnterior = functions.size();

            // Asimilado regimes use the asimilables formula and all others use the employee
            // formula. The script's final value must be a BigDecimal; it becomes the receipt
            // amount and is added to the total.
            BigDecimal impercepto = (BigDecimal) codeShellEmpleados.evaluate(
                    RegimenFiscalUtils.isAsimilado(employee.getRegimenFiscal()) ? nombreFormulaSimilables : nombreFormula);

            totalNominas = NumericUtils.bgAdd(totalNominas, impercepto);
            employeePayrollCalc.setImporte(impercepto);

            int sizeNuevo = functions.size();

            // Base del ISN con las percepciones y deducciones configuradas que agregó la fórmula.
            //
            if (NumericUtils.gtZero(employee.getTasaIsn()) && conceptoIsnPercepcionesClaves.size() > 0) {
                BigDecimal baseIsnMonto = NumericUtils.ZERO;

                for (int i = sizeAnterior; i < sizeNuevo; i++) {
                    if (functions.get(i) instanceof ConceptRecordWriter) {
                        ConceptRecordWriter concept = (ConceptRecordWriter) functions.get(i);

                        // Virtual concepts never count toward the ISN base.
                        if (concept.getConcepto().isVirtual()) {
                            continue;
                        }

                        if ("Percepcion".equals(concept.getConcepto().getTipo())
                                && conceptoIsnPercepcionesClaves.contains(concept.getConcepto().getSatClave())) {
                            baseIsnMonto = NumericUtils.bgAdd(baseIsnMonto, concept.getImporteGravado(), concept.getImporteExento());
                        } else if ("Deduccion".equals(concept.getConcepto().getTipo())
                                && conceptoIsnDeduccionesClaves.contains(concept.getConcepto().getSatClave())) {
                            baseIsnMonto = NumericUtils.bgDel(baseIsnMonto, concept.getImporteGravado(), concept.getImporteExento());
                        }
                    }
                }

                // The ISN amount comes from bgAmountOfPercent on the base and the employee's rate,
                // is rounded as currency, and is stored as the employee's 'ISN' metadata.
                BigDecimal isn = CurrencyUtils.roundCurrency(
                        NumericUtils.bgAmountOfPercent(baseIsnMonto, employee.getTasaIsn()));

                functions.add(new EmployeeMetadataWriter(employee, "ISN", isn.toString()));
            }
        }

        // The first run for the period creates the header. In a preview it gets no database id and
        // stays in memory, so results built below carry whatever id the DTO holds.
        if (calculo == null) {
            calculo = new CalculoNominaDto();
            calculo.setCreacion(date);
            calculo.setCreador(getTenant());
            calculo.setAnio(anio);
            calculo.setPeriodo(periodo);
            calculo.setPeriodicidad(periodicidad);
            calculo.setInicio(periodoActual.getInicio());
            calculo.setTermino(periodoActual.getTermino());
            calculo.setPago(fechaPago);
            calculo.setTotal(totalNominas);
            calculo.setAjusteSubsidio(aplicarAjusteSubsidio);
            calculo.setAjusteIsr(aplicarAjusteIsr);
            calculo.setEmpleados(empleados.size());

            // Aún no hay CFDI timbrados.
            //
            calculo.setTimbrado(NumericUtils.ZERO);

            if (guardar) {
                // El id del cálculo se obtiene antes de guardarlo para vincular los registros.
                //
                calculo.setId(queryInt(Query.fromSequence(getContexto().getEmpresaId(), "cofac_sequence")));

                // The insert stores neither empleados nor timbrado, which are set only on the
                // returned DTO. buscarCalculos derives both with subqueries over cfdinomina and
                // ingreso.
                executeUpdate(Query.insert(getContexto().getEmpresaId(), "calculonomina")
                        .addValue("id", calculo.getId())
                        .addValue("creacion", calculo.getCreacion())
                        .addValue("creador", calculo.getCreador())
                        .addValue("anio", calculo.getAnio())
                        .addValue("periodo", calculo.getPeriodo())
                        .addValue("periodicidad", calculo.getPeriodicidad())
                        .addValue("inicio", calculo.getInicio())
                        .addValue("termino", calculo.getTermino())
                        .addValue("pago", calculo.getPago())
                        .addValue("total", calculo.getTotal())
                        .addValue("ajustesubsidio", calculo.isAjusteSubsidio())
                        .addValue("ajusteisr", calculo.isAjusteIsr()));
            }
        } else {
            // El cálculo ya existe: se actualiza la fecha de pago si cambió y se suma el total.
            //
            Query consulta = Query.update(getContexto().getEmpresaId(), "calculonomina");

            // For an existing header, pago is updated only when it differs from the given date.
            if (Helper.isDiff(calculo.getPago(), fechaPago)) {
                calculo.setPago(fechaPago);
                consulta.addValue("pago", calculo.getPago());
            }

            // This run's total is added to the stored total, because receipts from earlier runs
            // stay in the calculation.
            calculo.setTotal(NumericUtils.bgAdd(calculo.getTotal(), totalNominas, new BigDecimal[0]));
            consulta.addValue("total", calculo.getTotal());

            // In a preview the update is built but not executed, so the returned DTO shows the
            // combined total without storing it.
            if (guardar) {
                consulta.add(Restrictions.eq("id", calculo.getId()));
                executeUpdate(consulta);
            }
        }

        // Ejecuta las funciones acumuladas para guardar los registros del cálculo.
        //
        if (guardar) {
            // Functions execute in the order they were created, each with the JDBC template, this
            // service as record sink, and the calculation id.
            for (PayrollFunction payrollFunction : functions) {
                payrollFunction.execute(
                        getJdbcTemplate(),
                        this,
                        calculo.getId());
            }
        }

        List<CfdiNominaDto> nominas = new ArrayList<>();
        List<RegistroNominaDto> registros = new ArrayList<>();
        List<MetadatoCalculoNominaDto> metadatos = new ArrayList<>();

        // Arma el resultado con los CFDI, los registros de conceptos y los metadatos.
        //
        for (PayrollFunction payrollFunction : functions) {
            // The same result is built in preview and save modes. Concept records with zero exempt
            // and zero taxable amounts are left out unless forzarRegistro is set.
            if (payrollFunction instanceof ConceptRecordWriter) {
                ConceptRecordWriter concepto = (ConceptRecordWriter) payrollFunction;

                if (NumericUtils.eqZero(concepto.getImporteExento())
                        && NumericUtils.eqZero(concepto.getImporteGravado())) {
                    if (!concepto.isForzarRegistro()) {
                        continue;
                    }
                }

                RegistroNominaDto registro = new RegistroNominaDto();

                registro.setCalculoId(calculo.getId());
                registro.setEmpleadoId(concepto.getEmployee().getId());
                registro.setEmpleadoNumero(concepto.getEmployee().getNumero());
                registro.setPersonaId(concepto.getEmployee().getPersonaId());
                registro.setPersonaNombre(concepto.getEmployee().getPersonaNombre());
                registro.setConcepto(concepto.getConcepto().getClave());
                registro.setConceptoTipo(concepto.getConcepto().getTipo());
                registro.setConceptoDescripcion(concepto.getConcepto().getDescripcion());
                registro.setConceptoVirtual(concepto.getConcepto().isVirtual());
                registro.setConceptoSatClave(concepto.getConcepto().getSatClave());
                registro.setImporteExento(concepto.getImporteExento());
                registro.setImporteGravado(concepto.getImporteGravado());

                registros.add(registro);
            } else if (payrollFunction instanceof EmployeePayrollCalc) {
                EmployeePayrollCalc employeePayrollCalc = (EmployeePayrollCalc) payrollFunction;

                // Only EmployeePayrollCalc objects with a non-null receipt contribute to the
                // result's CFDI list.
                if (employeePayrollCalc.getCfdi() != null) {
                    nominas.add(employeePayrollCalc.getCfdi());
                }
            } else if (payrollFunction instanceof EmployeeMetadataWriter) {
                EmployeeMetadataWriter employeeMetadataWriter = (EmployeeMetadataWriter) payrollFunction;
                MetadatoCalculoNominaDto metadato = new MetadatoCalculoNominaDto();

                metadato.setEmpleadoId(employeeMetadataWriter.getEmployee().getId());
                metadato.setEmpleadoNumero(employeeMetadataWriter.getEmployee().getNumero());
                metadato.setMetadato(employeeMetadataWriter.getMetadato());
                metadato.setValor(employeeMetadataWriter.getValor());

                metadatos.add(metadato);
            }
        }

        // Returns the header together with the receipts, concept rows and metadata drawn from this
        // run's functions only, not from earlier runs.
        ResultadoCalculoNominaDto res = new ResultadoCalculoNominaDto();

        res.setCalculoDto(calculo);
        res.setCfdis(nominas);
        res.setRegistros(registros);
        res.setMetadatos(metadatos);

        return res;
    }

    /**
     * Deletes a calculation with everything tied to it, and refuses while any receipt has a
     * stamped XML. It resets vacation payments, handles compensations, deletes metadata,
     * incapacidades, overtime, receipts, concept rows and the header, then cancels the income
     * documents.
     */
    @Override
    public void eliminarCalculo(int calculoId) {
        Assert.isTrue(calculoId > 0, "El id del cálculo es inválido");

        CalculoNominaDto calculo = findCalculo(FilterFactory.toList(FilterFactory.eq("e.id", calculoId)));

        Assert.notNull(calculo, "El cálculo no existe con el id proporcionado");

        // The receipts are loaded first because their ingreso data decides both the stamped check
        // and how compensations are treated.
        List<CfdiNominaDto> nominas = buscarCfdisPorCalculo(calculo.getId());
        BigDecimal totalFactura = NumericUtils.ZERO;
        Map<Integer, CfdiNominaDto> nominasMap = new HashMap<>();
        List<Integer> ingresoIds = new ArrayList<>();

        for (CfdiNominaDto nomina : nominas) {
            // A receipt whose ingresoXmlId is not 0 stops the deletion before anything is changed.
            Assert.isTrue(nomina.getIngresoXmlId() == 0, "Existen CFDI's timbrados vigentes, debe cancelarlos primero");

            totalFactura = NumericUtils.bgAdd(totalFactura, nomina.getImporte());
            // One entry per employee; a later receipt for the same employee replaces the earlier
            // one in the map.
            nominasMap.put(nomina.getEmpleadoId(), nomina);

            // Income documents created from receipts are collected so they can be cancelled after
            // the rows are deleted.
            if (nomina.getIngresoId() > 0) {
                ingresoIds.add(nomina.getIngresoId());
            }
        }

        // Calculations whose periodo is 60 or 70 skip the reversal of vacation and premium
        // payments.
        if (calculo.getPeriodo() != 60 && calculo.getPeriodo() != 70) {
            // Revierte los pagos de vacaciones hechos en el cálculo.
            //
            List<Filter> filtros = FilterFactory.toList(FilterFactory.eq("e.calculopago_id", calculo.getId()));
            // Vacation payments settled by this calculation are found through calculopago_id.
            VacacionesService vacacionesDao = empresaContext.vacacionesDao();

            for (PagoVacacionesDto pagoVacaciones
                    : vacacionesDao.findPagosVacaciones(filtros, null, -1, -1)) {
                VacacionesDto vacaciones = vacacionesDao.findVacacion(
                        FilterFactory.toList(FilterFactory.eq("e.id", pagoVacaciones.getVacacionesId())));

                // Each payment is cleared (importepago 0, link null), then the record's
                // diaspagados is recomputed from the payments that still have an amount. For
                // example, payments of 3 and 2 days with the 2-day one cleared leave 3.
                executeUpdate(Query.update(getContexto().getEmpresaId(), "pagovacaciones")
                        .addValue("importepago", NumericUtils.ZERO)
                        .addValue("calculopago_id", null)
                        .add(Restrictions.eq("id", pagoVacaciones.getId())));

                // Recalcula los días pagados con los pagos que aún tienen importe.
                //
                BigDecimal diasPagados = queryBigDecimal(Query.select(getContexto().getEmpresaId(), "pagovacaciones as e")
                        .setProjection(Projections.sum("e.diaspago", "valor"))
                        .add(Restrictions.eq("e.vacaciones_id", vacaciones.getId()))
                        .add(Restrictions.gt("e.importepago", NumericUtils.ZERO)));

                executeUpdate(Query.update(getContexto().getEmpresaId(), "vacaciones")
                        .addValue("diaspagados", diasPagados)
                        .add(Restrictions.eq("id", vacaciones.getId())));
            }

            // Revierte los pagos de prima vacacional hechos en el cálculo.
            //
            VacationPremiumService primaVacacionalDao = empresaContext.primaVacacionalDao();

            for (PagoPrimaVacacionalDto pagoPrimaVacacional
                    : primaVacacionalDao.findPagosPrimaVacacional(filtros, null, -1, -1)) {
                // Vacation premium payments are reversed the same way, and diaspagados is
                // recomputed on the primavacacional record.
                PrimaVacacionalDto primaVacacional = primaVacacionalDao.findPrimaVacacional(
                        FilterFactory.toList(FilterFactory.eq("e.id", pagoPrimaVacacional.getPrimaVacacionalId())));

                executeUpdate(Query.update(getContexto().getEmpresaId(), "pagoprimavacacional")
                        .addValue("importepago", NumericUtils.ZERO)
                        .addValue("calculopago_id", null)
                        .add(Restrictions.eq("id", pagoPrimaVacacional.getId())));

                BigDecimal diasPagados = queryBigDecimal(Query.select(getContexto().getEmpresaId(), "pagoprimavacacional as e")
                        .setProjection(Projections.sum("e.diaspago", "valor"))
                        .add(Restrictions.eq("e.primavacacional_id", primaVacacional.getId()))
                        .add(Restrictions.gt("e.importepago", NumericUtils.ZERO)));

                executeUpdate(Query.update(getContexto().getEmpresaId(), "primavacacional")
                        .addValue("diaspagados", diasPagados)
                        .add(Restrictions.eq("id", primaVacacional.getId())));
            }
        }

        // Compensaciones del cálculo: se desvinculan si el CFDI del empleado ya generó
        // ingreso, si no se eliminan.
        //
        for (CompensacionNominaDto compensacion : buscarCompensaciones(calculoId, (List<Integer>) null)) {
            // If the employee's receipt already produced an ingreso, the compensation row is kept
            // with calculo_id set to null; otherwise it is deleted. In both cases the annual
            // calculation for that year and employee is refreshed.
            if (nominasMap.containsKey(compensacion.getEmpleadoId())
                    && nominasMap.get(compensacion.getEmpleadoId()).getIngresoId() > 0) {
                executeUpdate(Query.update(getContexto().getEmpresaId(), "compensacionnomina")
                        .addValue("calculo_id", null)
                        .add(Restrictions.eq("id", compensacion.getId())));
            } else {
                executeUpdate(Query.delete(getContexto().getEmpresaId(), "compensacionnomina")
                        .add(Restrictions.eq("id", compensacion.getId())));
            }

            empresaContext.calculoAnualNominaDao().refreshAnual(
                    compensacion.getAnio(), compensacion.getEmpleadoId());
        }

        // Eliminamos todos los metadatos relacionados al cálculo primeramente.
        //
        executeUpdate(Query.delete(getContexto().getEmpresaId(), "metadatocalculonomina")
                .add(Restrictions.eq("calculo_id", calculo.getId())));

        // Eliminamos las incapacidades y horas extras del cálculo.
        //
        executeUpdate(Query.delete(getContexto().getEmpresaId(), "cfdiincapacidadnomina")
                .add(Restrictions.eq("calculo_id", calculo.getId())));

        executeUpdate(Query.delete(getContexto().getEmpresaId(), "cfdihoraextranomina")
                .add(Restrictions.eq("calculo_id", calculo.getId())));

        // Eliminar todas las nominas o recibos de nómina del cálculo y todos los registro
        // de conceptos.
        //
        executeUpdate(Query.delete(getContexto().getEmpresaId(), "cfdinomina")
                .add(Restrictions.eq("calculo_id", calculo.getId())));

        executeUpdate(Query.delete(getContexto().getEmpresaId(), "registronomina")
                .add(Restrictions.eq("calculo_id", calculo.getId())));

        executeUpdate(Query.delete(getContexto().getEmpresaId(), "calculonomina")
                .add(Restrictions.eq("id", calculo.getId())));

        // Cancela los ingresos generados por el cálculo; si falla, los marca como cancelados.
        //
        if (ingresoIds.size() > 0) {
            // Re-reads the ingreso ids ordered by folio descending and requires the same count as
            // collected. Cancellation therefore runs from the newest folio to the oldest.
            List<Integer> idsNuevos = queryIntegers(Query.select(getContexto().getEmpresaId(), "ingreso as e")
                    .setProjection(Projections.property("e.id"))
                    .add(Restrictions.in("e.id", ingresoIds))
                    .orderDesc("e.folio"));

            Assert.isTrue(ingresoIds.size() == idsNuevos.size(),
                    "Error interno, el resultado de los ingresos no es igual a los consultados");

            CfdiStamping stampingDao = empresaContext.ingresoDao();
            Date canceladoEl = new Date();

            // A failed cancellation still marks the ingreso as Cancelado, and every fallback uses
            // the same timestamp.
            for (Integer ingresoId : idsNuevos) {
                try {
                    stampingDao.cancelarIngreso(ingresoId);
                } catch (Exception ignore) {
                    empresaContext.ingresoDao().setEstatus(ingresoId, "Cancelado", canceladoEl);
                }
            }
        }
    }

    /**
     * Inserts one concept row under a new id from cofac_sequence. The id is written back into the
     * DTO before the insert runs.
     */
    @Override
    public void guardarRegistroNomina(RegistroNominaDto registro) {
        int id = queryInt(Query.fromSequence(getContexto().getEmpresaId(), "cofac_sequence"));
        Query consulta = Query.insert(getContexto().getEmpresaId(), "registronomina")
                .addValue("id", id)
                .addValue("calculo_id", registro.getCalculoId())
                .addValue("empleado_id", registro.getEmpleadoId())
                .addValue("concepto", registro.getConcepto())
                .addValue("conceptodescripcion", registro.getConceptoDescripcion())
                .addValue("conceptotipo", registro.getConceptoTipo())
                .addValue("conceptovirtual", registro.isConceptoVirtual())
                .addValue("conceptosatclave", registro.getConceptoSatClave())
                .addValue("importeexento", registro.getImporteExento())
                .addValue("importegravado", registro.getImporteGravado());

        registro.setId(id);

        executeUpdate(consulta);
    }

    /**
     * Writes metadata under calculo 'CalculoNomina', the value that buscarMetadatosPorCalculo and
     * the monthly subsidy query filter on.
     */
    @Override
    public void guardarMetadatoCalculo(int calculoId, MetadatoCalculoNominaDto metadato) {
        executeUpdate(Query.insert(getContexto().getEmpresaId(), "metadatocalculonomina")
                .addValue("calculo", "CalculoNomina")
                .addValue("calculo_id", calculoId)
                .addValue("empleado_id", metadato.getEmpleadoId())
                .addValue("metadato", metadato.getMetadato())
                .addValue("valor", metadato.getValor()));
    }

    /**
     * Inserts a compensation linked to the calculation with nomina_id null, then refreshes the
     * employee's annual calculation for that year so its compensated total includes the new row.
     */
    @Override
    public void guardarCompensacion(int calculoId, CompensacionNominaDto compensacion) {
        int compensacionId = queryInt(Query.fromSequence(getContexto().getEmpresaId(), "cofac_sequence"));

        executeUpdate(Query.insert(getContexto().getEmpresaId(), "compensacionnomina")
                .addValue("id", compensacionId)
                .addValue("empleado_id", compensacion.getEmpleadoId())
                .addValue("calculo_id", calculoId)
                .addValue("nomina_id", null)
                .addValue("anio", compensacion.getAnio())
                .addValue("saldofavor", compensacion.getSaldoFavor())
                .addValue("monto", compensacion.getMonto())
                .addValue("remanente", compensacion.getRemanente()));

        empresaContext.calculoAnualNominaDao().refreshAnual(compensacion.getAnio(), compensacion.getEmpleadoId());
    }

    /**
     * Inserts a receipt with ingreso_id null, which it keeps until an income document is linked to
     * it. The new id is written back into the DTO.
     */
    @Override
    public void guardarCfdiNomina(CfdiNominaDto nomina) {
        int id = queryInt(Query.fromSequence(getContexto().getEmpresaId(), "cofac_sequence"));

        Query consulta = Query.insert(getContexto().getEmpresaId(), "cfdinomina")
                .addValue("id", id)
                .addValue("calculo_id", nomina.getCalculoId())
                .addValue("empleado_id", nomina.getEmpleadoId())
                .addValue("diaspagados", nomina.getDiasPagados())
                .addValue("antiguedad", nomina.getAntiguedad())
                .addValue("serie", nomina.getSerie())
                .addValue("fechapago", nomina.getFechaPago())
                .addValue("formapago", nomina.getFormaPago())
                .addValue("condicionespago", nomina.getCondicionesPago())
                .addValue("metodopago", nomina.getMetodoPago())
                .addValue("cuentapago", nomina.getCuentaPago())
                .addValue("importe", nomina.getImporte())
                .addValue("ingreso_id", null);

        nomina.setId(id);

        executeUpdate(consulta);
    }

    /**
     * Inserts one overtime row for a receipt and writes the new sequence id back into the DTO.
     */
    @Override
    public void guardarCfdiHoraExtra(CfdiHoraExtraNominaDto horaextra) {
        int id = queryInt(Query.fromSequence(getContexto().getEmpresaId(), "cofac_sequence"));

        Query consulta = Query.insert(getContexto().getEmpresaId(), "cfdihoraextranomina")
                .addValue("id", id)
                .addValue("calculo_id", horaextra.getCalculoId())
                .addValue("empleado_id", horaextra.getEmpleadoId())
                .addValue("dias", horaextra.getDias())
                .addValue("tipo", horaextra.getTipo())
                .addValue("horas", horaextra.getHoras())
                .addValue("importe", horaextra.getImporte());

        horaextra.setId(id);

        executeUpdate(consulta);
    }

    /**
     * Inserts one incapacidad row for a receipt and writes the new sequence id back into the DTO.
     */
    @Override
    public void guardarCfdiIncapacidad(CfdiIncapacidadNominaDto incapacidad) {
        int id = queryInt(Query.fromSequence(getContexto().getEmpresaId(), "cofac_sequence"));

        Query consulta = Query.insert(getContexto().getEmpresaId(), "cfdiincapacidadnomina")
                .addValue("id", id)
                .addValue("calculo_id", incapacidad.getCalculoId())
                .addValue("empleado_id", incapacidad.getEmpleadoId())
                .addValue("dias", incapacidad.getDias())
                .addValue("tipo", incapacidad.getTipo())
                .addValue("descuento", incapacidad.getDescuento());

        incapacidad.setId(id);

        executeUpdate(consulta);
    }

    /**
     * Updates the payment fields of the given receipts. An argument equal to '<Utilizar Actual>'
     * leaves that column unchanged, while a null argument is not the marker and sets the column to
     * null.
     */
    @Override
    public void modificarCfdis(List<Integer> ids, String serie, String formaPago, String condicionesPago, String metodoPago, String cuentaPago) {
        Assert.notEmpty(ids, "El listado de CFDI's a modificar está vacío");

        Query consulta = Query.update(getContexto().getEmpresaId(), "cfdinomina");

        if (!"<Utilizar Actual>".equals(serie)) {
            consulta.addValue("serie", serie);
        }

        if (!"<Utilizar Actual>".equals(formaPago)) {
            consulta.addValue("formapago", formaPago);
        }

        if (!"<Utilizar Actual>".equals(condicionesPago)) {
            consulta.addValue("condicionespago", condicionesPago);
        }

        if (!"<Utilizar Actual>".equals(metodoPago)) {
            consulta.addValue("metodopago", metodoPago);
        }

        if (!"<Utilizar Actual>".equals(cuentaPago)) {
            consulta.addValue("cuentapago", cuentaPago);
        }

        // When every argument is the marker, no update is issued.
        if (consulta.getValues().size() > 0) {
            consulta.add(Restrictions.in("id", ids));
            executeUpdate(consulta);
        }
    }

    /**
     * Removes one employee's receipt from its calculation. It undoes vacation payments, premium
     * payments, metadata, concept rows and the compensation, lowers the header total, and returns
     * the cancellation record, or null when the receipt was not stamped.
     */
    @Override
    public CfdiCanceladoNominaDto cancelarCfdi(int cfdiId, String sustituto, String motivo) {
        CfdiNominaDto cfdi = buscarCfdi(cfdiId);

        Assert.notNull(cfdi, "El CFDI no existe con el id proporcionado");

        // The calculation is read through the receipt's calculo_id. Its total is the base for the
        // subtraction at the end.
        CalculoNominaDto calculo = findCalculo(FilterFactory.toList(FilterFactory.eq("e.id", cfdi.getCalculoId())));
        Date ahora = new Date();
        String cancelo = getTenant();
        CfdiCanceladoNominaDto cancelado = null;

        // Si el CFDI está timbrado se solicita su cancelación y se registra como cancelado.
        //
        if (cfdi.getIngresoXmlId() > 0) {
            // A stamped receipt asks for cancellation unless motivo equals
            // BajaMotivo.ImpuestoCodes' name. A BusinessException from that request does not stop
            // the local removal.
            if (!BajaMotivo.ImpuestoCodes.getName().equals(motivo)) {
                try {
                    empresaContext.ingresoDao().cancelarIngreso(cfdi.getIngresoId(), motivo, "", false, sustituto);
                } catch (BusinessException ignore) {
                    // Si la cancelación falla se continúa con la baja local.
                }
            }

            // Every stamped receipt gets a cfdicanceladonomina row. Its ingreso total, uuid and
            // XML are set only on the DTO; buscarCfdisCancelados reads them through the ingreso
            // join.
            int canceladoId = queryInt(Query.fromSequence(getContexto().getEmpresaId(), "cofac_sequence"));

            cancelado = new CfdiCanceladoNominaDto();

            cancelado.setId(canceladoId);
            cancelado.setAnio(calculo.getAnio());
            cancelado.setPeriodo(calculo.getPeriodo());
            cancelado.setPeriodicidad(calculo.getPeriodicidad());
            cancelado.setEmpleadoId(cfdi.getEmpleadoId());
            cancelado.setEmpleadoNumero(cfdi.getEmpleadoNumero());
            cancelado.setPersonaId(cfdi.getPersonaId());
            cancelado.setPersonaNombre(cfdi.getPersonaNombre());
            cancelado.setCancelacion(ahora);
            cancelado.setCancelo(cancelo);
            cancelado.setIngresoId(cfdi.getIngresoId());
            cancelado.setIngresoTotal(cfdi.getImporte());
            cancelado.setIngresoUuid(cfdi.getIngresoUuid());
            cancelado.setIngresoXmlId(cfdi.getIngresoXmlId());

            executeUpdate(Query.insert(getContexto().getEmpresaId(), "cfdicanceladonomina")
                    .addValue("id", cancelado.getId())
                    .addValue("anio", cancelado.getAnio())
                    .addValue("periodo", cancelado.getPeriodo())
                    .addValue("periodicidad", cancelado.getPeriodicidad())
                    .addValue("empleado_id", cancelado.getEmpleadoId())
                    .addValue("cancelacion", cancelado.getCancelacion())
                    .addValue("cancelo", cancelado.getCancelo())
                    .addValue("ingreso_id", cancelado.getIngresoId())
                    .addValue("motivo", motivo));
        }

        // Only this employee's vacation payments from this calculation, limited to the vacation
        // version that matches the employee's current version.
        List<PagoVacacionesDto> pagoVacaciones = empresaContext.vacacionesDao().findPagosVacaciones(
                FilterFactory.toList(
                        FilterFactory.eq("v.empleado_id", cfdi.getEmpleadoId()),
                        FilterFactory.eq("e.calculopago_id", calculo.getId()),
                        FilterFactory.eqOp("v.version", "empl.version")),
                Order.toList(Order.asc("e.fechainicio")),
                -1,
                -1);

        if (pagoVacaciones.size() > 0) {
            for (PagoVacacionesDto vacaciones : pagoVacaciones) {
                VacacionesDto vacacionesObj = empresaContext.vacacionesDao().findVacacion(
                        FilterFactory.toList(FilterFactory.eq("e.id", vacaciones.getVacacionesId())));

                // Same reset as in eliminarCalculo: the payment is cleared, then diaspagados is
                // recomputed from the payments that still have an amount.
                executeUpdate(Query.update(getContexto().getEmpresaId(), "pagovacaciones")
                        .addValue("importepago", NumericUtils.ZERO)
                        .addValue("calculopago_id", null)
                        .add(Restrictions.eq("id", vacaciones.getId())));

                BigDecimal diasPagados = queryBigDecimal(Query.select(getContexto().getEmpresaId(), "pagovacaciones as e")
                        .setProjection(Projections.sum("e.diaspago", "valor"))
                        .add(Restrictions.eq("e.vacaciones_id", vacacionesObj.getId()))
                        .add(Restrictions.gt("e.importepago", NumericUtils.ZERO)));

                executeUpdate(Query.update(getContexto().getEmpresaId(), "vacaciones")
                        .addValue("diaspagados", diasPagados)
                        .add(Restrictions.eq("id", vacacionesObj.getId())));
            }
        }

        List<PagoPrimaVacacionalDto> pagoPrimaVacacional = empresaContext.primaVacacionalDao().findPagosPrimaVacacional(
                FilterFactory.toList(
                        FilterFactory.eq("pv.empleado_id", cfdi.getEmpleadoId()),
                        FilterFactory.eq("e.calculopago_id", calculo.getId()),
                        FilterFactory.eqOp("pv.version", "empl.version")),
                null, -1, -1);

        if (pagoPrimaVacacional.size() > 0) {
            // Premium payments of this employee and calculation are reset the same way, and
            // primavacacional.diaspagados is recomputed.
            for (PagoPrimaVacacionalDto primaVacacional : pagoPrimaVacacional) {
                PrimaVacacionalDto primaVacionalObj = empresaContext.primaVacacionalDao().findPrimaVacacional(
                        FilterFactory.toList(FilterFactory.eq("e.id", primaVacacional.getPrimaVacacionalId())));

                executeUpdate(Query.update(getContexto().getEmpresaId(), "pagoprimavacacional")
                        .addValue("importepago", NumericUtils.ZERO)
                        .addValue("calculopago_id", null)
                        .add(Restrictions.eq("id", primaVacacional.getId())));

                BigDecimal diasPagados = queryBigDecimal(Query.select(getContexto().getEmpresaId(), "pagoprimavacacional as e")
                        .setProjection(Projections.sum("e.diaspago", "valor"))
                        .add(Restrictions.eq("e.primavacacional_id", primaVacionalObj.getId()))
                        .add(Restrictions.gt("e.importepago", NumericUtils.ZERO)));

                executeUpdate(Query.update(getContexto().getEmpresaId(), "primavacacional")
                        .addValue("diaspagados", diasPagados)
                        .add(Restrictions.eq("id", primaVacionalObj.getId())));
            }
        }

        // Eliminamos todos los metadatos relacionados al cálculo y empleado simultaneamente
        //
        executeUpdate(Query.delete(getContexto().getEmpresaId(), "metadatocalculonomina")
                .add(Restrictions.eq("calculo_id", calculo.getId()))
                .add(Restrictions.eq("empleado_id", cfdi.getEmpleadoId())));

        // Elimina las incapacidades y horas extras.
        //
        executeUpdate(Query.delete(getContexto().getEmpresaId(), "cfdiincapacidadnomina")
                .add(Restrictions.eq("calculo_id", cfdi.getCalculoId()))
                .add(Restrictions.eq("empleado_id", cfdi.getEmpleadoId())));

        executeUpdate(Query.delete(getContexto().getEmpresaId(), "cfdihoraextranomina")
                .add(Restrictions.eq("calculo_id", cfdi.getCalculoId()))
                .add(Restrictions.eq("empleado_id", cfdi.getEmpleadoId())));

        // Eliminamos el CFDI y el registro de conceptos.
        //
        executeUpdate(Query.delete(getContexto().getEmpresaId(), "cfdinomina")
                .add(Restrictions.eq("id", cfdiId)));

        executeUpdate(Query.delete(getContexto().getEmpresaId(), "registronomina")
                .add(Restrictions.eq("calculo_id", cfdi.getCalculoId()))
                .add(Restrictions.eq("empleado_id", cfdi.getEmpleadoId())));

        // La compensación del empleado se desvincula si el CFDI ya generó ingreso, si no se elimina.
        //
        List<CompensacionNominaDto> compensaciones = buscarCompensaciones(cfdi.getCalculoId(), Arrays.asList(cfdi.getEmpleadoId()));

        // Only the first compensation returned for this calculation and employee is handled.
        if (compensaciones.size() > 0) {
            CompensacionNominaDto compensacion = compensaciones.get(0);

            // A receipt that already produced an ingreso keeps the compensation with calculo_id
            // null; otherwise the compensation is deleted.
            if (cfdi.getIngresoId() > 0) {
                executeUpdate(Query.update(getContexto().getEmpresaId(), "compensacionnomina")
                        .addValue("calculo_id", null)
                        .add(Restrictions.eq("id", compensacion.getId())));
            } else {
                executeUpdate(Query.delete(getContexto().getEmpresaId(), "compensacionnomina")
                        .add(Restrictions.eq("id", compensacion.getId())));
            }

            empresaContext.calculoAnualNominaDao().refreshAnual(
                    compensacion.getAnio(), compensacion.getEmpleadoId());
        }

        // Descuenta del total del cálculo el importe del CFDI.
        //
        executeUpdate(Query.update(getContexto().getEmpresaId(), "calculonomina")
                .addValue("total", NumericUtils.bgDel(calculo.getTotal(), cfdi.getImporte(), new BigDecimal[0]))
                .add(Restrictions.eq("id", calculo.getId())));

        // A receipt with an ingreso but no stamped XML cancels it with the single-argument call,
        // and nothing catches an exception from it.
        if (cfdi.getIngresoXmlId() == 0 && cfdi.getIngresoId() > 0) {
            empresaContext.ingresoDao().cancelarIngreso(cfdi.getIngresoId());
        }

        return cancelado;
    }

    /**
     * Counts calculation headers matching the filters, with aliases relative to 'e'.
     */
    @Override
    public int contarCalculos(List<Filter> filtros) {
        Query consulta = Query.select(getContexto().getEmpresaId(), "calculonomina as e").setProjection(Projections.count("e.id"));

        applyFilters(consulta, filtros);

        return queryInt(consulta);
    }

    /**
     * Besides the stored columns, empleados counts the receipts, and timbrado is the percentage of
     * receipts whose ingreso has an XML. For example, 3 stamped out of 4 gives 75.0, and coalesce
     * turns a calculation without receipts into 0.
     */
    @Override
    public List<CalculoNominaDto> buscarCalculos(List<Filter> filtros, List<Order> orders, int pageSize, int pageNumber) {
        Query consulta = Query.select(getContexto().getEmpresaId(), "calculonomina as e").setProjection(
                Projections.createList()
                        .add(Projections.property("e.id"))
                        .add(Projections.property("e.creacion"))
                        .add(Projections.property("e.creador"))
                        .add(Projections.property("e.anio"))
                        .add(Projections.property("e.periodo"))
                        .add(Projections.property("e.periodicidad"))
                        .add(Projections.property("e.inicio"))
                        .add(Projections.property("e.termino"))
                        .add(Projections.property("e.pago"))
                        .add(Projections.property("e.total"))
                        .add(Projections.property("e.ajustesubsidio"))
                        .add(Projections.property("e.ajusteisr"))
                        .add(Projections.free("(select count(a.*) from [].cfdinomina as a where a.calculo_id = e.id)", "empleados"))
                        .add(Projections.free("coalesce((select (sum(case when ing.xml_id is not null then 1 else 0 end)::decimal / count(a.id)::decimal) * 100.0 from [].cfdinomina as a left join [].ingreso ing on ing.id = a.ingreso_id where a.calculo_id = e.id), 0)", "timbrado"))
        )
                .setPageSize(pageSize)
                .setPageNumber(pageNumber);

        applyFilters(consulta, filtros);
        applyOrders(consulta, orders);

        return queryList(consulta, new CalculoNominaRowMapper());
    }

    /**
     * Returns the single matching header, or null when singleOrNull finds none.
     */
    public CalculoNominaDto findCalculo(List<Filter> filters) {
        return singleOrNull(buscarCalculos(filters, null, 0, 0));
    }

    /**
     * Concept rows joined to the employee and person, so filters and orders can use empl and p
     * columns.
     */
    @Override
    public List<RegistroNominaDto> buscarRegistros(List<Filter> filetrs, List<Order> order, int pageSize, int pageNumber) {
        Query consulta = Query.select(getContexto().getEmpresaId(), "registronomina as e")
                .setProjection(
                Projections.createList()
                        .add(Projections.property("e.id"))
                        .add(Projections.property("e.calculo_id", "calculoId"))
                        .add(Projections.property("empl.id", "empleadoId"))
                        .add(Projections.property("empl.numero", "empleadoNumero"))
                        .add(Projections.property("empl.departamento", "empleadoDepartamento"))
                        .add(Projections.property("p.id", "personaId"))
                        .add(Projections.property("p.nombre", "personaNombre"))
                        .add(Projections.property("e.concepto"))
                        .add(Projections.property("e.conceptodescripcion"))
                        .add(Projections.property("e.conceptotipo"))
                        .add(Projections.property("e.conceptovirtual"))
                        .add(Projections.property("e.conceptosatclave"))
                        .add(Projections.property("e.importeexento"))
                        .add(Projections.property("e.importegravado")))
                .leftJoin("empleadonomina as empl", "empl.id", "e.empleado_id")
                .leftJoin("persona as p", "p.id", "empl.persona_id")
                .setPageSize(pageSize)
                .setPageNumber(pageNumber);

        applyFilters(consulta, filetrs);
        applyOrders(consulta, order);

        return queryList(consulta, new RegistroNominaMapper());
    }

    /**
     * Null or empty key lists add no restriction, so the call then returns every concept row of
     * the calculation.
     */
    @Override
    public List<RegistroNominaDto> buscarRegistrosPorConcepto(int calculoId, List<String> clavesEmpleado, List<String> clavesConcepto) {
        Assert.isTrue(calculoId > 0, "El id de cálculo es cero");

        List<Filter> filters = FilterFactory.toList(FilterFactory.eq("e.calculo_id", calculoId));

        if (clavesEmpleado != null && clavesEmpleado.size() > 0) {
            filters.add(FilterFactory.in("empl.numero", clavesEmpleado));
        }

        if (clavesConcepto != null && clavesConcepto.size() > 0) {
            filters.add(FilterFactory.in("e.concepto", clavesConcepto));
        }

        return buscarRegistros(filters, null, -1, -1);
    }

    @Override
    public List<MetadatoCalculoNominaDto> buscarMetadatos(List<Filter> filtros, List<Order> orders, int pageSize, int pageNumber) {
        Query consulta = Query.select(getContexto().getEmpresaId(), "metadatocalculonomina as e")
                .setProjection(
                Projections.createList()
                        .add(Projections.property("e.calculo_id", "calculoId"))
                        .add(Projections.property("empl.id", "empleadoId"))
                        .add(Projections.property("empl.numero", "empleadoNumero"))
                        .add(Projections.property("e.metadato"))
                        .add(Projections.property("e.valor")))
                .leftJoin("empleadonomina as empl", "empl.id", "e.empleado_id")
                .setPageSize(pageSize)
                .setPageNumber(pageNumber);

        applyFilters(consulta, filtros);
        applyOrders(consulta, orders);

        return queryList(consulta, new MetadatoRowMapper());
    }

    /**
     * Metadata of the given calculations, limited to calculo 'CalculoNomina' and ordered by
     * calculation id. An empty employee list means all employees.
     */
    @Override
    public List<MetadatoCalculoNominaDto> buscarMetadatosPorCalculo(List<Integer> calculoIds, List<Integer> numeroEmpleados) {
        Assert.notEmpty(calculoIds, "Se requiere al menos un id de cálculo de nómina");

        List<Filter> filters = FilterFactory.toList(
                FilterFactory.eq("e.calculo", "CalculoNomina"),
                FilterFactory.in("e.calculo_id", calculoIds));

        if (numeroEmpleados != null && numeroEmpleados.size() > 0) {
            filters.add(FilterFactory.in("empl.numero", numeroEmpleados));
        }

        return buscarMetadatos(filters, Order.toList(Order.asc("e.calculo_id")), -1, -1);
    }

    /**
     * Compensations of one calculation, optionally limited to the given employee ids; a null or
     * empty list returns them all.
     */
    @Override
    public List<CompensacionNominaDto> buscarCompensaciones(int calculoId, List<Integer> empleadoIds) {
        Assert.isTrue(calculoId > 0, "El id de cálculo es cero");

        Query consulta = Query.select(getContexto().getEmpresaId(), "compensacionnomina as e")
                .setProjection(
                Projections.createList()
                        .add(Projections.property("e.id"))
                        .add(Projections.property("e.empleado_id", "empleadoId"))
                        .add(Projections.property("e.calculo_id", "calculoId"))
                        .add(Projections.property("e.nomina_id", "nominaId"))
                        .add(Projections.property("e.anio"))
                        .add(Projections.property("e.saldofavor"))
                        .add(Projections.property("e.monto"))
                        .add(Projections.property("e.remanente")))
                .add(Restrictions.eq("e.calculo_id", calculoId));

        if (empleadoIds != null && empleadoIds.size() > 0) {
            consulta.add(Restrictions.in("e.empleado_id", empleadoIds));
        }

        return queryList(consulta, new CompensacionRowMapper());
    }

    /**
     * Receipts joined to their calculation, employee, person and ingreso. The ingreso columns come
     * from a left join, so they are null for receipts that have no ingreso yet.
     */
    @Override
    public List<CfdiNominaDto> buscarCfdis(List<Filter> filters, List<Order> order, int pageSize, int pageNumber) {
        Query consulta = Query.select(getContexto().getEmpresaId(), "cfdinomina as e")
                .setProjection(
                Projections.createList()
                        .add(Projections.property("e.id"))
                        .add(Projections.property("cal.id", "calculoId"))
                        .add(Projections.property("cal.anio", "calculoAnio"))
                        .add(Projections.property("cal.periodo", "calculoPeriodo"))
                        .add(Projections.property("cal.periodicidad", "calculoPeriodicidad"))
                        .add(Projections.property("empl.id", "empleadoId"))
                        .add(Projections.property("empl.numero", "empleadoNumero"))
                        .add(Projections.property("empl.departamento", "empleadoDepartamento"))
                        .add(Projections.property("empl.registropatronal", "empleadoRegistroPatronal"))
                        .add(Projections.property("p.id", "personaId"))
                        .add(Projections.property("p.rfc", "personaRfc"))
                        .add(Projections.property("p.nombre", "personaNombre"))
                        .add(Projections.property("e.diaspagados"))
                        .add(Projections.property("e.antiguedad"))
                        .add(Projections.property("e.serie"))
                        .add(Projections.property("e.fechapago"))
                        .add(Projections.property("e.formapago"))
                        .add(Projections.property("e.condicionespago"))
                        .add(Projections.property("e.metodopago"))
                        .add(Projections.property("e.importe"))
                        .add(Projections.property("i.id", "ingresoId"))
                        .add(Projections.property("i.modalidad", "ingresoModalidad"))
                        .add(Projections.property("i.serie", "ingresoSerie"))
                        .add(Projections.property("i.folio", "ingresoFolio"))
                        .add(Projections.property("i.uuid", "ingresoUuid"))
                        .add(Projections.property("i.xml_id", "ingresoXmlId"))
                        .add(Projections.property("i.enviado", "ingresoEnviado")))
                .leftJoin("calculonomina as cal", "cal.id", "e.calculo_id")
                .leftJoin("empleadonomina as empl", "empl.id", "e.empleado_id")
                .leftJoin("persona as p", "p.id", "empl.persona_id")
                .leftJoin("ingreso as i", "i.id", "e.ingreso_id")
                .setPageSize(pageSize)
                .setPageNumber(pageNumber);

        applyFilters(consulta, filters);
        applyOrders(consulta, order);

        return queryList(consulta, new CfdiNominaRowMapper());
    }

    /**
     * All receipts of one calculation, ordered by employee number, with no paging.
     */
    @Override
    public List<CfdiNominaDto> buscarCfdisPorCalculo(int calculoId) {
        Assert.isTrue(calculoId > 0, "El id de cálculo es cero");

        return buscarCfdis(FilterBuilder.filterEq("e.calculo_id", calculoId), Order.toList(Order.asc("empl.numero")), -1, -1);
    }

    /**
     * Returns the receipt with this id, or null.
     */
    @Override
    public CfdiNominaDto buscarCfdi(int id) {
        return singleOrNull(buscarCfdis(FilterBuilder.filterById(id), null, -1, -1));
    }

    /**
     * Counts rows of cfdicanceladonomina; the joins let filters use employee, person and ingreso
     * columns.
     */
    @Override
    public int contarCalculosConIngresos(List<Filter> filters) {
        Query consulta = Query.select(getContexto().getEmpresaId(), "cfdicanceladonomina as e")
                .setProjection(Projections.count("e.id"))
                .leftJoin("empleadonomina as empl", "empl.id", "e.empleado_id")
                .leftJoin("persona as p", "p.id", "empl.persona_id")
                .leftJoin("ingreso as i", "i.id", "e.ingreso_id");

        applyFilters(consulta, filters);

        return queryInt(consulta);
    }

    /**
     * Cancelled receipts with the ingreso's current total, serie, folio, uuid, XML and status
     * taken from the ingreso join.
     */
    @Override
    public List<CfdiCanceladoNominaDto> buscarCfdisCancelados(List<Filter> filters, List<Order> orders, int first, int max) {
        Query consulta = Query.select(getContexto().getEmpresaId(), "cfdicanceladonomina as e")
                .setProjection(
                Projections.createList()
                        .add(Projections.property("e.id"))
                        .add(Projections.property("e.anio"))
                        .add(Projections.property("e.periodo"))
                        .add(Projections.property("e.periodicidad"))
                        .add(Projections.property("empl.id", "empleadoId"))
                        .add(Projections.property("empl.numero", "empleadoNumero"))
                        .add(Projections.property("p.id", "personaId"))
                        .add(Projections.property("p.rfc", "personaRfc"))
                        .add(Projections.property("p.nombre", "personaNombre"))
                        .add(Projections.property("e.cancelacion"))
                        .add(Projections.property("e.cancelo"))
                        .add(Projections.property("i.id", "ingresoId"))
                        .add(Projections.property("i.total", "ingresoTotal"))
                        .add(Projections.property("i.serie", "ingresoSerie"))
                        .add(Projections.property("i.folio", "ingresoFolio"))
                        .add(Projections.property("i.uuid", "ingresoUuid"))
                        .add(Projections.property("i.xml_id", "ingresoXmlId"))
                        .add(Projections.property("i.enviado", "ingresoEnviado"))
                        .add(Projections.property("i.status", "ingresoStatus"))
                        .add(Projections.property("e.motivo")))
                .leftJoin("empleadonomina as empl", "empl.id", "e.empleado_id")
                .leftJoin("persona as p", "p.id", "empl.persona_id")
                .leftJoin("ingreso as i", "i.id", "e.ingreso_id");

        applyFilters(consulta, filters);
        applyOrders(consulta, orders);

        return queryList(consulta, new CfdiCanceladoNominaMapper());
    }

    /**
     * Returns the single cancelled receipt matching the filters, or null.
     */
    @Override
    public CfdiCanceladoNominaDto buscarCfdiCancelado(List<Filter> filters) {
        return singleOrNull(buscarCfdisCancelados(filters, null, -1, -1));
    }

    /* Devuelve el cálculo que cumple los filtros. */
    @Override
    public Object buscarCalculoObjeto(List filters) {
        // Delegates to findCalculo and passes the raw filter list through unchecked.
        return findCalculo(filters);
    }
}
