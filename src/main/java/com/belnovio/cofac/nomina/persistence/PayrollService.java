/*
 * Runs, stores and undoes payroll calculations for one company schema. calculatePayroll checks the
 * request against any earlier calculation for the same periodicity, year and period. It then loads
 * the period, the formula text and global tables, plus per-employee attendance, salary, incidence,
 * vacation, loan and adjustment data, and publishes them to a Groovy script through a Binding. The
 * script runs once per employee and appends Accion entries to a shared list; when saving, those
 * entries are replayed against a ContextoNomina, which calls back into the insert methods here.
 * deletePayroll and cancelPayrollCfdi undo a whole run or a single receipt: they release vacation
 * payments, compensations and loan movements, then delete child rows before their parents. The
 * remaining methods are single-table inserts and query builders over the payroll tables.
 */
package com.belnovio.cofac.nomina.persistence;

import com.belnovio.aux.catalog.CancelReasonCatalog;
import com.belnovio.aux.catalog.DescriptionCatalog;
import com.belnovio.aux.catalog.PaymentCatalog;
import com.belnovio.aux.catalog.PaymentFormCatalog;
import com.belnovio.aux.catalog.PayrollConceptCatalog;
import com.belnovio.aux.catalog.PerceptionTypeCatalog;
import com.belnovio.aux.catalog.PerceptionTypeCatalog2;
import com.belnovio.aux.error.SatGeneralError;
import com.belnovio.cofac.dao2.ConfiguracionDao;
import com.belnovio.cofac.config.IncomeDao;
import com.belnovio.cofac.payroll.PayrollCalcService;
import com.belnovio.cofac.payroll.VacationService;
import com.belnovio.cofac.config.PropertyStore;
import com.belnovio.cofac.dao.BaseQueryDao;
import com.belnovio.cofac.Aux.payroll.formulas.EntryConsumer;
import com.belnovio.cofac.Aux.payroll.formulas.PayrollFormulas;
import com.belnovio.cofac.Aux.payroll.formulas.PayrollFunctions;
import com.belnovio.cofac.nomina.calculo.Accion;
import com.belnovio.cofac.nomina.calculo.ActualizarSalarioEmpleado;
import com.belnovio.cofac.nomina.calculo.ContextoNomina;
import com.belnovio.cofac.nomina.calculo.MetadatoCalculo;
import com.belnovio.cofac.nomina.calculo.ReciboNomina;
import com.belnovio.cofac.nomina.calculo.RegistroConcepto;
import com.belnovio.cofac.mapper.nomina.CalculoNominaRowMapper;
import com.belnovio.cofac.mapper.nomina.CfdiCanceladoNominaRowMapper;
import com.belnovio.cofac.mapper.nomina.CfdiNominaRowMapper;
import com.belnovio.cofac.mapper.nomina.CompensacionNominaRowMapper;
import com.belnovio.cofac.mapper.nomina.MetadatoCalculoNominaMapper;
import com.belnovio.cofac.mapper.nomina.RegistroNominaRowMapper;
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
import com.belnovio.cofac.dto.empresa.nominas.MovimientoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.PagoPrimaVacacionalDto;
import com.belnovio.cofac.dto.empresa.nominas.PagoVacacionesDto;
import com.belnovio.cofac.dto.empresa.nominas.PrestamoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.RegistroNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.RolAsistenciaDto;
import com.belnovio.cofac.dto.empresa.nominas.TiempoExtraDto;
import com.belnovio.cofac.dto.empresa.nominas.VacacionesDto;
import com.belnovio.cofac.dto.empresa.nominas.support.AjusteMensualDto;
import com.belnovio.cofac.dto.empresa.nominas.support.ResultadoCalculoNominaDto;
import com.belnovio.cofac.dto.global.UmaDto;
import com.belnovio.cofac.dto.global.fiscal.DiaFestivoDto;
import com.belnovio.cofac.dto.global.fiscal.SalarioMinimoDto;
import com.belnovio.cofac.dto.global.fiscal.SubsidioEmpleo2024Dto;
import com.belnovio.cofac.spring.main.EmpresaDataContext;
import com.belnovio.cofac.spring.main.GlobalDataContext;
import com.belnovio.cofac.util.function.ClosureWrapper;
import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.cofac.util2.FilterBuilders;
import com.belnovio.cofac.util2.NominaCatalogs;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Filters;
import com.belnovio.common.querier.Order;
import com.belnovio.common.querier.Orders;
import com.belnovio.common.util.CollectionUtils;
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
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.Month;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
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
 * The query helpers (queryInt, queryIntegers, queryList, executeUpdate2, applyFilters,
 * applyOrders, singleOrNull) come from BaseQueryDao. Every query here is scoped with
 * getConnectionProvider().getEmpresaId(), so all reads and writes land in the current company's
 * schema.
 */
public class PayrollService extends BaseQueryDao implements PayrollCalcService {

  /**
   * Shared tables used by every company: global periods, configuration, UMA, ISR and subsidy
   * tables, minimum wages, holidays and concepts. The company context is checked first for
   * periods, formulas and concepts, and this one is the fallback.
   */
  @Autowired
  private GlobalDataContext globalData;

  /**
   * Company-scoped DAOs: employees, periods, configuration, attendance, incidences, vacations,
   * loans, annual calculations, incomes and movements.
   */
  @Autowired
  private EmpresaDataContext empresaData;

  /**
   * Calculates one period for all active employees of a periodicity that have not yet been
   * calculated, or only for the numbers in numerosEmpleado. When guardar is false the run is a
   * simulation. Nothing is inserted, no sequence id is drawn, and a missing fechaPago defaults to
   * the period end. Attendance duplicates are still deleted in a simulation. The result holds the
   * calculation header, receipts, concept records and metadata built from the entries the script
   * produced.
   */
  @Override
  @SuppressWarnings({"unchecked", "rawtypes"})
  public ResultadoCalculoNominaDto calculatePayroll(int anio, int numeroPeriodo, String periodicidad,
      LocalDate fechaPago, boolean ajusteSubsidio, boolean ajusteIsr, List<Integer> numerosEmpleado, boolean guardar) {
    // Years before 2014 and period numbers below 1 are rejected. An empty employee list is
    // rejected too, so that null stays the only way to ask for every pending employee.
    Assert.isTrue(anio >= 2014, "El año debe ser igual o mayor al 2014");
    Assert.isTrue(numeroPeriodo >= 1, "El periodo debe ser igual o mayor que 1");
    Assert.isTrue(numerosEmpleado == null || numerosEmpleado.size() > 0,
        "Debe especificar una lista de empleado cuando es no nula");
    // Only a saving run requires the payment date. A simulation gets one from the period end
    // further down.
    if (guardar) {
      Assert.notNull(fechaPago, "La fecha de pago es inválida");
    }

    // An existing calculation for this periodicity, year and period means the call adds employees
    // to it instead of creating a second header row.
    CalculoNominaDto calculo = findOne(CollectionUtils.toList(FilterFactory.eq("e.periodicidad", periodicidad),
        FilterFactory.eq("e.anio", anio), FilterFactory.eq("e.periodo", numeroPeriodo)));
    List<Integer> existingEmployeeIds = null;
    if (calculo != null) {
      // Each requested number is checked by counting receipts in that calculation joined to the
      // employee with that number. Any count other than zero aborts, so one employee never gets
      // two receipts in the same calculation.
      if (numerosEmpleado != null) {
        for (Integer num : numerosEmpleado) {
          Assert.isTrue(queryInt(
              Query.select(getConnectionProvider().getEmpresaId(), "cfdinomina as e")
                  .setProjection(Projections.count("e.*"))
                  .leftJoin("empleadonomina as empl", "empl.id",
                      "e.empleado_id")
                  .add(Restrictions.eq("e.calculo_id", calculo.getId()))
                  .add(Restrictions.eq("empl.numero", num))) == 0,
              "El empleado '" + num + "' ya fue calculado");
        }
      }

      // Without an explicit list, the ids that already have receipts are collected so that each
      // later query can exclude them with notIn.
      if (numerosEmpleado == null) {
        existingEmployeeIds = queryIntegers(
            Query.select(getConnectionProvider().getEmpresaId(), "cfdinomina as e").setProjection(
                Projections.property("e.empleado_id"))
                .add(Restrictions.eq("e.calculo_id", calculo.getId())));

        // An empty result becomes null. The exclusion filters are only added when the list is
        // non-null, which avoids an empty notIn.
        if (existingEmployeeIds.size() == 0) {
          existingEmployeeIds = null;
        }
      }

      // A continuation accumulates its total into the stored row, so it must use the same subsidy
      // and ISR adjustment flags and the same payment date as the first run.
      Assert.isTrue(calculo.isAjusteSubsidio() == ajusteSubsidio,
          "El cálculo ya fue realizado y el ajuste mensual de Subsidio es diferente al proporcionado");
      Assert.isTrue(calculo.isAjusteIsr() == ajusteIsr,
          "El cálculo ya fue realizado y el ajuste mensual de ISR es diferente al proporcionado");
      Assert.isTrue(LocalDateUtils.eq(calculo.getPago(), fechaPago),
          "El cálculo ya fue realizado y la fecha de pago es diferente, indique la misma fecha de pago");
    }

    // Counts the active employees of this periodicity whose numbers are in the list. Example:
    // three requested numbers with only two matching gives 3 <= 2, which fails. A repeated number
    // such as [5, 5] against one match fails the same way.
    if (numerosEmpleado != null) {
      int countEmpl = empresaData.empleadoNominaDao().count(CollectionUtils.toList(
          FilterFactory.eq("e.periodicidad",
              periodicidad),
          FilterFactory.eq("e.status", "Alta"),
          FilterFactory.in("e.numero", numerosEmpleado)));
      Assert.isTrue(numerosEmpleado.size() <= countEmpl,
          "No todos los empleados corresponden a la periodicidad indicada");
    }

    // The same three filters are used for the company period lookup and, if that finds nothing,
    // for the global period lookup.
    List periodoFilters = CollectionUtils.toList(FilterFactory.eq("e.periodicidad", periodicidad),
        FilterFactory.eq("e.anio", anio), FilterFactory.eq("e.periodo", numeroPeriodo));

    PeriodoNominaDto periodoNomina = empresaData
        .periodoNominaDao()
        .findOne(periodoFilters);

    List<PeriodoNominaDto> periodosBimestre = null;
    // When the company defines the period, the periods of its bimester are taken from the company
    // table as well, ordered by period number. The two sources are never mixed.
    if (periodoNomina != null) {
      periodosBimestre = empresaData
          .periodoNominaDao()
          .findPage(CollectionUtils.toList(FilterFactory.eq("e.periodicidad", periodicidad),
              FilterFactory.eq("e.anio", anio), FilterFactory.eq("e.bimestre",
                  periodoNomina.getBimestre())), CollectionUtils.toList(Order.asc("e.periodo")), -1, -1);
    } else {
      // Global fallback. Here the period must exist, otherwise the calculation stops with the
      // message below.
      periodoNomina = globalData
          .globalPeriodoNominaDao()
          .findOne(periodoFilters);

      Assert.notNull(periodoNomina, "No se ha definido el periodo en configuraciones globales o de la empresa");
      periodosBimestre = globalData
          .globalPeriodoNominaDao()
          .findPage(CollectionUtils.toList(FilterFactory.eq("e.periodicidad", periodicidad),
              FilterFactory.eq("e.anio", anio), FilterFactory.eq("e.bimestre",
                  periodoNomina.getBimestre())), CollectionUtils.toList(Order.asc("e.periodo")), -1, -1);
    }

    /*
     * Para el caso de la simulación la fecha de pago por defecto es la del final
     * del periodo
     */
    if (guardar == false && fechaPago == null) {
      // A simulation without a payment date uses the period end, which also drives the UMA, ISR
      // and subsidy table lookups below.
      fechaPago = periodoNomina.getTermino();
    }

    // The period start; salary events dated on or after it are treated as changes inside the
    // period.
    LocalDate inicio = periodoNomina.getInicio();

    PropertyStore configEmpresa = empresaData
        .configuracionDao();

    ConfiguracionDao configGlobal = globalData
        .globalConfiguracionDao();

    // The payroll formula comes from the company key first. An empty or blank value counts as
    // absent because of trimToNull.
    String nominaText = StringUtils.trimToNull(configEmpresa.getString("nomina:"));

    if (nominaText == null) {
      // On fallback to the global formula, a global boolean flag must be false, otherwise the run
      // is refused with the message asking to update the formula.
      nominaText = StringUtils.trimToNull(configGlobal.getString("nomina:"));
      Assert.notNull(nominaText, "No se ha definido la fórmula de cálculo para empleados");
      Assert.isTrue(!configGlobal.getBoolean("__035__"),
          "Tiene pendiente de actualizar la fórmula de nómina, actualícela en Global -> Periodos y Fórmulas de Nómina");
    }

    // The formula for assimilated regimes follows the same company-then-global rule and has its
    // own global flag check.
    String asimilablesText = StringUtils.trimToNull(configEmpresa.getString("asimilables:"));
    if (asimilablesText == null) {
      asimilablesText = StringUtils.trimToNull(configGlobal.getString("asimilables:"));
      Assert.notNull(asimilablesText, "No se ha definido la fórmula de cálculo para asimilables");
      Assert.isTrue(!configGlobal.getBoolean("__715__"),
          "Tiene pendiente de actualizar la fórmula de asimilables, actualícela en Global -> Periodos y Fórmulas de Nómina");
    }

    // BigDecimal copies of year and period, bound later as $Anio and $Periodo for the script's
    // arithmetic.
    BigDecimal anioBG = NumericUtils.newBg(anio);
    BigDecimal periodoBG = NumericUtils.newBg(numeroPeriodo);

    // Procesando la prima de riesgo de cada registro patronal
    final Map<String, BigDecimal> primaRiesgoPorRegistro = new HashMap<String, BigDecimal>();
    primaRiesgoPorRegistro.put("", NumericUtils.ZERO);
    // The company JSON object maps each employer registration to an object keyed by year strings
    // that holds that year's risk premium.
    JSONObject registrosPatronales = configEmpresa.getJsonObject("__070__");
    String anioActualStr = Integer.toString(anio);
    String anioAnteriorStr = Integer.toString(anio - 1);
    // Example for anio 2024: a period in bimester 1 reads key "2023", any other bimester reads
    // "2024". A missing key for the needed year aborts the whole calculation.
    for (String r : registrosPatronales.keySet()) {
      JSONObject prRegistro = registrosPatronales.getJSONObject(r);
      // Si es el primer bimestre se usa la del año anterior
      if (periodoNomina.getBimestre() == 1) {
        Assert.isTrue(prRegistro.has(anioAnteriorStr),
            "El registro patronal '" + r + "' no tiene asigna la prima de riesgo para el año "
                + anioAnteriorStr);

        primaRiesgoPorRegistro.put(r, prRegistro.getBigDecimal(anioAnteriorStr));
      } else {
        Assert.isTrue(prRegistro.has(anioActualStr),
            "El registro patronal '" + r + "' no tiene asignada la prima de riesgo para el año "
                + anioActualStr);

        primaRiesgoPorRegistro.put(r, prRegistro.getBigDecimal(anioActualStr));
      }
    }

    // The company series wins when it is non-empty; otherwise the global default series applies.
    // It is used for receipts whose employee series is "<Usar Predeterminado>".
    String serieEmpresa = configEmpresa.getString("__290__");
    String serieGlobal = configGlobal.getString("__040__");
    final String seriePredeterminada = (serieEmpresa.length() > 0) ? serieEmpresa : serieGlobal;

    // Comma-separated SAT keys from global configuration. Perceptions with these keys add to the
    // ISN base, and deductions with the keys at 270 subtract from it, in the loop after each
    // script evaluation.
    final List<String> percepcionesIsn = CollectionUtils
        .stringCommaToStringList(configGlobal.getString("__046__"));

    final List<String> deduccionesIsn = CollectionUtils
        .stringCommaToStringList(configGlobal.getString("__045__"));

    // Three company switches, passed to the script unchanged as $DesgloceDia7Quincenales and the
    // two $PrevSocial variables.
    boolean desgloceDia7 = configEmpresa.getBoolean("__295__");
    boolean noDescontarFaltas = configEmpresa.getBoolean("__296__");
    boolean incluirDescansos = configEmpresa.getBoolean("__289__");

    // The bimester periods are split by month. Periods sharing the month of the first period form
    // the first month, and all others form the second. Both groups must be non-empty, because the
    // get(0) calls below throw otherwise.
    int mesInicio = periodosBimestre.get(0).getMes();
    List<PeriodoNominaDto> periodosMesInicial = new ArrayList<>();
    List<PeriodoNominaDto> periodosSiguientes = new ArrayList<>();
    for (PeriodoNominaDto item : periodosBimestre) {
      if (mesInicio == item.getMes()) {
        periodosMesInicial.add(item);
      } else {
        periodosSiguientes.add(item);
      }
    }

    // Asignando el primer mes del bimestre
    final LocalDate inicioMesInicialBimestre = LocalDate.of(anio, mesInicio + 1, 1);
    final LocalDate finMesInicialBimestre = inicioMesInicialBimestre.plusMonths(1).minusDays(1);
    final LocalDate inicioMesSiguienteBimestre = inicioMesInicialBimestre.plusMonths(1);
    final LocalDate finMesSiguienteBimestre = inicioMesSiguienteBimestre.plusMonths(1).minusDays(1);

    LocalDate inicioMesCalendario = null;
    LocalDate terminoMesCalendario = null;
    // The calendar month exposed to the script is whichever month of the bimester the current
    // period belongs to.
    if (periodoNomina.getMes() == mesInicio) {
      inicioMesCalendario = inicioMesInicialBimestre;
      terminoMesCalendario = finMesInicialBimestre;
    } else {
      inicioMesCalendario = inicioMesSiguienteBimestre;
      terminoMesCalendario = finMesSiguienteBimestre;
    }

    int mesActual = periodoNomina.getMes();
    // First and last period numbers of each month. The bimester runs from the first period of the
    // first month to the last period of the second month.
    int primerPeriodoMes = periodosMesInicial.get(0).getPeriodo();
    int ultimoPeriodoMes = periodosMesInicial.get((periodosMesInicial.size() - 1)).getPeriodo();
    int primerPeriodoSiguiente = periodosSiguientes.get(0).getPeriodo();
    int ultimoPeriodoSiguiente = periodosSiguientes.get((periodosSiguientes.size() - 1)).getPeriodo();

    final BigDecimal periodoInicialMes = NumericUtils.newBg((mesActual == mesInicio ? primerPeriodoMes
        : primerPeriodoSiguiente));

    final BigDecimal periodoFinalMes = NumericUtils.newBg((mesActual == mesInicio ? ultimoPeriodoMes
        : ultimoPeriodoSiguiente));

    final BigDecimal periodoInicialBimestre = NumericUtils.newBg(primerPeriodoMes);
    final BigDecimal periodoFinalBimestre = NumericUtils.newBg(ultimoPeriodoSiguiente);

    // DAYS.between excludes the end date, so 1 is added. Example: 1 Mar to 31 Mar gives 30 + 1 =
    // 31 days.
    final BigDecimal diasMesCalendarioBG = NumericUtils
        .newBg(ChronoUnit.DAYS.between(inicioMesCalendario, terminoMesCalendario) + 1);

    final BigDecimal diasBimestreCalendarioBG = NumericUtils
        .newBg(ChronoUnit.DAYS.between(inicioMesInicialBimestre, finMesSiguienteBimestre) + 1);

    // Inclusive length of the payroll period itself. Example: inicio 1 Mar and termino 15 Mar
    // gives 15 days.
    final BigDecimal numeroDiasPeriodoBG = NumericUtils
        .newBg(ChronoUnit.DAYS.between(periodoNomina.getInicio(), periodoNomina.getTermino()) + 1);

    // Periods left in the month, counting the current one. Example: the month holds periods 5 and
    // 6 and the current period is 5, so 6 - 5 + 1 = 2.
    final BigDecimal periodoNumeroPeriodosParaFinMesBG = NumericUtils
        .newBg((mesActual == mesInicio ? ultimoPeriodoMes : ultimoPeriodoSiguiente) - numeroPeriodo + 1);

    // The same count against the end of the bimester. Example: the bimester ends at period 8 and
    // the current period is 5, giving 4.
    final BigDecimal periodoNumeroPeriodosParaFinBimestreBG = NumericUtils
        .newBg(ultimoPeriodoSiguiente - numeroPeriodo + 1);

    final BigDecimal periodoNumeroPeriodosTotalesMesBG = NumericUtils
        .newBg((mesActual == mesInicio ? periodosMesInicial.size() : periodosSiguientes.size()));

    final BigDecimal periodoNumeroPeriodosTotalesBimestreBG = NumericUtils
        .newBg((periodosBimestre.size()));

    // Every date of the period, inclusive. This list drives the roster and attendance defaults and
    // is bound as $DiasPeriodo.
    LocalDate cursor = periodoNomina.getInicio();
    final List<LocalDate> diasPeriodo = new ArrayList<LocalDate>();
    while (LocalDateUtils.lte(cursor, periodoNomina.getTermino())) {
      diasPeriodo.add(cursor);
      cursor = cursor.plusDays(1);
    }

    // Only active employees of the periodicity whose IMSS registration falls on or before the
    // period end are calculated.
    List empleadoFilters = CollectionUtils.toList(
        FilterFactory.eq("e.periodicidad", periodicidad),
        FilterFactory.eq("e.status", "Alta"),
        FilterFactory.lte("e.fechaaltaimss",
            periodoNomina.getTermino()));

    // Excludes employees that already have a receipt in the existing calculation, as collected
    // above.
    if (existingEmployeeIds != null) {
      empleadoFilters.add(FilterFactory.notIn("e.id", existingEmployeeIds));
    }

    // Indicando el filtro por número de empleado si fue solicitado
    if (numerosEmpleado != null) {
      empleadoFilters.add(FilterFactory.in("e.numero", numerosEmpleado));
    }

    // Ordering by number also fixes the order of the script runs and of the receipts and records
    // in the result.
    List orders = CollectionUtils.toList(Order.asc("e.numero"));
    List<EmpleadoNominaDto> empleados = empresaData.empleadoNominaDao()
        .findPage(empleadoFilters, orders, -1, -1);

    /* Validando que existan empleados para esta periodicidad */
    if (calculo != null && numerosEmpleado != null) {
      String msg = String.format("Los empleados %s ya fueron calculados", numerosEmpleado.stream()
          .map(item -> Integer.toString(item))
          .collect(Collectors.joining(", ")));

      Assert.isTrue(empleados.size() > 0, msg);
    } else if (calculo != null && numerosEmpleado == null) {
      Assert.isTrue(empleados.size() > 0, "Todos los empleados para el periodo ya fueron calculados");
    } else {
      Assert.isTrue(empleados.size() > 0,
          "No existen empleados con estatus en 'Alta' para la periodicidad indicada");
    }

    /* Validando numeros de empleados repetidos y obteniendo las zonas economicas */
    List<Integer> numerosEmpleados = new ArrayList<>();
    List<String> zonas = new ArrayList<>();
    // Any repeated employee number aborts. Each economic zone is passed with a flag that is true
    // only when the zone is not yet in the list, so each zone's minimum wages are loaded once.
    for (EmpleadoNominaDto e : empleados) {
      if (numerosEmpleados.contains(e.getNumero())) {
        Assert.isTrue(false, "El número de empleado '" + e.getNumero() + "' está repetido");
      }
      numerosEmpleados.add(e.getNumero());
      CfdiReportUtils.addIfNotNullAndFlag(zonas, !zonas.contains(e.getZonaEconomica()), e.getZonaEconomica());
    }

    /* Obteniendo la UMA para esa fecha de pago */
    UmaDto uma = globalData
        .globalUmaDao()
        .findByFecha(fechaPago);

    /* Obteniendo el año correspondiente a la fecha de pago */
    int anioFechaPago = fechaPago.getYear();

    /* Lista de entradas generadas por el cálculo */
    List<Accion> entries = new ArrayList<>();

    /* Cargando los topes del ISR y Subsidio para el empleo */
    Map isrRetencionPorPeriodicidad = NominaCatalogs.groupIsrByPeriodicidad(
        globalData.globalIsrRetencionesDao().find(
            CollectionUtils.toList(FilterFactory.eq("e.anio", anioFechaPago)),
            CollectionUtils.toList(Order.asc("e.periodicidad"), Order.asc("e.limiteinferior")),
            -1, -1));

    // Defaults to an empty map. That is what the script receives as __SubsidioEmpleo__ when the
    // payment date falls under the 2024 decree.
    Map subsidioPorPeriodicidad = Collections.emptyMap();
    SubsidioEmpleo2024Dto subsidioDecreto2024 = null;
    // Payment dates from 1 May 2024 onward use the decree row; earlier dates use the subsidy
    // tables grouped by periodicity for the payment year.
    boolean esPeriodoSubsidio2024 = fechaPago.isAfter(LocalDate.of(2024, Month.APRIL, 30));

    if (esPeriodoSubsidio2024 == false) {
      subsidioPorPeriodicidad = NominaCatalogs.groupSubsidioByPeriodicidad(
          globalData.globalSubsidioEmpleoDao().find(
              CollectionUtils.toList(FilterFactory.eq("e.anio", anioFechaPago)),
              CollectionUtils.toList(Order.asc("e.periodicidad"), Order.asc("e.limiteinferior")),
              -1, -1));
    } else {
      // Este query siempre debe regresar solo 1 elemento
      List<SubsidioEmpleo2024Dto> subsidios2024 = globalData.globalSubsidioEmpleo2024Dao().find(
          Filters.on()
              .lte("e.desde", fechaPago)
              .gte("e.hasta",
                  fechaPago)
              .get(),
          null, -1, -1);

      // Exactly one decree row must cover the payment date. With none or several, the run aborts
      // only when the subsidy adjustment was requested.
      if (subsidios2024.size() == 1) {
        subsidioDecreto2024 = subsidios2024.get(0);
      } else if (ajusteSubsidio) { // Simplemente va a necesitar el objeto si el ajuste fue seleccionado
        Assert.isTrue(false,
            String.format("%s entrada para la fecha de pago en la tabla de subsidio para el empleo decreto 2024",
                subsidios2024.isEmpty() ? "No existe" : "Existe más de 1"));
      } else {
        // Without the adjustment, the script receives a row with a monthly cap of 1,000,000 and a
        // zero UMA percentage instead of null.
        subsidioDecreto2024 = new SubsidioEmpleo2024Dto();
        subsidioDecreto2024.setTopeMensual(NumericUtils.newBg(1_000_000));
        subsidioDecreto2024.setPorcientoUma(NumericUtils.ZERO);
      }
    }

    /* Cargando el salario mínimo para las zonas económicas */
    final PeriodoNominaDto periodoFinal = periodoNomina;
    // Builds a map from date string to minimum wage for one zone. The map covers the period start
    // through three days after the period end. For each date it takes the first wage, ordered by
    // start date descending, whose desde..hasta range contains the date; a date with no wage
    // aborts. Example: a period of 1 to 15 Mar yields entries for 1 to 18 Mar.
    final Function<String, Map<String, BigDecimal>> cargarZonaEconomica = new Function<String, Map<String, BigDecimal>>() {

      @Override
      public Map<String, BigDecimal> apply(String zonaEconomica) {

        List<SalarioMinimoDto> salariosMinimos = globalData.globalSalarioMinimoDao()
            .find(CollectionUtils.toList(FilterFactory.eq("e.zona", zonaEconomica)),
                CollectionUtils.toList(Order.desc("e.desde")), -1, -1);

        LocalDate cursor = periodoFinal.getTermino().plusDays(3);
        Map<String, BigDecimal> salarioMinimoPorFecha = new HashMap<>();

        LocalDate fecha = periodoFinal.getInicio();
        while (LocalDateUtils.lte(fecha, cursor)) {

          SalarioMinimoDto salarioEncontrado = null;
          for (SalarioMinimoDto s : salariosMinimos) {
            if (LocalDateUtils.bw(fecha, s.getDesde(), s.getHasta())) {
              salarioEncontrado = s;
              break;
            }
          }

          if (salarioEncontrado == null) {
            Assert.notNull(salarioEncontrado,
                "El salario mínimo para la fecha " + LocalDateUtils.SimpleDateFormat.format(fecha)
                    + " de la zona "
                    + zonaEconomica
                    + " no ha sido definido");
          }

          salarioMinimoPorFecha.put(LocalDateUtils.SimpleDateFormat.format(fecha),
              salarioEncontrado.getSalario());

          fecha = fecha.plusDays(1);
        }

        return salarioMinimoPorFecha;
      }

    };

    // Obteniendo el salario mínimo para todas las zonas económicas
    Map<String, Map<String, BigDecimal>> salariosMinimoPorZona = new HashMap<>();
    // One map per economic zone found among the employees, keyed by zone; bound as
    // __SalarioMinimo__.
    zonas
        .stream()
        .forEach(z -> {
          salariosMinimoPorZona.put(z, cargarZonaEconomica.apply(z));
        });

    /* Cargando los días festivos del periodo */
    List<DiaFestivoDto> festivos = globalData
        .globalDiaFestivoDao()
        .find(CollectionUtils.toList(
            FilterFactory.bw("e.fecha", periodoNomina.getInicio(), periodoNomina.getTermino()),
            FilterFactory.or(FilterFactory.isNull("e.empresaid"),
                FilterFactory.eq("e.empresaid", getConnectionProvider().getEmpresaId()))),
            CollectionUtils.toList(Order.asc("e.fecha")), -1, -1);

    // Holidays are kept as formatted dates for the script and as day-of-month numbers. The day
    // numbers are what the attendance defaults below compare against.
    Set<String> diasFestivos = new LinkedHashSet<String>();
    Set<Integer> diasFestivosMes = new LinkedHashSet<Integer>();
    for (DiaFestivoDto item : festivos) {
      diasFestivos.add(LocalDateUtils.SimpleDateFormat.format(item.getFecha()));
      diasFestivosMes.add(item.getFecha().getDayOfMonth());
    }

    /* Cargando los conceptos de nómina globales y de la empresa */
    Map<String, Map<String, ConceptoNominaDto>> conceptos = globalData.globalConceptoNominaDao()
        .findPage(null, null, -1, -1)
        .stream()
        .collect(Collectors.groupingBy(ConceptoNominaDto::getTipo, Collectors.toMap(
            ConceptoNominaDto::getClave,
            Function.identity())));

    empresaData.conceptoNominaDao()
        .findPage(null, null, -1, -1)
        .stream()
        .forEach(c -> {
          if (conceptos.containsKey(c.getTipo()) == false) {
            conceptos.put(c.getTipo(), new HashMap<>());
          }

          conceptos.get(c.getTipo()).put(c.getClave(), c);
        });

    // Both types must exist, because the formula block extraction below calls values() on them
    // directly.
    Assert.notEmpty(conceptos.get("Percepcion"), "No existen conceptos de tipo de percepción definidos");
    Assert.notEmpty(conceptos.get("Deduccion"), "No existen conceptos de tipo de deducción definidos");

    // Keeps the concepts whose extra JSON contains the given formula name and sorts them by that
    // entry's "pos" value, ascending. Concepts with null extra are dropped. A matching entry
    // without "pos" makes getBigDecimal throw during sorting.
    final BiFunction<String, Collection<ConceptoNominaDto>, List<ConceptoNominaDto>> filtrarConceptoDto =
        new BiFunction<String, Collection<ConceptoNominaDto>, List<ConceptoNominaDto>>() {

          @Override
          public List<ConceptoNominaDto> apply(String tipoFormula, Collection<ConceptoNominaDto> conceptos) {
            return conceptos.stream()
                .filter(c -> c.getExtra() != null)
                .filter(c -> new JSONObject(c.getExtra()).has(tipoFormula))
                .sorted((a, b) -> {
                  JSONObject aEx = new JSONObject(a.getExtra());
                  JSONObject bEx = new JSONObject(b.getExtra());
                  aEx = aEx.getJSONObject(tipoFormula);
                  bEx = bEx.getJSONObject(tipoFormula);

                  BigDecimal aPos = aEx.getBigDecimal("pos");
                  BigDecimal bPos = bEx.getBigDecimal("pos");
                  return aPos.compareTo(bPos);
                })
                .collect(Collectors.toList());
          }
        };

    // Obteniendo los despieces para percepciones y deducciones de la fórmula principal " nomina: "
    List<ConceptoNominaDto> percepcionesConceptosFormulaNomina = filtrarConceptoDto
        .apply("nomina",
            conceptos.get("Percepcion").values());

    List<ConceptoNominaDto> percepcionesConceptosFormulaAsimilables = filtrarConceptoDto
        .apply("asimilables",
            conceptos.get("Percepcion").values());

    List<ConceptoNominaDto> deduccionesConceptosFormulaNomina = filtrarConceptoDto
        .apply("nomina",
            conceptos.get("Deduccion").values());

    List<ConceptoNominaDto> deduccionesConceptosFormulaAsimilables = filtrarConceptoDto
        .apply("asimilables",
            conceptos.get("Deduccion").values());

    // Reemplazando los bloques en la fórmula de nómina y asimilables
    nominaText = NominaCatalogs.replaceFormulas(deduccionesConceptosFormulaNomina,
        NominaCatalogs.replaceFormulas(percepcionesConceptosFormulaNomina, nominaText, "nomina", "//{PERCEPCIONES:1}"),
        "nomina",
        "//{DEDUCCIONES:1}");

    // The same two-step replacement for the assimilated formula, using the concepts' "asimilables"
    // entries.
    asimilablesText = NominaCatalogs.replaceFormulas(deduccionesConceptosFormulaAsimilables,
        NominaCatalogs.replaceFormulas(percepcionesConceptosFormulaAsimilables, asimilablesText,
            "asimilables", "//{PERCEPCIONES:1}"),
        "asimilables", "//{DEDUCCIONES:1}");

    /* Obteniendo el rol de asistencia del periodo */
    List<Filter> rolAsistenciaFilters = CollectionUtils.toList(
        FilterFactory.bw("e.fecha",
            periodoNomina.getInicio(),
            periodoNomina.getTermino()),
        FilterFactory.eq("empl.periodicidad", periodicidad),
        FilterFactory.eq("empl.status", "Alta"));

    if (existingEmployeeIds != null) {
      rolAsistenciaFilters.add(FilterFactory.notIn("e.empleado_id", existingEmployeeIds));
    }

    // Indicando el filtro por número de empleado si fue solicitado
    if (numerosEmpleado != null) {
      rolAsistenciaFilters.add(FilterFactory.in("empl.numero", numerosEmpleado));
    }

    List<Order> rolAsistenciaOrders = CollectionUtils.toList(Order.asc("empl.numero"), Order.desc("e.fecha"));
    // Indexed by employee id and then date string. Two roster rows for the same employee and date
    // make Collectors.toMap throw IllegalStateException.
    Map<Integer, Map<String, RolAsistenciaDto>> rolAsistencia = empresaData.rolAsistenciaDao()
        .findPage(rolAsistenciaFilters, rolAsistenciaOrders, -1, -1).stream()
        .collect(Collectors.groupingBy(RolAsistenciaDto::getEmpleadoId,
            Collectors.toMap(c -> LocalDateUtils.SimpleDateFormat.format(c.getFecha()), c -> c)));

    /* Obteniendo la asistencia para los empleados */
    List<Filter> asistenciaFilters = CollectionUtils.toList(
        FilterFactory.bw("e.fecha",
            periodoNomina.getInicio(),
            periodoNomina.getTermino()),
        FilterFactory.eq("empl.periodicidad", periodicidad),
        FilterFactory.eq("empl.status", "Alta"));

    // Indicando la lista de empleados excluyentes si las hay
    if (existingEmployeeIds != null) {
      asistenciaFilters.add(FilterFactory.notIn("e.empleado_id", existingEmployeeIds));
    }

    // Indicando el filtro por número de empleado si fue solicitado
    if (numerosEmpleado != null) {
      asistenciaFilters.add(FilterFactory.in("empl.numero", numerosEmpleado));
    }

    List<Order> asistenciaOrders = CollectionUtils.toList(Order.asc("empl.numero"), Order.desc("e.fecha"));
    // Attendance is first grouped into lists per date, so that several rows for the same employee
    // and date can be found.
    Map<Integer, Map<String, List<AsistenciaDto>>> asistenciaRaw = empresaData.asistenciaDao()
        .findPage(asistenciaFilters, asistenciaOrders, -1, -1).stream()
        .collect(Collectors.groupingBy(AsistenciaDto::getEmpleadoId,
            Collectors.groupingBy(c -> LocalDateUtils.SimpleDateFormat.format(c.getFecha()))));

    // Eliminando las asistencias duplicadas para la misma fecha
    List<AsistenciaDto> asistenciaTmp = new ArrayList<>();
    // For each date only the first row is kept and the others are deleted from the database. This
    // happens in simulations too, before any other validation.
    for (Integer empleadoId : asistenciaRaw.keySet()) {
      Map<String, List<AsistenciaDto>> mapa = asistenciaRaw.get(empleadoId);
      for (String fecha : mapa.keySet()) {
        List<AsistenciaDto> lista = mapa.get(fecha);
        while (lista.size() > 1) {
          AsistenciaDto a = lista.remove(1);
          empresaData.asistenciaDao().deleteAttendance(a.getId());
        }

        asistenciaTmp.addAll(lista);
      }
    }

    // After de-duplication each employee has at most one attendance type per date.
    Map<Integer, Map<String, String>> asistencia = asistenciaTmp.stream().collect(Collectors.groupingBy(
        AsistenciaDto::getEmpleadoId,
        Collectors.toMap(c -> LocalDateUtils.SimpleDateFormat.format(c.getFecha()),
            AsistenciaDto::getTipo)));

    /* Cargando el tiempo extra */
    Map<Integer, Map<String, BigDecimal>> tiempoExtra = empresaData.tiempoExtraDao()
        .findPage(asistenciaFilters, asistenciaOrders, -1, -1).stream()
        .collect(Collectors.groupingBy(TiempoExtraDto::getEmpleadoId,
            Collectors.toMap(c -> LocalDateUtils.SimpleDateFormat.format(c.getFecha()),
                TiempoExtraDto::getHoras)));

    /* Cargando los eventos del salario para el empleado */
    List eventosFilters = CollectionUtils.toList(FilterFactory.lte("e.fecha", periodoNomina.getTermino()),
        FilterFactory.eq("empl.periodicidad", periodicidad),
        FilterFactory.eq("empl.status", "Alta"));

    // Indicando la lista de empleados excluyentes si las hay
    if (existingEmployeeIds != null) {
      eventosFilters.add(FilterFactory.notIn("e.empleado_id", existingEmployeeIds));
    }

    // Indicando el filtro por número de empleado si fue solicitado
    if (numerosEmpleado != null) {
      eventosFilters.add(FilterFactory.in("empl.numero", numerosEmpleado));
    }

    List eventosOrders = CollectionUtils.toList(Order.asc("empl.numero"), Order.desc("e.fecha"));
    List<EventoSalarioDto> eventos = empresaData.empleadoNominaDao()
        .searchSalaryEvents(eventosFilters, eventosOrders, -1, -1);
    Map<Integer, List<EventoSalarioDto>> eventosPorEmpleado = new HashMap<>();
    for (EventoSalarioDto item : eventos) {
      List<EventoSalarioDto> lista = eventosPorEmpleado.get(item.getEmpleadoId());
      if (lista == null) {
        eventosPorEmpleado.put(item.getEmpleadoId(), lista = new ArrayList<>());
      }

      lista.add(item);
    }

    /*
     * Calculando el salario diario, integrado y base de cotización para cada
     * empleado por día hasta el final del periodo
     */
    LocalDate mañanaTerminoPeriodo = periodoNomina.getTermino().plusDays(1);
    // Default daily hours for roster days that have no stored row.
    BigDecimal horasDiarias = NumericUtils.newBg(8);
    // Per-employee maps from date string to daily salary, integrated salary and contribution base.
    // They are filled from the salary events below and read by the sd, sdi and sbc closures.
    Map<Integer, Map<String, BigDecimal>> salarioDiarioPorEmpleado = new HashMap<>();
    Map<Integer, Map<String, BigDecimal>> salarioDiarioIntegradoPorEmpleado = new HashMap<>();
    Map<Integer, Map<String, BigDecimal>> salarioBaseCotizacionPorEmpleado = new HashMap<>();

    for (EmpleadoNominaDto e : empleados) {

      // Salaried regimes must have an employer registration, and that registration must have a
      // premium loaded above.
      if (PerceptionTypeCatalog2.isSalary(e.getRegimenFiscal())) {
        Assert.notNull(e.getRegistroPatronal(), "El empleado '" + e.getNumero()
            + "' no tiene asignado el registro patronal");
        Assert.isTrue(primaRiesgoPorRegistro.containsKey(e.getRegistroPatronal()),
            "La prima de riesgo del registro patronal '" + e.getRegistroPatronal()
                + "' no ha sido asignada");
      }

      Assert.hasText(e.getDiaDescanso(), "El empleado " + e.getNumero()
          + " no tiene asignado su día de descanso");

      // The rest-day field is a comma-separated list of day names, each converted to a DayOfWeek;
      // it is required.
      List<DayOfWeek> descansos = new ArrayList<>();
      String[] descansosStr = StringUtils.split(e.getDiaDescanso(), ',');
      for (String dia : descansosStr) {
        descansos.add(CfdiReportUtils.dayNameToDayOfWeek(StringUtils.trimToEmpty(dia)));
      }

      // Empty roster and attendance maps are created for employees without rows, so the defaults
      // below and the script lookups find a map.
      Map<String, RolAsistenciaDto> rolEmpl = rolAsistencia.get(e.getId());
      if (rolEmpl == null) {
        rolAsistencia.put(e.getId(), rolEmpl = new HashMap<>());
      }

      Map<String, String> asistenciaEmp = asistencia.get(e.getId());
      if (asistenciaEmp == null) {
        asistencia.put(e.getId(), asistenciaEmp = new HashMap<>());
      }

      /* Inicializar el tiempo extra a no afectar salario si no tiene nada */
      if (tiempoExtra.containsKey(e.getId()) == false) {
        // An employee without overtime gets an empty, unmodifiable map rather than no entry.
        tiempoExtra.put(e.getId(), Collections.emptyMap());
      }

      /* Obteniendo los cambios de salario del empleado */
      List<EventoSalarioDto> eventosEmpl = eventosPorEmpleado.get(e.getId());

      /* Solo se consideran eventos hasta la primera baja */
      List<EventoSalarioDto> eventosValidos = new ArrayList<>();
      // Walks the events newest first. It stops before the first "Baja" it meets. It also stops
      // after the first event dated on or before the period start, because that event already
      // covers the start. Example with a period of 16 to 31 Mar and events 20 Mar Modificacion, 1
      // Feb Alta, 1 Jan Alta: the loop keeps 20 Mar and 1 Feb.
      for (EventoSalarioDto item : eventosEmpl) {
        if ("Baja".equals(item.getTipoEvento())) {
          break;
        }

        eventosValidos.add(item);
        if (LocalDateUtils.lte(item.getFecha(), inicio)) {
          break;
        }

      }

      // Having no usable event means the employee has nothing that sets a salary for the period.
      Assert.notEmpty(eventosValidos, "El empleado '" + e.getNumero()
          + "' ingresó después del periodo que se está calculando, márquelo como inactivo");

      /* Completando el rol y la asistencia del empleado */
      for (LocalDate fecha : diasPeriodo) {
        DayOfWeek dow = fecha.getDayOfWeek();
        String key = LocalDateUtils.SimpleDateFormat.format(fecha);
        if (rolEmpl.containsKey(key) == false) {
          RolAsistenciaDto rolDto = new RolAsistenciaDto();
          rolDto.setDescanso(descansos.contains(dow));
          rolDto.setHoras(horasDiarias);
          rolEmpl.put(key, rolDto);
        }

        if (asistenciaEmp.containsKey(key) == false) {
          asistenciaEmp
              .put(key, (rolEmpl.get(key).isDescanso()
                  || diasFestivosMes.contains(fecha.getDayOfMonth()))
                      ? "DE"
                      : "AT");
        }
      }

      // Salary days start at the later of the period start and the IMSS registration, so days
      // before registration carry no salary.
      LocalDate inicioCalculo = periodoNomina.getInicio();
      if (LocalDateUtils.gt(e.getFechaAltaImss(), inicio)) {
        inicioCalculo = e.getFechaAltaImss();
      }

      Map<String, BigDecimal> salarioDiario = new HashMap<>();
      Map<String, BigDecimal> salarioDiarioIntegrado = new HashMap<>();
      Map<String, BigDecimal> salarioBaseCotizacion = new HashMap<>();
      salarioDiarioPorEmpleado.put(e.getId(), salarioDiario);
      salarioDiarioIntegradoPorEmpleado.put(e.getId(), salarioDiarioIntegrado);
      salarioBaseCotizacionPorEmpleado.put(e.getId(), salarioBaseCotizacion);

      // Corrigiendo cambios de salario registradas antes o dentro del periodo
      EventoSalarioDto ultimoCambioAplicado = null;
      LocalDate terminoParcial = mañanaTerminoPeriodo;
      for (EventoSalarioDto item : eventosValidos) {

        LocalDate inicioParcial = inicioCalculo;
        if (LocalDateUtils.gte(item.getFecha(), inicio)) {
          if ("Modificacion".equals(item.getTipoEvento())) {
            inicioParcial = item.getFecha();
            // Reassigned at each in-period modification. Since events run newest first, it ends
            // holding the oldest modification dated inside the period.
            ultimoCambioAplicado = item;
          }
        }

        LocalDate tmpFecha = inicioParcial;
        while (LocalDateUtils.lt(tmpFecha, terminoParcial)) {
          String key = LocalDateUtils.SimpleDateFormat.format(tmpFecha);
          salarioDiario.put(key, item.getSalarioDiario());
          salarioDiarioIntegrado.put(key, item.getSalarioDiarioIntegrado());
          salarioBaseCotizacion.put(key, item.getSalarioBaseCotizacion());
          tmpFecha = tmpFecha.plusDays(1);
        }

        terminoParcial = inicioParcial;
      }

      /* Actualizando el salario del empleado al último cambio aplicado */
      if (ultimoCambioAplicado != null) {
        // Queued as an entry, so the employee's stored salary only changes when the entries are
        // replayed on save.
        entries.add(new ActualizarSalarioEmpleado(getConnectionProvider(), e, ultimoCambioAplicado));
      }

      if (PerceptionTypeCatalog2.isSalary(e.getRegimenFiscal())) {
        Assert.hasText(e.getZonaEconomica(), "El empleado '" + e.getNumero()
            + "' no tiene asignada su zona económina");

        // Every salary date falls inside the period, and the minimum-wage map covers the whole
        // period and more, so each lookup finds a value. A daily salary below the zone minimum on
        // any date aborts.
        Map<String, BigDecimal> salarioMinimoPorFecha = salariosMinimoPorZona.get(e.getZonaEconomica());
        // Validando que no exista fecha en donde el salario diario sea menor que el
        // salario mínimo
        for (String date : salarioDiario.keySet()) {
          BigDecimal sd = salarioDiario.get(date);
          BigDecimal sm = salarioMinimoPorFecha.get(date);
          if (NumericUtils.lt(sd, sm)) {
            Assert.isTrue(false,
                "El salario diario (" + FormatUtils.MillionFormat.format(sd) + ") del empleado '"
                    + e.getNumero()
                    + "' es menor al mínimo (" + FormatUtils.MillionFormat.format(sm) + ") para el dia "
                    + date);
          }
        }
      }

      // Generando el detalle del salario para el empleado
      LocalDate cursorDetSal = inicioCalculo;
      String cursorKey = LocalDateUtils.SimpleDateFormat.format(cursorDetSal);
      BigDecimal lastSd = salarioDiario.get(cursorKey);
      BigDecimal lastSdi = salarioDiarioIntegrado.get(cursorKey);
      BigDecimal lastSbc = salarioBaseCotizacion.get(cursorKey);
      int currentDays = 1;

      cursorDetSal = cursorDetSal.plusDays(1);
      JSONObject detalle = new JSONObject();
      while (LocalDateUtils.lte(cursorDetSal, periodoNomina.getTermino())) {
        String key = LocalDateUtils.SimpleDateFormat.format(cursorDetSal);
        BigDecimal sd = salarioDiario.get(key);
        BigDecimal sdi = salarioDiarioIntegrado.get(key);
        BigDecimal sbc = salarioBaseCotizacion.get(key);

        if (NumericUtils.ne(lastSd, sd) == false
            && NumericUtils.ne(lastSdi, sdi) == false
            && NumericUtils.ne(lastSbc, sbc) == false) {
          currentDays++;
        } else {
          JSONObject item = new JSONObject();
          item.put("Dias", currentDays);
          item.put("SalDia", lastSd);
          item.put("SalInt", lastSdi);
          item.put("SalBas", lastSbc);

          detalle.put(Integer.toString(detalle.length() + 1), item);

          // Reinicializando los datos
          currentDays = 1;
          lastSd = sd;
          lastSdi = sdi;
          lastSbc = sbc;
        }

        cursorDetSal = cursorDetSal.plusDays(1);
      }

      // The open run is written after the loop. Without this, the last group of days, or the only
      // one, would be lost.
      JSONObject item = new JSONObject();
      item.put("Dias", currentDays);
      item.put("SalDia", lastSd);
      item.put("SalInt", lastSdi);
      item.put("SalBas", lastSbc);
      detalle.put(Integer.toString(detalle.length() + 1), item);
      // Stored as the "DesDiasPag" metadata of the employee.
      entries.add(new MetadatoCalculo(e, "DesDiasPag", detalle.toString()));
    }

    /* Cargando las incidencias variables */
    List incidenciasFilters = CollectionUtils.toList(FilterFactory.eq("e.anio", anio),
        FilterFactory.eq("e.periodo", numeroPeriodo),
        FilterFactory.eq("empl.periodicidad", periodicidad),
        FilterFactory.eq("empl.status", "Alta"));

    // Indicando la lista de empleados excluyentes si las hay
    if (existingEmployeeIds != null) {
      incidenciasFilters.add(FilterFactory.notIn("e.empleado_id", existingEmployeeIds));
    }

    // Indicando el filtro por número de empleado si fue solicitado
    if (numerosEmpleado != null) {
      incidenciasFilters.add(FilterFactory.in("empl.numero", numerosEmpleado));
    }

    orders = CollectionUtils.toList(Order.asc("e.empleado_id"));
    List<IncidenciaNominaDto> incisVar = empresaData.incidenciaNominaDao()
        .findPage(incidenciasFilters, orders, -1, -1);

    /* Agregando las incidencias fijas que sean aplicables al empleado y periodo */
    List incisFijaFilters = CollectionUtils.toList(FilterFactory.eq("e.anio", anio),
        FilterFactory.lte("e.periodoinicial", numeroPeriodo),
        FilterFactory.gte("e.periodofinal", numeroPeriodo),
        FilterFactory.eq("e.deshabilitada", false),
        FilterFactory.eq("empl.periodicidad", periodicidad),
        FilterFactory.eq("empl.status", "Alta"));

    if (existingEmployeeIds != null) {
      incisFijaFilters.add(FilterFactory.notIn("e.empleado_id", existingEmployeeIds));
    }

    // Indicando el filtro por número de empleado si fue solicitado
    if (numerosEmpleado != null) {
      incisFijaFilters.add(FilterFactory.in("empl.numero", numerosEmpleado));
    }

    orders = CollectionUtils.toList(Order.asc("e.empleado_id"));
    List<IncidenciaFijaNominaDto> incisFij = empresaData.incidenciaFijaNominaDao()
        .findPage(incisFijaFilters, orders, -1, -1);

    /*
     * Agregando las incidencias fijas con el formato de incidencias normales a la
     * lista principal
     */
    for (IncidenciaFijaNominaDto f : incisFij) {
      IncidenciaNominaDto inc = new IncidenciaNominaDto();
      inc.setEmpleadoId(f.getEmpleadoId());
      inc.setEmpleadoNumero(f.getEmpleadoNumero());
      inc.setEmpleadoPeriodicidad(f.getEmpleadoPeriodicidad());
      inc.setPersonaId(f.getPersonaId());
      inc.setPersonaNombre(f.getPersonaNombre());
      inc.setConcepto(f.getConcepto());
      inc.setConceptoTipo(f.getConceptoTipo());
      inc.setConceptoDescripcion(f.getConceptoDescripcion());
      inc.setConceptoVirtual(f.isConceptoVirtual());
      inc.setAnio(anio);
      inc.setPeriodo(numeroPeriodo);
      inc.setValor(f.getValor());

      incisVar.add(inc);
    }

    /* Agrupando las incidencias por empleado, por tipo y por concepto */
    Map<Integer, Map<String, Map<String, List<IncidenciaNominaDto>>>> incidencias = new HashMap<>();
    for (IncidenciaNominaDto inci : incisVar) {
      Map<String, Map<String, List<IncidenciaNominaDto>>> tmp = incidencias.get(inci.getEmpleadoId());
      if (tmp == null) {
        tmp = new HashMap<>();
        incidencias.put(inci.getEmpleadoId(), tmp);
      }

      Map<String, List<IncidenciaNominaDto>> tmp2 = tmp.get(inci.getConceptoTipo());
      if (tmp2 == null) {
        tmp2 = new HashMap<>();
        tmp.put(inci.getConceptoTipo(), tmp2);
      }

      List<IncidenciaNominaDto> tmp3 = tmp2.get(inci.getConcepto());
      if (tmp3 == null) {
        tmp3 = new ArrayList<>();
        tmp2.put(inci.getConcepto(), tmp3);
      }

      tmp3.add(inci);
    }

    /* Cargando los eventos por vacaciones pagadas */
    List vacacionesFilters = CollectionUtils.toList(
        FilterFactory.gte("e.fechainicio", periodoNomina.getInicio()),
        FilterFactory.lte("e.fechatermino", periodoNomina.getTermino()),
        FilterFactory.eqOp("v.version", "empl.version"),
        FilterFactory.eq("empl.periodicidad", periodicidad),
        FilterFactory.eq("empl.status", "Alta"));

    // Indicando la lista de empleados excluyentes si las hay
    if (existingEmployeeIds != null) {
      vacacionesFilters.add(FilterFactory.notIn("v.empleado_id", existingEmployeeIds));
    }

    // Indicando el filtro por número de empleado si fue solicitado
    if (numerosEmpleado != null) {
      vacacionesFilters.add(FilterFactory.in("empl.numero", numerosEmpleado));
    }

    List<PagoVacacionesDto> pagosVacaciones = empresaData.vacacionesDao()
        .searchVacationPayments(vacacionesFilters, null, -1, -1);

    Map<Integer, VacacionesDto> vacaciones = new HashMap<>();
    Map<Integer, List<String>> vacacionesDisfrutadas = new HashMap<>();
    Map<Integer, List<PagoVacacionesDto>> pagosVacacionesDisfrutadas = new HashMap<>();
    Map<Integer, List<PagoVacacionesDto>> pagosVacacionesTrabajadas = new HashMap<>();
    for (PagoVacacionesDto p : pagosVacaciones) {
      // Vacation headers are loaded once per id and cached, and the cache is shared with the
      // premium loop below.
      VacacionesDto v = vacaciones.get(p.getVacacionesId());
      if (v == null) {
        v = empresaData.vacacionesDao().findOne(
            CollectionUtils.toList(FilterFactory.eq("e.id", p.getVacacionesId())));
        vacaciones.put(v.getId(), v);
      }

      // Payments of type "Disfrutadas" are collected per employee, and each of their dates is
      // recorded. Every other type goes to the worked-vacation list.
      if ("Disfrutadas".equals(p.getTipoPago())) {
        List<PagoVacacionesDto> lista = pagosVacacionesDisfrutadas.get(v.getEmpleadoId());
        if (lista == null) {
          pagosVacacionesDisfrutadas.put(v.getEmpleadoId(), lista = new ArrayList<>());
        }

        lista.add(p);

        /* Insertando las fechas de vacaciones disfrutadas, validando además */
        List<String> vacs = vacacionesDisfrutadas.get(v.getEmpleadoId());
        if (vacs == null) {
          vacacionesDisfrutadas.put(v.getEmpleadoId(), vacs = new ArrayList<>());
        }

        Map<String, String> tmp = asistencia.get(v.getEmpleadoId());
        LocalDate inicioVac = p.getFechaInicio();
        // Every vacation date taken must be marked "AT" in the merged attendance. A rest day or
        // holiday, which default to "DE", aborts with a request to remove that day.
        while (LocalDateUtils.lte(inicioVac, p.getFechaTermino())) {
          String key = inicioVac.format(LocalDateUtils.SimpleDateFormat);
          vacs.add(key);

          if ("AT".equals(tmp.get(key)) == false) {
            Assert.isTrue(false, "El día de vacaciones " + key + " para el empleado '" + v.getEmpleadoNumero()
                + "' debe estar marcado como asistencia o quitar este dia por ser descanso");
          }

          inicioVac = inicioVac.plusDays(1);
        }
      } else {
        List<PagoVacacionesDto> lista = pagosVacacionesTrabajadas.get(v.getEmpleadoId());
        if (lista == null) {
          pagosVacacionesTrabajadas.put(v.getEmpleadoId(), lista = new ArrayList<>());
        }

        lista.add(p);
      }
    }

    /* Cargando primas vacacionales pagadas en el periodo */
    List primasVacFilters = CollectionUtils.toList(
        FilterFactory.bw("e.fechapago", periodoNomina.getInicio(), periodoNomina.getTermino()),
        FilterFactory.eqOp("vac.version", "empl.version"),
        FilterFactory.eq("empl.periodicidad", periodicidad),
        FilterFactory.eq("empl.status", "Alta"));

    // Indicando la lista de empleados excluyentes si las hay
    if (existingEmployeeIds != null) {
      primasVacFilters.add(FilterFactory.notIn("vac.empleado_id", existingEmployeeIds));
    }

    // Indicando el filtro por número de empleado si fue solicitado
    if (numerosEmpleado != null) {
      primasVacFilters.add(FilterFactory.in("empl.numero", numerosEmpleado));
    }

    List<PagoPrimaVacacionalDto> pagosPrimasVacacionales = empresaData.vacacionesDao()
        .searchVacationBonuses(primasVacFilters, null, -1, -1);

    Map<Integer, List<PagoPrimaVacacionalDto>> primasVacacionales = new HashMap<>();
    for (PagoPrimaVacacionalDto p : pagosPrimasVacacionales) {
      VacacionesDto v = vacaciones.get(p.getVacacionesId());
      if (v == null) {
        v = empresaData.vacacionesDao().findOne(
            CollectionUtils.toList(FilterFactory.eq("e.id", p.getVacacionesId())));
        vacaciones.put(v.getId(), v);
      }

      List<PagoPrimaVacacionalDto> lista = primasVacacionales.get(v.getEmpleadoId());
      if (lista == null) {
        primasVacacionales.put(v.getEmpleadoId(), lista = new ArrayList<>());
      }

      lista.add(p);
    }

    /* Cargando la lista de préstamos que no han sido pagados */
    Filters prestamosFilters = Filters.on()
        .gteOp("fechaInicio", "empleadoFechaIngreso")
        .lte("fechaInicio", periodoNomina.getTermino())
        .gt("saldo", NumericUtils.ZERO)
        .eq("pausado", false)
        .eq("empl.periodicidad", periodicidad)
        .eq("empl.status", "Alta");

    if (existingEmployeeIds != null) {
      primasVacFilters.add(FilterFactory.notIn("empleadoId", existingEmployeeIds));
    }

    // Indicando el filtro por número de empleado si fue solicitado
    if (numerosEmpleado != null) {
      primasVacFilters.add(FilterFactory.in("empleadoNumero", numerosEmpleado));
    }

    // Loans are sorted by start date, so within each employee and loan type the oldest loan comes
    // first.
    List<PrestamoNominaDto> prestamos = empresaData.prestamoNominaDao()
        .getList(prestamosFilters.get(), Orders.on().asc("fechaInicio").get());
    Map<Integer, Map<String, List<PrestamoNominaDto>>> empleadoPrestamos = prestamos.stream()
        .collect(Collectors.groupingBy(
            PrestamoNominaDto::getEmpleadoId,
            Collectors.groupingBy(PrestamoNominaDto::getTipo)));

    /* Cargando el cálculo anual de compensación para el año anterior */
    List calculoFilters = CollectionUtils.toList(FilterFactory.eq("e.ajuste", "Compensar"),
        FilterFactory.eq("e.anio", anioFechaPago - 1),
        FilterFactory.ltOp("e.isrcompensado", "e.isrfavor"),
        FilterFactory.eq("empl.periodicidad", periodicidad),
        FilterFactory.eq("empl.status", "Alta"));

    if (existingEmployeeIds != null) {
      calculoFilters.add(FilterFactory.notIn("e.empleado_id", existingEmployeeIds));
    }

    // Indicando el filtro por número de empleado si fue solicitado
    if (numerosEmpleado != null) {
      calculoFilters.add(FilterFactory.in("empl.numero", numerosEmpleado));
    }

    List<CalculoAnualNominaDto> listaCompensaciones = empresaData.calculoAnualNominaDao()
        .findPage(calculoFilters, CollectionUtils.toList(Order.asc("e.anio")), -1, -1);

    // Construyendo el mapa con la primera compensación pendiente por empleado
    Map<Integer, CalculoAnualNominaDto> compensaciones = new HashMap<>();
    for (CalculoAnualNominaDto item : listaCompensaciones) {
      if (compensaciones.containsKey(item.getEmpleadoId()) == false) {
        compensaciones.put(item.getEmpleadoId(), item);
      }
    }

    // Obteniendo el ajuste mensual del subsidio para el empleo
    Map<Integer, AjusteMensualDto> ajusteMensual = Collections.emptyMap();
    // Monthly adjustment data covers calculations paid from the first of the payment month through
    // the payment date. Example: fechaPago of 15 Mar gives 1 to 15 Mar. An existing calculation
    // for this period is included, because its payment date had to equal fechaPago.
    if (ajusteSubsidio || ajusteIsr) {
      LocalDate desde = LocalDate.of(fechaPago.getYear(), fechaPago.getMonth(), 1);

      List<Integer> calculoIds = queryIntegers(
          Query.select(getConnectionProvider().getEmpresaId(), "calculonomina as e")
              .setProjection(Projections.property("e.id"))
              .add(Restrictions.bw("e.pago", desde, fechaPago))
              .add(esPeriodoSubsidio2024 == false
                  ? Restrictions.eq("e.periodicidad", periodicidad)
                  : Restrictions.in("e.periodicidad", CollectionUtils.toList(periodicidad, "Todas"))));

      // With no earlier calculation in the month, the map stays empty.
      if (calculoIds.size() > 0) {

        if (esPeriodoSubsidio2024 == false) {

          // The configured deduction keys plus ISR limit which deduction rows enter the sums.
          // Adding ISR makes sure ISR rows pass the restriction.
          List<String> deducciones = CollectionUtils
              .stringCommaToStringList(globalData.globalConfiguracionDao().getString("__045__"));

          deducciones.add(PayrollConceptCatalog.ISR.getName());
          // Sums per employee. per is taxable perceptions, excluding the subsidy key and keys
          // starting with OP. sub is the exempt part of the subsidy and annual-bonus keys. ded is
          // non-ISR deductions. isr is ISR in calculations with period below 60. isrEnMes is all
          // ISR. Only non-virtual rows count, and perceptions only above 0.01.
          Query q = Query.select(getConnectionProvider().getEmpresaId(), "registronomina as e")
              .setProjection(Projections.createList()
                  .add(Projections.property("e.empleado_id"))
                  .add(Projections.sql(
                      "sum(case when e.conceptotipo = 'Percepcion' and e.conceptosatclave != '"
                          + PerceptionTypeCatalog.employmentSubsidy
                              .getName()
                          + "' and e.conceptosatclave not like 'OP%'  then e.importegravado else 0 end)",
                      "per"))
                  .add(Projections.sql(
                      "sum(case when e.conceptotipo = 'Percepcion' and e.conceptosatclave in ('"
                          + PerceptionTypeCatalog.employmentSubsidy
                              .getName()
                          + "', '"
                          + PerceptionTypeCatalog.operationAnnualBonus
                              .getName()
                          + "') then e.importeexento else 0 end)",
                      "sub"))
                  .add(Projections.sql(
                      "sum(case when e.conceptotipo = 'Deduccion' and e.conceptosatclave != '"
                          + PayrollConceptCatalog.ISR.getName()
                          + "' then e.importeexento+e.importegravado else 0 end)",
                      "ded"))
                  .add(Projections.sql(
                      "sum(case when e.conceptotipo = 'Deduccion' and e.conceptosatclave = '"
                          + PayrollConceptCatalog.ISR.getName()
                          + "' and cal.periodo < " + 60 + " then e.importeexento+e.importegravado else 0 end)",
                      "isr"))
                  .add(Projections.sql(
                      "sum(case when e.conceptotipo = 'Deduccion' and e.conceptosatclave = '"
                          + PayrollConceptCatalog.ISR.getName()
                          + "' then e.importeexento+e.importegravado else 0 end)",
                      "isrEnMes")))
                  .add(Restrictions.in("e.calculo_id", calculoIds))
                  .add(Restrictions.eq("e.conceptovirtual", false))
                  .add(Restrictions.or(Restrictions.and(Restrictions.eq("e.conceptotipo", "Percepcion"),
                      Restrictions.sql("(e.importegravado+e.importeexento) > 0.01")),
                      Restrictions.in("e.conceptosatclave", deducciones)))
                  .leftJoin("calculonomina cal", "cal.id",
                      "e.calculo_id")
                  .addGroupBy("e.empleado_id");

          if (existingEmployeeIds != null) {
            calculoFilters.add(FilterFactory.notIn("e.empleado_id", existingEmployeeIds));
          }

          // Indicando el filtro por número de empleado si fue solicitado
          if (numerosEmpleado != null) {
            q.add(Restrictions.in("em.numero", numerosEmpleado))
                .leftJoin("empleadonomina as em", "em.id",
                    "e.empleado_id");
          }

          // Columns are read by position in the projection order. The three fields computed by the
          // later queries start at zero. rethrow lets the checked SQL exception escape the lambda.
          List<AjusteMensualDto> tmpList = queryList(q, (result, index) -> {
            try {
              AjusteMensualDto dto = new AjusteMensualDto();
              dto.setEmpleadoId(result.getInt(1));
              dto.setPercepciones(NumericUtils.safeBg(result.getBigDecimal(2)));
              dto.setSubsidioEntregado(NumericUtils.safeBg(result.getBigDecimal(3)));
              dto.setSubsidioCausado(NumericUtils.ZERO);
              dto.setDeducciones(NumericUtils.safeBg(result.getBigDecimal(4)));
              dto.setIsrRetenido(NumericUtils.safeBg(result.getBigDecimal(5)));
              dto.setIsrRetenidoEnMes(NumericUtils.safeBg(result.getBigDecimal(6)));
              dto.setIsrCalculado(NumericUtils.ZERO);
              dto.setIsrReintegradoEnMes(NumericUtils.ZERO);
              return dto;
            } catch (Throwable t) {
              throw rethrow(t);
            }
          });

          ajusteMensual = tmpList.stream()
              .collect(Collectors.toMap(AjusteMensualDto::getEmpleadoId,
                  Function.identity()));

          // Sums the virtual concept "241" per employee for calculations with period below 60; the
          // result becomes isrCalculado.
          Query q2 = Query.select(getConnectionProvider().getEmpresaId(), "registronomina as e")
              .setProjection(Projections.createList()
                  .add(Projections.property("e.empleado_id"))
                  .add(Projections.sql(
                      "sum(e.importeexento+e.importegravado)", "isr")))
                  .add(Restrictions.in("e.calculo_id", calculoIds))
                  .add(Restrictions.eq("e.conceptovirtual", true))
                  .add(Restrictions.eq("e.concepto", "241"))
                  .add(Restrictions.lt("cal.periodo", 60))
                  .leftJoin("calculonomina cal", "cal.id", "e.calculo_id")
                  .addGroupBy("e.empleado_id");

          if (existingEmployeeIds != null) {
            calculoFilters.add(FilterFactory.notIn("e.empleado_id", existingEmployeeIds));
          }

          // Indicando el filtro por número de empleado si fue solicitado
          if (numerosEmpleado != null) {
            q2.add(Restrictions.in("em.numero", numerosEmpleado))
                .leftJoin("empleadonomina as em", "em.id",
                    "e.empleado_id");
          }

          List<Object[]> isrCausado = queryList(q2, (result, index) -> {
            try {
              return new Object[] { result.getInt(1),
                  result.getBigDecimal(2) };
            } catch (Throwable t) {
              throw rethrow(t);
            }
          });

          for (Object[] item : isrCausado) {
            Integer empleadoId = (Integer) item[0];
            BigDecimal ic = (BigDecimal) item[1];
            ajusteMensual.get(empleadoId).setIsrCalculado(ic);
          }

          // Sums the "SubEmpl" metadata values of those calculations per employee; the result
          // becomes the subsidy caused.
          Query q3 = Query.select(getConnectionProvider().getEmpresaId(), "metadatocalculonomina as e")
              .setProjection(Projections.createList()
                  .add(Projections.property("e.empleado_id"))
                  .add(Projections.sum("e.valor::decimal"))
              ).add(Restrictions.in("e.calculo_id", calculoIds))
              .add(Restrictions.eq("e.calculo", "CalculoNomina"))
              .add(Restrictions.in("e.metadato", "SubEmpl"))
              .addGroupBy("e.empleado_id");

          if (existingEmployeeIds != null) {
            calculoFilters.add(FilterFactory.notIn("e.empleado_id", existingEmployeeIds));
          }

          // Indicando el filtro por número de empleado si fue solicitado
          if (numerosEmpleado != null) {
            q3.add(Restrictions.in("em.numero", numerosEmpleado))
                .leftJoin("empleadonomina as em", "em.id",
                    "e.empleado_id");
          }

          List<Object[]> subsidioCausado = queryList(q3, (result, index) -> {
            try {
              return new Object[] { result.getInt(1),
                  result.getBigDecimal(2) };
            } catch (Throwable t) {
              throw rethrow(t);
            }
          });

          // Every employee with a subsidy metadata sum must already have a row from the first
          // query, otherwise the calculation aborts.
          for (Object[] item : subsidioCausado) {
            Integer empleadoId = (Integer) item[0];
            BigDecimal sc = (BigDecimal) item[1];

            Assert.isTrue(ajusteMensual.containsKey(empleadoId),
                "El empleado con subsidio causado no se encuentra entre los calculados: " + empleadoId);

            ajusteMensual.get(empleadoId).setSubsidioCausado(sc);
          }

        } else {
          // Under the 2024 decree, four sums per employee are read by concept key: 230, the ISR
          // key, 115 and 107.
          Query q = Query.select(getConnectionProvider().getEmpresaId(), "registronomina as e")
              .setProjection(Projections.createList()
                  .add(Projections.property("e.empleado_id"))
                  .add(Projections.sql(
                      "sum(case when e.conceptotipo = 'Deduccion' and e.concepto = '230' then e.importeexento+e.importegravado else 0 end)",
                      "baseIsrMes"))
                  .add(Projections.sql(
                      "sum(case when e.conceptotipo = 'Deduccion' and e.conceptosatclave = '"
                          + PayrollConceptCatalog.ISR.getName()
                          + "' then e.importeexento+e.importegravado else 0 end)",
                      "isrRetMes"))
                  .add(Projections.sql(
                      "sum(case when e.conceptotipo = 'Percepcion' and e.concepto = '115' then e.importeexento+e.importegravado else 0 end)",
                      "isrReintMes"))
                  .add(Projections.sql(
                      "sum(case when e.conceptotipo = 'Deduccion' and e.concepto = '107' then e.importeexento+e.importegravado else 0 end)",
                      "subAjus")))
                  .add(Restrictions.in("e.calculo_id", calculoIds))
                  .addGroupBy("e.empleado_id");

          if (existingEmployeeIds != null) {
            calculoFilters.add(FilterFactory.notIn("e.empleado_id", existingEmployeeIds));
          }

          // Indicando el filtro por número de empleado si fue solicitado
          if (numerosEmpleado != null) {
            q.add(Restrictions.in("em.numero", numerosEmpleado))
                .leftJoin("empleadonomina as em", "em.id",
                    "e.empleado_id");
          }

          // They are mapped to percepciones, isrRetenidoEnMes, isrReintegradoEnMes and
          // subsidioAjustado respectively; every other field is zero.
          List<AjusteMensualDto> tmpList = queryList(q, (result, index) -> {
            try {
              AjusteMensualDto dto = new AjusteMensualDto();
              dto.setEmpleadoId(result.getInt(1));
              dto.setPercepciones(NumericUtils.safeBg(result.getBigDecimal(2)));
              dto.setDeducciones(NumericUtils.ZERO);
              dto.setSubsidioEntregado(NumericUtils.ZERO);
              dto.setSubsidioCausado(NumericUtils.ZERO);
              dto.setSubsidioAjustado(NumericUtils.safeBg(result.getBigDecimal(5)));
              dto.setIsrRetenido(NumericUtils.ZERO);
              dto.setIsrRetenidoEnMes(NumericUtils.safeBg(result.getBigDecimal(3)));
              dto.setIsrReintegradoEnMes(NumericUtils.safeBg(result.getBigDecimal(4)));
              return dto;
            } catch (Throwable t) {
              throw rethrow(t);
            }
          });

          ajusteMensual = tmpList.stream()
              .collect(Collectors.toMap(AjusteMensualDto::getEmpleadoId,
                  Function.identity()));

        }
      }
    }

    /* Agregando a las variables pre-definidas */
    Map<String, Object> tempData = new HashMap<>();
    tempData.put("__IsrRetenciones__", isrRetencionPorPeriodicidad);
    tempData.put("__SubsidioEmpleo__", subsidioPorPeriodicidad);
    tempData.put("__SubsidioEmpleo2024__", subsidioDecreto2024);
    tempData.put("__SalarioMinimo__", salariosMinimoPorZona);
    tempData.put("__UMA__", uma);
    tempData.put("__DiaFestivo__", diasFestivos);
    tempData.put("__Concepto__", conceptos);
    tempData.put("__PrimaRiesgo__", primaRiesgoPorRegistro);
    tempData.put("__RolAsistencia__", rolAsistencia);
    tempData.put("__Asistencia__", asistencia);
    tempData.put("__TiempoExtra__", tiempoExtra);
    tempData.put("__SalarioDiario__", salarioDiarioPorEmpleado);
    tempData.put("__SalarioIntegrado__", salarioDiarioIntegradoPorEmpleado);
    tempData.put("__SalarioBaseCotizacion__", salarioBaseCotizacionPorEmpleado);
    tempData.put("__Incidencias__", incidencias);
    tempData.put("__VacacionesDisfrutadas__", vacacionesDisfrutadas);
    tempData.put("__PagoVacacionesDisfrutadas__", pagosVacacionesDisfrutadas);
    tempData.put("__PagoVacacionesTrabajadas__", pagosVacacionesTrabajadas);
    tempData.put("__PagoPrimaVacacional__", primasVacacionales);
    tempData.put("__Prestamo__", empleadoPrestamos);
    tempData.put("__CompensancionIsrFavor__", compensaciones);
    tempData.put("__AjusteMensual__", ajusteMensual);

    // PayrollFunctions receives the same entries list, so the receipt, record, metadata and
    // movement calls made by the script append to it in call order.
    PayrollFunctions p = new PayrollFunctions(getConnectionProvider(), tempData, entries);

    Binding binding = PayrollFormulas.createBinding(LocalDateTime.now());

    // Each closure name is a function the formula text can call, backed by a PayrollFunctions
    // method.
    binding.setVariable("tarifaIsr", new ClosureWrapper(p::getIsrTariff));
    binding.setVariable("tarifaSubsidio", new ClosureWrapper(p::getSubsidyTariff));
    binding.setVariable("subsidioDecreto2024", new ClosureWrapper(p::getSubsidy2024));
    binding.setVariable("salarioMinimo", new ClosureWrapper(p::getMinimumWage));
    binding.setVariable("uma", new ClosureWrapper(p::getUma));
    binding.setVariable("esFestivo", new ClosureWrapper(p::isHoliday));
    binding.setVariable("empleado", new ClosureWrapper(p::getEmpleado));
    binding.setVariable("sd", new ClosureWrapper(p::getSueldoDiario));
    binding.setVariable("sdi", new ClosureWrapper(p::getSalarioIntegrado));
    binding.setVariable("sbc", new ClosureWrapper(p::getSalarioBaseCotizacion));
    binding.setVariable("primaRiesgo", new ClosureWrapper(p::getPrimaRiesgo));
    binding.setVariable("rol", new ClosureWrapper(p::getRolAsistencia));
    binding.setVariable("asistencia", new ClosureWrapper(p::getAsistencia));
    binding.setVariable("tiempoExtra", new ClosureWrapper(p::getTiempoExtra));
    binding.setVariable("esVacaciones", new ClosureWrapper(p::esVacaciones));
    binding.setVariable("vacacionesDisfrutadas", new ClosureWrapper(
        p::getPagoVacacionesDisfrutadas));
    binding.setVariable("vacacionesTrabajadas", new ClosureWrapper(
        p::getPagoVacacionesTrabajadas));
    binding.setVariable("primaVacacional", new ClosureWrapper(p::getPagoPrimaVacacional));
    binding.setVariable("incidencias", new ClosureWrapper(p::sumIncidencias));
    binding.setVariable("prestamos", new ClosureWrapper(p::getPrestamos));
    binding.setVariable("calcularAbono", new ClosureWrapper(p::calcularAbono));
    binding.setVariable("compensacion", new ClosureWrapper(p::getCompensacionIsrFavor));
    binding.setVariable("ajusteMensual", new ClosureWrapper(p::getAjusteMensual));
    binding.setVariable("pagarVacaciones", new ClosureWrapper(p::addPagoVacaciones));
    binding.setVariable("pagarPrimaVacacional", new ClosureWrapper(p::addPagoPrimaVacacional));
    binding.setVariable("actualizarPagoVacaciones", new ClosureWrapper(p::addDias));
    binding.setVariable("agregarPercepcion", new ClosureWrapper(p::addPercepcion));
    binding.setVariable("agregarDeduccion", new ClosureWrapper(p::addDeduccion));
    binding.setVariable("agregarIncapacidad", new ClosureWrapper(p::addIncapacidad));
    binding.setVariable("agregarHoraExtra", new ClosureWrapper(p::addHoraExtra));
    binding.setVariable("agregarMetadato", new ClosureWrapper(p::addMetadato));
    binding.setVariable("agregarMetadatoImss", new ClosureWrapper(p::addDetalleImss));
    binding.setVariable("crearCompensacion", new ClosureWrapper(p::addCompensacion));
    binding.setVariable("crearAbono", new ClosureWrapper(p::addAbonoPrestamo));
    binding.setVariable("registrarFondoAhorro", new ClosureWrapper(p::addFondoAhorro));
    binding.setVariable("registrarCajaAhorro", new ClosureWrapper(p::addCajaAhorro));
    binding.setVariable("setCfdi", new ClosureWrapper(p::setCfdi));

    // The $-prefixed variables are read-only period facts computed above. They are the same for
    // every employee evaluated in this run.
    binding.setVariable("$Anio", anioBG);
    binding.setVariable("$Mes", NumericUtils.newBg(mesActual));
    binding.setVariable("$Periodo", periodoBG);
    binding.setVariable("$Periodicidad", periodicidad);
    binding.setVariable("$DiasPeriodo", diasPeriodo);
    binding.setVariable("$FechaInicioPeriodo", periodoNomina.getInicio());
    binding.setVariable("$FechaTerminoPeriodo", periodoNomina.getTermino());
    binding.setVariable("$PeriodoInicialMes", periodoInicialMes);
    binding.setVariable("$PeriodoFinalMes", periodoFinalMes);
    binding.setVariable("$PeriodoInicialBimestre", periodoInicialBimestre);
    binding.setVariable("$PeriodoFinalBimestre", periodoFinalBimestre);
    binding.setVariable("$FechaInicioMesCalendario", inicioMesCalendario);
    binding.setVariable("$FechaTerminoMesCalendario", terminoMesCalendario);
    binding.setVariable("$FechaInicioBimestreCalendario", inicioMesInicialBimestre);
    binding.setVariable("$FechaTerminoBimestreCalendario", finMesSiguienteBimestre);
    binding.setVariable("$NumeroDiasPeriodo", numeroDiasPeriodoBG);
    binding.setVariable("$NumeroDiasMesCalendario", diasMesCalendarioBG);
    binding.setVariable("$NumeroDiasBimestreCalendario", diasBimestreCalendarioBG);
    binding.setVariable("$NumeroPeriodosParaFinMes", periodoNumeroPeriodosParaFinMesBG);
    binding.setVariable("$NumeroPeriodosTotalesMes", periodoNumeroPeriodosTotalesMesBG);
    binding.setVariable("$NumeroPeriodosParaFinBimestre", periodoNumeroPeriodosParaFinBimestreBG);
    binding.setVariable("$NumeroPeriodosTotalesBimestre", periodoNumeroPeriodosTotalesBimestreBG);
    binding.setVariable("$DesgloceDia7Quincenales", desgloceDia7);
    binding.setVariable("$PrevSocialNoDescontarFaltasIncapacidades", noDescontarFaltas);
    binding.setVariable("$PrevSocialIncluirDescansosFestivosTrabajados", incluirDescansos);
    binding.setVariable("$RealizarAjusteMensualSubsidio", ajusteSubsidio);
    binding.setVariable("$RealizarAjusteMensualIsr", ajusteIsr);
    binding.setVariable("$EsSubsidioDecreto2024", esPeriodoSubsidio2024);

    // One shell and one Binding serve all employees. Variables a script assigns without a
    // declaration are stored in the shared Binding and are still set when the next employee is
    // evaluated.
    GroovyShell shell = new GroovyShell(binding);
    BigDecimal totalNomina = NumericUtils.ZERO;

    for (EmpleadoNominaDto e : empleados) {
      ReciboNomina n = new ReciboNomina(e);
      // The "<Usar Predeterminado>" series resolves to the company or global default chosen
      // earlier. Payment form and method are fixed values; conditions and account are empty.
      n.setSerie("<Usar Predeterminado>".equals(e.getCfdiSerie()) ? seriePredeterminada
          : e.getCfdiSerie());
      n.setFechaPago(fechaPago);
      n.setFormaPago(DescriptionCatalog.toKey(PaymentFormCatalog.toBeDefined));
      n.setCondicionesPago("");
      n.setMetodoPago(DescriptionCatalog.toKey(PaymentCatalog.SINGLE_PAYMENT));
      n.setCuentaPago("");

      // The receipt goes into entries before evaluation, so on replay it is processed ahead of
      // that employee's concept records.
      entries.add(n);
      // Tells the functions object which employee and receipt the following closure calls belong
      // to.
      p.setEmpleado(e, n);

      // Posición en el arreglo de entradas en el cual inician los movimientos del
      // empleado
      int fromEntries = entries.size();

      // Assimilated regimes run the assimilated formula and everyone else the payroll formula. The
      // script's last value must be a BigDecimal, otherwise the cast throws.
      BigDecimal importe = (BigDecimal) shell
          .evaluate(PerceptionTypeCatalog2.isAssimilated(e.getRegimenFiscal())
              ? asimilablesText
              : nominaText);
      totalNomina = NumericUtils.bgAdd(totalNomina, importe);
      n.setImporte(importe);

      // Posición en el arreglo de entradas en el cual finalizan los movimientos del
      // empleado
      int endEntries = entries.size();

      // Se necesita el acumulado de percepciones o deducciones para el empleado segun
      // la tabla
      // del ISN para el estado
      if (NumericUtils.gtZero(e.getTasaIsn()) && percepcionesIsn.size() > 0) {

        // Iterar sumando las percepciones que gravan ISN y restando las deducciones
        // configuradas
        BigDecimal baseIsn = NumericUtils.ZERO;
        // Only this employee's non-virtual concept records count. Example: configured perceptions
        // of 8,000 and 2,000 and a configured deduction of 500 give a base of 9,500.
        for (int i = fromEntries; i < endEntries; i++) {
          if (entries.get(i) instanceof RegistroConcepto == false) {
            continue;
          }

          RegistroConcepto reg = (RegistroConcepto) entries.get(i);
          if (reg.getConcepto().isVirtual()) {
            continue;
          }

          // Validar el monto de las percepciones que gravan ISN
          if ("Percepcion".equals(reg.getConcepto().getTipo())
              && percepcionesIsn.contains(reg.getConcepto().getSatClave())) {
            baseIsn = NumericUtils.bgAdd(baseIsn, reg.getImporteGravado(), reg.getImporteExento());
          }
          // Restando las deducciones que no gravan
          else if ("Deduccion".equals(reg.getConcepto().getTipo())
              && deduccionesIsn.contains(reg.getConcepto().getSatClave())) {
            baseIsn = NumericUtils.bgDel(baseIsn, reg.getImporteGravado(), reg.getImporteExento());
          }

        }

        // The rate is applied to the base and rounded to two decimals. The result is stored as
        // "ISN" metadata; no concept record is created for it.
        BigDecimal amount = CfdiReportUtils
            .round2(NumericUtils.bgAmountOfPercent(baseIsn, e.getTasaIsn()));

        entries.add(new MetadatoCalculo(e, "ISN", amount.toString()));
      }

    }

    // A new header starts with the grand total of this run and the employee count; the schema name
    // is recorded as its creator.
    if (calculo == null) {
      /* Generación del cálculo de nómina */
      calculo = new CalculoNominaDto();
      calculo.setCreacion(LocalDateTime.now());
      calculo.setCreador(getSchemaName());
      calculo.setTipo("Regular");
      calculo.setAnio(anio);
      calculo.setPeriodo(numeroPeriodo);
      calculo.setPeriodicidad(periodicidad);
      calculo.setInicio(periodoNomina.getInicio());
      calculo.setTermino(periodoNomina.getTermino());
      calculo.setPago(fechaPago);
      calculo.setTotal(totalNomina);
      calculo.setAjusteSubsidio(ajusteSubsidio);
      calculo.setAjusteIsr(ajusteIsr);
      calculo.setEmpleados(empleados.size());
      calculo.setTimbrado(NumericUtils.ZERO);

      // Only a saving run draws an id from the sequence and inserts the row. A simulation returns
      // the header without an id from the sequence.
      if (guardar) {
        calculo.setId(queryInt(Query.fromSequence(getConnectionProvider().getEmpresaId(), "cofac_sequence")));

        executeUpdate2(Query.insert(getConnectionProvider().getEmpresaId(), "calculonomina")
            .addValue("id", calculo.getId())
            .addValue("creacion", calculo.getCreacion())
            .addValue("creador", calculo.getCreador())
            .addValue("tipo", calculo.getTipo())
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
      // On a continuation, the payment date is written only if it differs, and the new run's total
      // is added to the stored total.
      Query q = Query.update(getConnectionProvider().getEmpresaId(), "calculonomina");
      if (Helper.isDiff(calculo.getPago(), fechaPago)) {
        calculo.setPago(fechaPago);
        q.addValue("pago", calculo.getPago());
      }

      calculo.setTotal(NumericUtils.bgAdd(calculo.getTotal(), totalNomina));
      q.addValue("total", calculo.getTotal());

      // In a simulation the row is not updated, but the returned header still shows the combined
      // total.
      if (guardar) {
        q.add(Restrictions.eq("id", calculo.getId()));
        executeUpdate2(q);
      }
    }

    if (guardar) {
      // The entries are replayed in the order they were produced. Receipts, concept records,
      // salary updates and other actions are persisted through the context, which holds this DAO
      // and the calculation.
      ContextoNomina context = new ContextoNomina(getJdbcTemplate(), this, calculo);
      for (Accion a : (List<Accion>) (List) entries) {
        a.accept(context);
      }

      // Marcando los días de vacaciones como pagados correctamente
      empresaData.vacacionesDao().recalculate(context.getIds());
    }

    List<CfdiNominaDto> cfdis = new ArrayList<>();
    List<RegistroNominaDto> registros = new ArrayList<>();
    List<MetadatoCalculoNominaDto> metadatos = new ArrayList<>();

    // Builds the returned view from the entries. Records with zero exempt and zero taxable amounts
    // are left out unless marked as forced. Receipts appear only when they carry a receipt DTO.
    for (EntryConsumer e : entries) {
      if (e instanceof RegistroConcepto) {
        RegistroConcepto rc = (RegistroConcepto) e;
        if (NumericUtils.eqZero(rc.getImporteExento())
            && NumericUtils.eqZero(rc.getImporteGravado()) && rc.isForzado() == false) {
          continue;
        }

        RegistroNominaDto r = new RegistroNominaDto();
        r.setCalculoId(calculo.getId());
        r.setEmpleadoId(rc.getEmpleado().getId());
        r.setEmpleadoNumero(rc.getEmpleado().getNumero());
        r.setPersonaId(rc.getEmpleado().getPersonaId());
        r.setPersonaNombre(rc.getEmpleado().getPersonaNombre());
        r.setConcepto(rc.getConcepto().getClave());
        r.setConceptoTipo(rc.getConcepto().getTipo());
        r.setConceptoDescripcion(rc.getConcepto().getDescripcion());
        r.setConceptoVirtual(rc.getConcepto().isVirtual());
        r.setConceptoSatClave(rc.getConcepto().getSatClave());
        r.setImporteExento(rc.getImporteExento());
        r.setImporteGravado(rc.getImporteGravado());
        registros.add(r);
      } else if (e instanceof ReciboNomina) {
        ReciboNomina tmp = (ReciboNomina) e;
        if (tmp.getNomina() != null) {
          cfdis.add(tmp.getNomina());
        }
      } else if (e instanceof MetadatoCalculo) {
        MetadatoCalculo tmp = (MetadatoCalculo) e;

        MetadatoCalculoNominaDto meta = new MetadatoCalculoNominaDto();
        meta.setEmpleadoId(tmp.getEmpleado().getId());
        meta.setEmpleadoNumero(tmp.getEmpleado().getNumero());
        meta.setMetadato(tmp.getMetadato());
        meta.setValor(tmp.getValor());
        metadatos.add(meta);
      }
    }

    ResultadoCalculoNominaDto r = new ResultadoCalculoNominaDto();
    r.setCalculoDto(calculo);
    r.setCfdis(cfdis);
    r.setRegistros(registros);
    r.setMetadatos(metadatos);

    return r;
  }

  @Override
  @SuppressWarnings({"unchecked", "rawtypes"})
  public void deletePayroll(int payrollCalculationId) {
    Assert.isTrue(payrollCalculationId > 0, "El id del cálculo es inválido");

    // Obteniendo el cálculo de nómina con el identificador proporcionado
    CalculoNominaDto calculo = findOne(CollectionUtils.toList(FilterFactory.eq("e.id", payrollCalculationId)));
    Assert.notNull(calculo, "El cálculo no existe con el id proporcionado");

    // Validar que el periodo no haya sido timbrado
    List<CfdiNominaDto> cfdis = findPayrollCfdis(calculo.getId());
    BigDecimal total = NumericUtils.ZERO;
    Map<Integer, CfdiNominaDto> cfdiPorIngreso = new HashMap<>();
    List<Integer> ingresoIds = new ArrayList<>();
    // A receipt with a non-zero XML id is stamped and blocks the deletion. Receipts are indexed by
    // employee, and their income ids are collected so the incomes can be removed at the end.
    for (CfdiNominaDto c : cfdis) {

      Assert.isTrue(c.getIngresoXmlId() == 0,
          "Existen CFDI's timbrados vigentes, debe cancelarlos primero");

      total = NumericUtils.bgAdd(total, c.getImporte());
      cfdiPorIngreso.put(c.getEmpleadoId(), c);

      if (c.getIngresoId() > 0) {
        ingresoIds.add(c.getIngresoId());
      }
    }

    /* Eliminando las vacaciones seleccionadas en el periodo */
    if (calculo.getPeriodo() < 60) {
      List vacacionesFilters = CollectionUtils.toList(FilterFactory.eq("e.calculopago_id", calculo.getId()));
      VacationService vs = empresaData.vacacionesDao();
      List<PagoVacacionesDto> vacacionesPagadas = vs.searchVacationPayments(vacacionesFilters, null, -1, -1);
      Map<Integer, VacacionesDto> vacaciones = new HashMap<>();
      Set<Integer> vacacionesIds = new HashSet<>();
      for (PagoVacacionesDto v : vacacionesPagadas) {
        if (vacaciones.containsKey(v.getVacacionesId()) == false) {
          VacacionesDto item = vs.findOne(Filters.on().eq("e.id", v.getVacacionesId()).get());
          vacaciones.put(v.getVacacionesId(), item);
        }

        VacacionesDto item = vacaciones.get(v.getVacacionesId());

        executeUpdate2(Query.update(getConnectionProvider().getEmpresaId(), "pagovacaciones")
            .addValue("importepago", NumericUtils.ZERO)
            .addValue("calculopago_id", null)
            .add(Restrictions.eq("id", v.getId())));

        vacacionesIds.add(item.getId());
      }

      /* Eliminando las primas vacacionales en el periodo */
      List<PagoPrimaVacacionalDto> primasVacPagadas = vs.searchVacationBonuses(vacacionesFilters, null, -1, -1);
      for (PagoPrimaVacacionalDto p : primasVacPagadas) {
        if (vacaciones.containsKey(p.getVacacionesId()) == false) {
          VacacionesDto item = vs.findOne(Filters.on().eq("e.id", p.getVacacionesId()).get());
          vacaciones.put(p.getVacacionesId(), item);

        }

        VacacionesDto item = vacaciones.get(p.getVacacionesId());

        executeUpdate2(Query.update(getConnectionProvider().getEmpresaId(), "pagoprimavacacional")
            .addValue("importepago", NumericUtils.ZERO)
            .addValue("calculopago_id", null)
            .add(Restrictions.eq("id", p.getId())));

        vacacionesIds.add(item.getId());
      }

      /* Marcando los días de vacaciones como pendientes */
      empresaData.vacacionesDao().recalculate(vacacionesIds);
    }

    /* Liberando o eliminando las compensaciones relacionadas con el cálculo */
    List<CompensacionNominaDto> compensaciones = findCompensations(payrollCalculationId, (List<Integer>) null);
    for (CompensacionNominaDto c : compensaciones) {

      // Si el recibo del empleado tiene ingreso se desvincula la compensación, si no
      // se elimina
      if (cfdiPorIngreso.containsKey(c.getEmpleadoId())
          && cfdiPorIngreso.get(c.getEmpleadoId()).getIngresoId() > 0) {
        executeUpdate2(Query.update(getConnectionProvider().getEmpresaId(), "compensacionnomina")
            .addValue("calculo_id", null)
            .add(Restrictions.eq("id", c.getId())));
      } else {
        executeUpdate2(Query.delete(getConnectionProvider().getEmpresaId(), "compensacionnomina").add(
            Restrictions.eq("id", c.getId())));
      }

      empresaData.calculoAnualNominaDao().refreshCompensacion(c.getAnio(), c.getEmpleadoId());
    }

    // Loan and contribution movements are undone before the child rows and the header are deleted.
    empresaData.movimientoNominaDao().applyLoanToPayroll(calculo);

    // Eliminando metadatos del cálculo
    executeUpdate2(Query.delete(getConnectionProvider().getEmpresaId(), "metadatocalculonomina").add(
        Restrictions.eq("calculo_id", calculo.getId())));

    // Eliminando las incapacidades relacionadas con el cálculo
    executeUpdate2(Query.delete(getConnectionProvider().getEmpresaId(), "cfdiincapacidadnomina").add(
        Restrictions.eq("calculo_id", calculo.getId())));

    // Eliminando las horas extras relacionadas con el cálculo
    executeUpdate2(Query.delete(getConnectionProvider().getEmpresaId(), "cfdihoraextranomina").add(
        Restrictions.eq("calculo_id", calculo.getId())));

    // Eliminando los recibos de nómina relacionados con el cálculo
    executeUpdate2(Query.delete(getConnectionProvider().getEmpresaId(), "cfdinomina").add(
        Restrictions.eq("calculo_id", calculo.getId())));

    // Eliminando los registros de conceptos del cálculo
    executeUpdate2(Query.delete(getConnectionProvider().getEmpresaId(), "registronomina").add(
        Restrictions.eq("calculo_id", calculo.getId())));

    // Eliminnando el cálculo de nómina
    executeUpdate2(Query.delete(getConnectionProvider().getEmpresaId(), "calculonomina")
        .add(Restrictions.eq("id", calculo.getId())));

    // Eliminando los ingresos no timbrados; si falla se marcan como cancelados
    if (ingresoIds.size() > 0) {
      // Re-reads the collected incomes, highest folio first, and requires all of them to still
      // exist.
      List<Integer> ingresosExistentes = queryIntegers(
          Query.select(getConnectionProvider().getEmpresaId(), "ingreso as e")
              .setProjection(Projections.property("e.id"))
              .add(Restrictions.in("e.id", ingresoIds))
              .sortDesc("e.folio"));

      Assert.isTrue(ingresoIds.size() == ingresosExistentes.size(),
          "Error interno, el resultado de los ingresos no es igual a los consultados");

      IncomeDao dao = empresaData.ingresoDao();
      final Date now = new Date();
      // Each income is deleted. If deletion throws, the income is marked "Cancelado" with the
      // current date instead, and the loop continues.
      for (Integer i : ingresosExistentes) {
        try {
          dao.deleteIncome(i);
        } catch (Exception e) {
          // Marcando el ingreso como cancelado por haber fallado la eliminación
          empresaData.ingresoDao().setDate(i, "Cancelado", now);
        }
      }
    }
  }

  @Override
  public void addPayrollRecord(RegistroNominaDto dto) {
    int id = queryInt(Query.fromSequence(getConnectionProvider().getEmpresaId(), "cofac_sequence"));
    Query q = Query.insert(getConnectionProvider().getEmpresaId(), "registronomina")
        .addValue("id", id)
        .addValue("calculo_id", dto.getCalculoId())
        .addValue("empleado_id", dto.getEmpleadoId())
        .addValue("concepto", dto.getConcepto())
        .addValue("conceptodescripcion", dto.getConceptoDescripcion())
        .addValue("conceptotipo", dto.getConceptoTipo())
        .addValue("conceptovirtual", dto.isConceptoVirtual())
        .addValue("conceptosatclave", dto.getConceptoSatClave())
        .addValue("importeexento", dto.getImporteExento())
        .addValue("importegravado", dto.getImporteGravado());

    dto.setId(id);
    executeUpdate2(q);
  }

  @Override
  public void setPayrollMetadata(int calculoId, MetadatoCalculoNominaDto dto) {
    Query q = Query.insert(getConnectionProvider().getEmpresaId(), "metadatocalculonomina")
        .addValue("calculo", "CalculoNomina")
        .addValue("calculo_id", calculoId)
        .addValue("empleado_id", dto.getEmpleadoId())
        .addValue("metadato", dto.getMetadato())
        .addValue("valor", dto.getValor());

    executeUpdate2(q);
  }

  @Override
  public void setCompensation(int calculoId, CompensacionNominaDto dto) {
    int id = queryInt(Query.fromSequence(getConnectionProvider().getEmpresaId(), "cofac_sequence"));

    Query q = Query.insert(getConnectionProvider().getEmpresaId(), "compensacionnomina")
        .addValue("id", id)
        .addValue("empleado_id", dto.getEmpleadoId())
        .addValue("calculo_id", calculoId)
        .addValue("nomina_id", null)
        .addValue("anio", dto.getAnio())
        .addValue("saldofavor", dto.getSaldoFavor())
        .addValue("monto", dto.getMonto())
        .addValue("remanente", dto.getRemanente());

    executeUpdate2(q);

    empresaData.calculoAnualNominaDao().refreshCompensacion(dto.getAnio(), dto.getEmpleadoId());
  }

  @Override
  public void stampPayrollCfdi(CfdiNominaDto dto) {
    int id = queryInt(Query.fromSequence(getConnectionProvider().getEmpresaId(), "cofac_sequence"));
    Query q = Query.insert(getConnectionProvider().getEmpresaId(), "cfdinomina")
        .addValue("id", id)
        .addValue("calculo_id", dto.getCalculoId())
        .addValue("empleado_id", dto.getEmpleadoId())
        .addValue("diaspagados", dto.getDiasPagados())
        .addValue("antiguedad", dto.getAntiguedad())
        .addValue("serie", dto.getSerie())
        .addValue("fechapago", dto.getFechaPago())
        .addValue("formapago", dto.getFormaPago())
        .addValue("condicionespago", dto.getCondicionesPago())
        .addValue("metodopago", dto.getMetodoPago())
        .addValue("cuentapago", dto.getCuentaPago())
        .addValue("importe", dto.getImporte())
        .addValue("ingreso_id", null);

    dto.setId(id);
    executeUpdate2(q);
  }

  @Override
  public void stampOvertimeCfdi(CfdiHoraExtraNominaDto dto) {
    int id = queryInt(Query.fromSequence(getConnectionProvider().getEmpresaId(), "cofac_sequence"));
    Query q = Query.insert(getConnectionProvider().getEmpresaId(), "cfdihoraextranomina")
        .addValue("id", id)
        .addValue("calculo_id", dto.getCalculoId())
        .addValue("empleado_id", dto.getEmpleadoId())
        .addValue("dias", dto.getDias())
        .addValue("tipo", dto.getTipo())
        .addValue("horas", dto.getHoras())
        .addValue("importe", dto.getImporte());

    dto.setId(id);
    executeUpdate2(q);
  }

  @Override
  public void stampDisabilityCfdi(CfdiIncapacidadNominaDto dto) {
    int id = queryInt(Query.fromSequence(getConnectionProvider().getEmpresaId(), "cofac_sequence"));
    Query q = Query.insert(getConnectionProvider().getEmpresaId(), "cfdiincapacidadnomina")
        .addValue("id", id)
        .addValue("calculo_id", dto.getCalculoId())
        .addValue("empleado_id", dto.getEmpleadoId())
        .addValue("dias", dto.getDias())
        .addValue("tipo", dto.getTipo())
        .addValue("descuento", dto.getDescuento());

    dto.setId(id);
    executeUpdate2(q);
  }

  @Override
  public void applyLoanDeduction(CalculoNominaDto calculo, EmpleadoNominaDto empleado,
      PrestamoNominaDto prestamo,
      BigDecimal monto, BigDecimal interes) {
    MovimientoNominaDto m = new MovimientoNominaDto();
    m.setEmpleadoId(empleado.getId());
    m.setCalculoNominaId(calculo.getId());
    m.setPrestamoId(prestamo.getId());
    m.setControl("Préstamo");
    m.setTipo("Abono");
    m.setFecha(calculo.getTermino());
    m.setMontoUno(monto);
    m.setMontoDos(NumericUtils.ZERO);
    m.setInteres(interes);
    m.setAnio(calculo.getAnio());
    m.setMes(0);
    m.setPeriodo(calculo.getPeriodo());
    m.setComentarios(String.format("Abono realizado vía nómina"));
    empresaData.movimientoNominaDao().saveLoanMovement(m);

    // Actualizando el préstamo
    empresaData.prestamoNominaDao().updateLoan(prestamo);
  }

  @Override
  public void applyEmployeeDeduction(CalculoNominaDto calculo, EmpleadoNominaDto empleado,
      String control,
      String tipo, BigDecimal montoUno, BigDecimal montoDos) {
    MovimientoNominaDto m = new MovimientoNominaDto();
    m.setEmpleadoId(empleado.getId());
    m.setCalculoNominaId(calculo.getId());
    m.setControl(control);
    m.setTipo(tipo);
    m.setFecha(calculo.getTermino());
    m.setMontoUno(montoUno);
    m.setMontoDos(montoDos);
    m.setInteres(NumericUtils.ZERO);
    m.setAnio(calculo.getAnio());
    m.setMes(0);
    m.setPeriodo(calculo.getPeriodo());
    m.setComentarios(String.format("Aportación realizada vía nómina"));
    empresaData.movimientoNominaDao().saveLoanMovement(m);
  }

  @Override
  public void notifyPayrollRecipients(List<Integer> idsCfdi, String serie, String formaPago,
      String condicionesPago,
      String metodoPago, String cuentaPago) {
    Assert.notEmpty(idsCfdi, "El listado de CFDI's a modificar está vacío");

    Query q = Query.update(getConnectionProvider().getEmpresaId(), "cfdinomina");
    if ("<Utilizar Actual>".equals(serie) == false) {
      q.addValue("serie", serie);
    }

    if ("<Utilizar Actual>".equals(formaPago) == false) {
      q.addValue("formapago", formaPago);
    }

    if ("<Utilizar Actual>".equals(condicionesPago) == false) {
      q.addValue("condicionespago", condicionesPago);
    }

    if ("<Utilizar Actual>".equals(metodoPago) == false) {
      q.addValue("metodopago", metodoPago);
    }

    if ("<Utilizar Actual>".equals(cuentaPago) == false) {
      q.addValue("cuentapago", cuentaPago);
    }

    if (q.getValues().size() > 0) {
      q.add(Restrictions.in("id", idsCfdi));
      executeUpdate2(q);
    }
  }

  @Override
  public CfdiCanceladoNominaDto cancelPayrollCfdi(int cfdiId, String motivo) {
    CfdiNominaDto cfdi = getPayrollCfdi(cfdiId);
    Assert.notNull(cfdi, "El CFDI no existe con el id proporcionado");

    CalculoNominaDto calculo = findOne(CollectionUtils.toList(FilterFactory.eq("e.id", cfdi.getCalculoId())));

    String cancelo = getSchemaName();
    CfdiCanceladoNominaDto canceladoActual = null;

    // Only a stamped receipt gets a cancellation record. Reason 01 (related substitute) skips the
    // income call, and a SatGeneralError from it is ignored so the local cleanup still runs.
    if (cfdi.getIngresoXmlId() > 0) {
      if (CancelReasonCatalog.ISSUED_WITH_ERRORS_RELATED.getName().equals(motivo) == false) {
        try {
          empresaData.ingresoDao().setFlags(cfdi.getIngresoId(), motivo, "", false);
        } catch (SatGeneralError e) {
          // Se ignora el error de la cancelación
        }
      }

      // The cancellation row takes a sequence id and copies the period from the calculation and
      // the employee and income data from the receipt.
      int newId = queryInt(Query.fromSequence(getConnectionProvider().getEmpresaId(), "cofac_sequence"));

      canceladoActual = new CfdiCanceladoNominaDto();
      canceladoActual.setId(newId);
      canceladoActual.setAnio(calculo.getAnio());
      canceladoActual.setPeriodo(calculo.getPeriodo());
      canceladoActual.setPeriodicidad(calculo.getPeriodicidad());
      canceladoActual.setEmpleadoId(cfdi.getEmpleadoId());
      canceladoActual.setEmpleadoNumero(cfdi.getEmpleadoNumero());
      canceladoActual.setPersonaId(cfdi.getPersonaId());
      canceladoActual.setPersonaNombre(cfdi.getPersonaNombre());
      canceladoActual.setCancelacion(LocalDateTime.now());
      canceladoActual.setCancelo(cancelo);
      canceladoActual.setIngresoId(cfdi.getIngresoId());
      canceladoActual.setIngresoTotal(cfdi.getImporte());
      canceladoActual.setIngresoUuid(cfdi.getIngresoUuid());
      canceladoActual.setIngresoXmlId(cfdi.getIngresoXmlId());

      executeUpdate2(Query.insert(getConnectionProvider().getEmpresaId(), "cfdicanceladonomina")
          .addValue("id", canceladoActual.getId())
          .addValue("anio", canceladoActual.getAnio())
          .addValue("periodo", canceladoActual.getPeriodo())
          .addValue("periodicidad", canceladoActual.getPeriodicidad())
          .addValue("empleado_id", canceladoActual.getEmpleadoId())
          .addValue("cancelacion", canceladoActual.getCancelacion())
          .addValue("cancelo", canceladoActual.getCancelo())
          .addValue("ingreso_id", canceladoActual.getIngresoId())
          .addValue("motivo", motivo));
    }

    /* Eliminando las vacaciones seleccionadas en el periodo */
    Set<Integer> vacacionesIds = new HashSet<>();
    List<PagoVacacionesDto> vacacionesPagadas = empresaData.vacacionesDao().searchVacationPayments(
        CollectionUtils.toList(FilterFactory.eq("v.empleado_id", cfdi.getEmpleadoId()),
            FilterFactory.eq("e.calculopago_id", calculo.getId()),
            FilterFactory.eqOp("v.version", "empl.version")),
        CollectionUtils.toList(Order.asc("e.fechainicio")), -1, -1);

    if (vacacionesPagadas.size() > 0) {
      for (PagoVacacionesDto v : vacacionesPagadas) {
        VacacionesDto item = empresaData.vacacionesDao()
            .findOne(Filters.on().eq("e.id", v.getVacacionesId()).get());

        executeUpdate2(Query.update(getConnectionProvider().getEmpresaId(), "pagovacaciones")
            .addValue("importepago", NumericUtils.ZERO)
            .addValue("calculopago_id", null)
            .add(Restrictions.eq("id", v.getId())));

        vacacionesIds.add(item.getId());
      }
    }

    /* Eliminando las primas vacacionales en el periodo */
    List<PagoPrimaVacacionalDto> primasVacacionalesPagadas = empresaData.vacacionesDao()
        .searchVacationBonuses(CollectionUtils.toList(
            FilterFactory.eq("vac.empleado_id", cfdi.getEmpleadoId()),
            FilterFactory.eq("e.calculopago_id", calculo.getId()),
            FilterFactory.eqOp("vac.version", "empl.version")), null, -1, -1);

    if (primasVacacionalesPagadas.size() > 0) {
      for (PagoPrimaVacacionalDto p : primasVacacionalesPagadas) {
        VacacionesDto item = empresaData.vacacionesDao()
            .findOne(Filters.on().eq("e.id", p.getVacacionesId()).get());

        executeUpdate2(Query.update(getConnectionProvider().getEmpresaId(), "pagoprimavacacional")
            .addValue("importepago", NumericUtils.ZERO)
            .addValue("calculopago_id", null)
            .add(Restrictions.eq("id", p.getId())));

        vacacionesIds.add(item.getId());
      }
    }

    /* Marcando los días de vacaciones como pendientes */
    empresaData.vacacionesDao().recalculate(vacacionesIds);

    // Eliminando el movimiento en cuenta individual relacionado con el recibo de
    // nómina.
    empresaData.movimientoNominaDao().linkLoanCfdi(cfdi, calculo);

    // Eliminando metadatos del cálculo
    executeUpdate2(Query.delete(getConnectionProvider().getEmpresaId(), "metadatocalculonomina")
        .add(Restrictions.eq("calculo_id", calculo.getId()))
        .add(Restrictions.eq("empleado_id", cfdi.getEmpleadoId())));

    // Eliminando las incapacidades relacionados con el calculo y empleado
    executeUpdate2(Query.delete(getConnectionProvider().getEmpresaId(), "cfdiincapacidadnomina")
        .add(Restrictions.eq("calculo_id", cfdi.getCalculoId()))
        .add(Restrictions.eq("empleado_id", cfdi.getEmpleadoId())));

    // Eliminando las horas extras relacionadas
    executeUpdate2(Query.delete(getConnectionProvider().getEmpresaId(), "cfdihoraextranomina")
        .add(Restrictions.eq("calculo_id", cfdi.getCalculoId()))
        .add(Restrictions.eq("empleado_id", cfdi.getEmpleadoId())));

    // Eliminando el recibo de nómina como tal
    executeUpdate2(Query.delete(getConnectionProvider().getEmpresaId(), "cfdinomina")
        .add(Restrictions.eq("id", cfdiId)));

    // Eliminando el registro de conceptos de nómina para el empleado
    executeUpdate2(Query.delete(getConnectionProvider().getEmpresaId(), "registronomina")
        .add(Restrictions.eq("calculo_id", cfdi.getCalculoId()))
        .add(Restrictions.eq("empleado_id", cfdi.getEmpleadoId())));

    /* Liberando o eliminando la compensación del empleado en el cálculo */
    List<CompensacionNominaDto> compensaciones = findCompensations(cfdi.getCalculoId(),
        CollectionUtils.toList(cfdi.getEmpleadoId()));
    // Only the first compensation returned for the employee is released: unlinked if the receipt
    // has an income, deleted otherwise.
    if (compensaciones.size() > 0) {
      CompensacionNominaDto c = compensaciones.get(0);

      // Si el recibo tiene ingreso se desvincula la compensación, si no se elimina
      if (cfdi.getIngresoId() > 0) {
        executeUpdate2(Query.update(getConnectionProvider().getEmpresaId(), "compensacionnomina")
            .addValue("calculo_id", null)
            .add(Restrictions.eq("id", c.getId())));
      } else {
        executeUpdate2(Query.delete(getConnectionProvider().getEmpresaId(), "compensacionnomina").add(
            Restrictions.eq("id", c.getId())));
      }

      empresaData.calculoAnualNominaDao().refreshCompensacion(c.getAnio(), c.getEmpleadoId());
    }

    // Actualizar el total para el resumen del calculo de nómina
    executeUpdate2(Query.update(getConnectionProvider().getEmpresaId(), "calculonomina")
        .addValue("total", NumericUtils.bgDel(calculo.getTotal(), cfdi.getImporte()))
        .add(Restrictions.eq("id", calculo.getId())));

    // Sin timbrar, eliminando el ingreso relacionado
    if (cfdi.getIngresoXmlId() == 0 && cfdi.getIngresoId() > 0) {
      empresaData.ingresoDao().deleteIncome(cfdi.getIngresoId());
    }

    return canceladoActual;
  }

  @Override
  public int count(List<Filter> filters) {
    Query q = Query.select(getConnectionProvider().getEmpresaId(), "calculonomina as e")
        .setProjection(Projections.count("e.id"));

    applyFilters(q, filters);
    return queryInt(q);
  }

  @Override
  @SuppressWarnings("unchecked")
  public List<CalculoNominaDto> findPage(List<Filter> filters, List<Order> orders, int pageSize,
      int pageNumber) {
    Query q = Query.select(getConnectionProvider().getEmpresaId(), "calculonomina as e")
        .setProjection(Projections.createList()
            .add(Projections.property("e.id"))
            .add(Projections.property("e.creacion"))
            .add(Projections.property("e.creador"))
            .add(Projections.property("e.tipo"))
            .add(Projections.property("e.anio"))
            .add(Projections.property("e.periodo"))
            .add(Projections.property("e.periodicidad"))
            .add(Projections.property("e.inicio"))
            .add(Projections.property("e.termino"))
            .add(Projections.property("e.pago"))
            .add(Projections.property("e.total"))
            .add(Projections.property("e.ajustesubsidio"))
            .add(Projections.property("e.ajusteisr"))
            .add(Projections.sql("(select count(a.*) from []."
                + "cfdinomina as a where a.calculo_id = e.id)", "empleados"))
            .add(Projections.sql(
                "coalesce((select (sum(case when ing.xml_id is not null then 1 else 0 end)::decimal / count(a.id)::decimal) * 100.0 from []."
                    + "cfdinomina as a left join []."
                    + "ingreso ing on ing.id = a.ingreso_id where a.calculo_id = e.id), 0)",
                "timbrado"))
        )
        .setPageSize(pageSize)
        .setPageNumber(pageNumber);

    applyFilters(q, filters);
    applyOrders(q, orders);
    return queryList(q, new CalculoNominaRowMapper());
  }

  /**
   * Fetches with page size 0 and page number 0 and returns a single result or null.
   * calculatePayroll and deletePayroll use it to find an existing header.
   */
  public CalculoNominaDto findOne(List<Filter> filters) {
    List<CalculoNominaDto> results = findPage(filters, null, 0, 0);
    return singleOrNull(results);
  }

  @Override
  public List<RegistroNominaDto> searchPayrollRecords(List<Filter> filters, List<Order> orders,
      int pageSize, int pageNumber) {
    Query q = Query.select(getConnectionProvider().getEmpresaId(), "registronomina as e")
        .setProjection(Projections.createList()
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
            .add(Projections.property("e.importegravado"))
        )
        .leftJoin("empleadonomina as empl", "empl.id", "e.empleado_id")
        .leftJoin("persona as p", "p.id", "empl.persona_id")
        .setPageSize(pageSize)
        .setPageNumber(pageNumber);

    applyFilters(q, filters);
    applyOrders(q, orders);
    return queryList(q, new RegistroNominaRowMapper());
  }

  @Override
  @SuppressWarnings({"unchecked", "rawtypes"})
  public List<RegistroNominaDto> findPayrollRecords(int payrollCalculationId, List<String> employeeNumbers,
      List<String> concepts) {
    Assert.isTrue(payrollCalculationId > 0, "El id de cálculo es cero");
    List filters = CollectionUtils.toList(FilterFactory.eq("e.calculo_id", payrollCalculationId));
    // Indicando el filtro por número de empleado si fue solicitado
    if (employeeNumbers != null && employeeNumbers.size() > 0) {
      filters.add(FilterFactory.in("empl.numero", employeeNumbers));
    }
    if (concepts != null && concepts.size() > 0) {
      filters.add(FilterFactory.in("e.concepto", concepts));
    }
    return searchPayrollRecords(filters, null, -1, -1);
  }

  @Override
  public List<MetadatoCalculoNominaDto> searchPayrollMetadata(List<Filter> filters, List<Order> orders,
      int pageSize, int pageNumber) {
    Query q = Query.select(getConnectionProvider().getEmpresaId(), "metadatocalculonomina as e")
        .setProjection(Projections.createList()
            .add(Projections.property("e.calculo_id", "calculoId"))
            .add(Projections.property("empl.id", "empleadoId"))
            .add(Projections.property("empl.numero", "empleadoNumero"))
            .add(Projections.property("e.metadato"))
            .add(Projections.property("e.valor"))
        )
        .leftJoin("empleadonomina as empl", "empl.id", "e.empleado_id")
        .setPageSize(pageSize)
        .setPageNumber(pageNumber);

    applyFilters(q, filters);
    applyOrders(q, orders);
    return queryList(q, new MetadatoCalculoNominaMapper());
  }

  @Override
  @SuppressWarnings({"unchecked", "rawtypes"})
  public List<MetadatoCalculoNominaDto> findPayrollMetadata(List<Integer> payrollCalculationIds,
      List<Integer> employeeNumbers) {
    Assert.notEmpty(payrollCalculationIds, "Se requiere al menos un id de cálculo de nómina");
    List filters = CollectionUtils.toList(FilterFactory.eq("e.calculo", "CalculoNomina"),
        FilterFactory.in("e.calculo_id", payrollCalculationIds));
    // Indicando el filtro por número de empleado si fue solicitado
    if (employeeNumbers != null && employeeNumbers.size() > 0) {
      filters.add(FilterFactory.in("empl.numero", employeeNumbers));
    }
    List orders = CollectionUtils.toList(Order.asc("e.calculo_id"));
    return searchPayrollMetadata(filters, orders, -1, -1);
  }

  @Override
  public List<CompensacionNominaDto> findCompensations(int payrollCalculationId, List<Integer> employeeIds) {
    Assert.isTrue(payrollCalculationId > 0, "El id de cálculo es cero");
    Query q = Query.select(getConnectionProvider().getEmpresaId(), "compensacionnomina as e")
        .setProjection(Projections.createList()
            .add(Projections.property("e.id"))
            .add(Projections.property("e.empleado_id", "empleadoId"))
            .add(Projections.property("e.calculo_id", "calculoId"))
            .add(Projections.property("e.nomina_id", "nominaId"))
            .add(Projections.property("e.anio"))
            .add(Projections.property("e.saldofavor"))
            .add(Projections.property("e.monto"))
            .add(Projections.property("e.remanente"))
        )
        .add(Restrictions.eq("e.calculo_id", payrollCalculationId));
    // Indicando el filtro por id de empleado si fue solicitado
    if (employeeIds != null && employeeIds.size() > 0) {
      q.add(Restrictions.in("e.empleado_id", employeeIds));
    }
    return queryList(q, new CompensacionNominaRowMapper());
  }

  @Override
  public List<CfdiNominaDto> searchPayrollCfdis(List<Filter> filters, List<Order> orders, int pageSize, int pageNumber) {
    Query q = Query.select(getConnectionProvider().getEmpresaId(), "cfdinomina as e")
        .setProjection(Projections.createList()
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
            .add(Projections.property("i.enviado", "ingresoEnviado"))
        )
        .leftJoin("calculonomina as cal", "cal.id", "e.calculo_id")
        .leftJoin("empleadonomina as empl", "empl.id", "e.empleado_id")
        .leftJoin("persona as p", "p.id", "empl.persona_id")
        .leftJoin("ingreso as i", "i.id", "e.ingreso_id")
        .setPageSize(pageSize)
        .setPageNumber(pageNumber);

    applyFilters(q, filters);
    applyOrders(q, orders);
    return queryList(q, new CfdiNominaRowMapper());
  }

  @Override
  public List<CfdiNominaDto> findPayrollCfdis(int payrollCalculationId) {
    Assert.isTrue(payrollCalculationId > 0, "El id de cálculo es cero");
    return searchPayrollCfdis(FilterBuilders.eq("e.calculo_id", payrollCalculationId),
        CollectionUtils.toList(Order.asc("empl.numero")), -1, -1);
  }

  @Override
  public CfdiNominaDto getPayrollCfdi(int payrollCfdiId) {
    List<CfdiNominaDto> cfdis = searchPayrollCfdis(FilterBuilders.byId(payrollCfdiId), null, -1, -1);
    return singleOrNull(cfdis);
  }

  @Override
  public int countPayrollRecords(List<Filter> filters) {
    Query q = Query.select(getConnectionProvider().getEmpresaId(), "cfdicanceladonomina as e")
        .setProjection(Projections.count("e.id"))
        .leftJoin("empleadonomina as empl", "empl.id", "e.empleado_id")
        .leftJoin("persona as p", "p.id", "empl.persona_id")
        .leftJoin("ingreso as i", "i.id", "e.ingreso_id");

    applyFilters(q, filters);

    return queryInt(q);
  }

  @Override
  public List<CfdiCanceladoNominaDto> searchCanceledCfdis(List<Filter> filters, List<Order> orders, int pageSize,
      int pageNumber) {
    Query q = Query.select(getConnectionProvider().getEmpresaId(), "cfdicanceladonomina as e")
        .setProjection(Projections.createList()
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
            .add(Projections.property("e.motivo"))
        )
        .leftJoin("empleadonomina as empl", "empl.id", "e.empleado_id")
        .leftJoin("persona as p", "p.id", "empl.persona_id")
        .leftJoin("ingreso as i", "i.id", "e.ingreso_id");

    applyFilters(q, filters);
    applyOrders(q, orders);
    return queryList(q, new CfdiCanceladoNominaRowMapper());
  }

  @Override
  public CfdiCanceladoNominaDto findCanceledCfdiByFilter(List<Filter> filters) {
    return singleOrNull(searchCanceledCfdis(filters, null, -1, -1));
  }

  @SuppressWarnings("unchecked")
  public Object findAll(List filters) {
    return findOne(filters);
  }

  // Relanza la excepción sin declararla
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T) thrown;
  }

}
