package com.belnovio.cofac.nomina.persistence;

import static com.belnovio.common.querier.FilterFactory.eq;
import static com.belnovio.common.querier.FilterFactory.gt;
import static com.belnovio.common.querier.Order.asc;
import static com.belnovio.common.util.CollectionUtils.stringCommaToStringList;
import static com.belnovio.common.util.CollectionUtils.toList;
import static com.belnovio.common.util.LocalDateUtils.SimpleDateFormat;
import static com.belnovio.common.util.NumericUtils.ZERO;
import static com.belnovio.common.util.NumericUtils.newBg;

import com.belnovio.aux.catalog.CancelReasonCatalog;
import com.belnovio.aux.catalog.DescriptionCatalog;
import com.belnovio.aux.catalog.PaymentFormCatalog;
import com.belnovio.aux.catalog.OvertimeTypeCatalog;
import com.belnovio.aux.catalog.PaymentCatalog;
import com.belnovio.aux.catalog.PayrollConceptCatalog;
import com.belnovio.aux.catalog.PayrollTypeCatalog;
import com.belnovio.aux.catalog.PerceptionTypeCatalog;
import com.belnovio.aux.catalog.RelationTypeCatalog;
import com.belnovio.aux.catalog.PerceptionTypeCatalog2;
import com.belnovio.aux.error.SatGeneralError;
import com.belnovio.cofac.dao.BaseQueryDao;
import com.belnovio.cofac.Aux.payroll.formulas.EntryConsumer;
import com.belnovio.cofac.Aux.payroll.formulas.PayrollFormulaContext;
import com.belnovio.cofac.Aux.payroll.formulas.PayrollFormulas;
import com.belnovio.cofac.nomina.finiquito.operaciones.ConceptoFiniquito;
import com.belnovio.cofac.nomina.finiquito.operaciones.MetadatoFiniquito;
import com.belnovio.cofac.nomina.finiquito.operaciones.OperacionFiniquito;
import com.belnovio.cofac.nomina.finiquito.operaciones.FiniquitoContexto;
import com.belnovio.cofac.config.PropertyStore;
import com.belnovio.cofac.payroll.SeveranceService;
import com.belnovio.cofac.dao2.ConfiguracionDao;
import com.belnovio.cofac.mapper.nomina.CalculoFiniquitoRowMapper;
import com.belnovio.cofac.mapper.nomina.MetadatoCalculoNominaMapper;
import com.belnovio.cofac.mapper.nomina.RegistroFiniquitoMapper;
import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.cofac.util2.NominaCatalogs;
import com.belnovio.cofac.dto.common.ConceptoNominaDto;
import com.belnovio.cofac.dto.common.PeriodoNominaDto;
import com.belnovio.cofac.dto.empresa.CfdiRelacionadoDto;
import com.belnovio.cofac.dto.empresa.IngresoDto;
import com.belnovio.cofac.dto.empresa.nominas.CalculoFiniquitoDto;
import com.belnovio.cofac.dto.empresa.nominas.DeduccionDto;
import com.belnovio.cofac.dto.empresa.nominas.EmpleadoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.EventoSalarioDto;
import com.belnovio.cofac.dto.empresa.nominas.HoraExtraDto;
import com.belnovio.cofac.dto.empresa.nominas.MetadatoCalculoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.MovimientoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.NominaDto;
import com.belnovio.cofac.dto.empresa.nominas.PercepcionDto;
import com.belnovio.cofac.dto.empresa.nominas.PrestamoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.RegistroFiniquitoDto;
import com.belnovio.cofac.dto.empresa.nominas.support.AjusteMensualDto;
import com.belnovio.cofac.dto.empresa.nominas.support.ResultadoCalculoFiniquitoDto;
import com.belnovio.cofac.dto.global.UmaDto;
import com.belnovio.cofac.dto.global.fiscal.IsrRetencionesDto;
import com.belnovio.cofac.dto.global.fiscal.SubsidioEmpleo2024Dto;
import com.belnovio.cofac.spring.main.EmpresaDataContext;
import com.belnovio.cofac.spring.main.GlobalDataContext;
import com.belnovio.cofac.util.function.ClosureWrapper;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.Filters;
import com.belnovio.common.querier.Order;
import com.belnovio.common.querier.Orders;
import com.belnovio.common.util.LocalDateUtils;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.querier.Query;
import com.belnovio.querier.projection.Projections;
import com.belnovio.querier.restriction.Restrictions;

import groovy.lang.Binding;
import groovy.lang.GroovyShell;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.Month;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.Assert;

/**
 * Inherits the query helpers (queryInt, queryList, executeUpdate2, applyFilters) that run against
 * the current connection's schema; every id inserted by this class is drawn from cofac_sequence.
 */
public class FiniquitoService extends BaseQueryDao implements SeveranceService {
  /**
   * Source of data shared by all companies: ISR and subsidy tariffs, minimum wages, UMA, global
   * concepts, global payroll periods and the global configuration that holds the default formulas.
   */
  @Autowired
  private GlobalDataContext globalDataContext;
  /**
   * Source of company-scoped data: employees and their salary events, company periods and
   * concepts, configuration, loans, loan movements, incomes and branches.
   */
  @Autowired
  private EmpresaDataContext empresaDataContext;

  /**
   * Registers a termination without computing any payment. After validation it marks the employee
   * as Baja, appends a Baja salary event, and stores a calculofiniquito row with zero importe, no
   * payment date, generarcfdi false and an empty parametros object, then returns that row's id.
   * Salary and assimilated regimes are both accepted, and their salary requirements differ.
   */
  @Override
  public int saveSeverance(CalculoFiniquitoDto dto) {
    Assert.notNull(dto, "El dto es nulo");
    Assert.notNull(dto.getFechaBaja(), "La fecha de baja es inválida");
    Assert.isTrue(dto.getAnio() >= 2014, "El año debe ser igual o mayor al 2014");
    Assert.isTrue(dto.getPeriodo() >= 1, "El año debe ser igual o mayor que 1");
    Assert.hasText(dto.getMotivo(), "El motivo de baja es inválido");
    final EmpleadoNominaDto empleado
        = empresaDataContext.empleadoNominaDao().findOne(toList(eq("e.id", dto.getEmpleadoId())));
    Assert.notNull(empleado, "El empleado no existe con el id proporcionado");
    Assert.isTrue("Alta".equals(empleado.getStatus()), "El status del empleado no es alta");
    // Salaried employees are checked against their IMSS registration date and other regimes
    // against their hire date; a termination on that same day passes because gte includes
    // equality.
    if (PerceptionTypeCatalog2.isSalary(empleado.getRegimenFiscal())) {
      Assert.isTrue(LocalDateUtils.gte(dto.getFechaBaja(), empleado.getFechaAltaImss()), "La fecha de baja no debe ser menor que la fecha de alta en el IMSS");
    } else {
      Assert.isTrue(LocalDateUtils.gte(dto.getFechaBaja(), empleado.getFechaIngreso()), "La fecha de baja no debe ser menor que la fecha de ingreso");
    }
    if (PerceptionTypeCatalog2.isSalary(empleado.getRegimenFiscal())) {
      Assert.isTrue(NumericUtils.gtZero(NumericUtils.safeBg(dto.getSalarioDiario())), "El salario diario debe ser mayor que cero");
      Assert.isTrue(NumericUtils.gtZero(NumericUtils.safeBg(dto.getFactorIntegracion())), "El factor de integración debe ser mayor que cero");
      Assert.isTrue(NumericUtils.gtZero(NumericUtils.safeBg(dto.getSalarioDiarioIntegrado())), "El salario diario integrado debe ser mayor que cero");
      Assert.isTrue(NumericUtils.gtZero(NumericUtils.safeBg(dto.getSalarioBaseCotizacion())), "El salario base de cotización ser mayor que cero");
    } else if (PerceptionTypeCatalog2.isAssimilated(empleado.getRegimenFiscal())) {
      // Assimilated employees have no integration factor or contribution base, so only the daily
      // salary must be positive and the three derived salaries are forced to zero before they are
      // stored in the event and the calculation.
      Assert.isTrue(NumericUtils.gtZero(NumericUtils.safeBg(dto.getSalarioDiario())), "El salario del periodo debe ser mayor que cero");
      dto.setFactorIntegracion(ZERO);
      dto.setSalarioDiarioIntegrado(ZERO);
      dto.setSalarioBaseCotizacion(ZERO);
    } else {
      // Assert.isTrue(false, ...) always throws IllegalArgumentException, so an employee whose
      // regime is neither salary nor assimilated is rejected before anything is written.
      Assert.isTrue(false, "El régimen es desconocido: " + empleado.getRegimenFiscal());
    }
    Assert.isTrue(NumericUtils.gteZero(NumericUtils.safeBg(dto.getAntiguedad())), "La antiguedad debe ser mayor igual que cero");
    Assert.isTrue(dto.getAntiguedadEnSemanas() >= 0, "La antiguedad en semanas debe ser mayor o igual que cero");
    // Finds the latest end date of any payroll calculation that produced a CFDI for this employee,
    // with every period number counted. A null result means nothing has been stamped yet, and then
    // any termination date is accepted.
    final java.util.Date fechaString = queryDate(Query.select(getConnectionProvider().getSchema(), "cfdinomina as e")
        .setProjection(Projections.max("cal.termino"))
        .add(Restrictions.eq("e.empleado_id", dto.getEmpleadoId()))
        .leftJoin("calculonomina as cal", "cal.id", "e.calculo_id"));
    final LocalDate ultimoTermino = Optional.ofNullable(fechaString).map(e -> LocalDateUtils.toLocalDate(e)).orElse(null);
    Assert.isTrue(ultimoTermino == null || LocalDateUtils.gte(dto.getFechaBaja(), ultimoTermino), "La fecha de baja es anterior al ultimo dia de un periodo de nómina calculado");
    // Rejects the termination when a salary event is dated after fechaBaja, e.g. a raise scheduled
    // for the 1st of next month against a termination on the 15th; an event on the termination
    // date itself does not count because the filter is strictly greater.
    final long c1 = empresaDataContext.empleadoNominaDao().countSalaryEvents(toList(
        eq("e.empleado_id", empleado.getId()), gt("e.fecha", dto.getFechaBaja())
    ));
    Assert.isTrue(c1 == 0, "No se pude realizar la baja/finiquito por que existen programaciones de cambio de salario posteriores");
    // Actualiza el empleado
    executeUpdate2(Query.update(getConnectionProvider().getSchema(), "empleadonomina")
        .addValue("fechabaja", dto.getFechaBaja())
        .addValue("motivobaja", dto.getMotivo())
        .addValue("status", "Baja")
        .add(Restrictions.eq("id", empleado.getId())));
    // Agrega el evento de baja al histórico salarios
    int id1 = queryInt(Query.fromSequence(getConnectionProvider().getSchema(), "cofac_sequence"));
    // The event copies the termination salaries and stores the reason in tiposalario.
    // cancelSeverance later deletes it by employee, date and tipoevento Baja, so these three
    // values must stay as written here.
    executeUpdate2(Query.insert(getConnectionProvider().getSchema(), "eventosalario")
        .addValue("id", id1)
        .addValue("empleado_id", empleado.getId())
        .addValue("regimenfiscal", empleado.getRegimenFiscal())
        .addValue("fecha", dto.getFechaBaja())
        .addValue("fechaimss", dto.getFechaBaja())
        .addValue("tipoevento", "Baja")
        .addValue("tipoincremento", "Ninguno")
        .addValue("valorincremento", ZERO)
        .addValue("salariodiario", dto.getSalarioDiario())
        .addValue("factorintegracion", dto.getFactorIntegracion())
        .addValue("salariodiariointegrado", dto.getSalarioDiarioIntegrado())
        .addValue("salariobasecotizacion", dto.getSalarioBaseCotizacion())
        .addValue("tiposalario", dto.getMotivo())
        .addValue("tipopago", null));
    // Agrega el calculo al historico de calculos de finiquitos
    int calculoId = queryInt(Query.fromSequence(getConnectionProvider().getSchema(), "cofac_sequence"));
    // Payment fields are blank and importe is zero. createSeveranceIncome requires text in
    // formapago and metodopago, so a row written here cannot become an income as stored.
    executeUpdate2(Query.insert(getConnectionProvider().getSchema(), "calculofiniquito")
        .addValue("id", calculoId)
        .addValue("creacion", new Date())
        .addValue("creador", getSchemaName())
        .addValue("empleado_id", empleado.getId())
        .addValue("indemnizacion", Boolean.FALSE)
        .addValue("fechaingreso", empleado.getFechaIngreso())
        .addValue("fechaaltaimss", empleado.getFechaAltaImss())
        .addValue("fechabaja", dto.getFechaBaja())
        .addValue("fechapago", null)
        .addValue("anio", dto.getAnio())
        .addValue("periodo", dto.getPeriodo())
        .addValue("periodicidad", empleado.getPeriodicidad())
        .addValue("motivo", dto.getMotivo())
        .addValue("salariodiario", dto.getSalarioDiario())
        .addValue("factorintegracion", dto.getFactorIntegracion())
        .addValue("salariodiariointegrado", dto.getSalarioDiarioIntegrado())
        .addValue("salariobasecotizacion", dto.getSalarioBaseCotizacion())
        .addValue("antiguedad", dto.getAntiguedad())
        .addValue("antiguedadensemanas", dto.getAntiguedadEnSemanas())
        .addValue("generarcfdi", false)
        .addValue("diaspagados", ZERO)
        .addValue("serie", "")
        .addValue("formapago", "")
        .addValue("condicionespago", "")
        .addValue("metodopago", "")
        .addValue("cuentapago", "")
        .addValue("importe", ZERO)
        .addValue("ingreso_id", null)
        .addValue("parametros", new JSONObject().toString()));
    return calculoId;
  }

  /**
   * Computes a salaried employee's settlement by running the configured finiquito formula. When
   * save is true it also terminates the employee and persists the calculation together with the
   * entries the script produced. Validation, table loading and script evaluation all finish before
   * any write, so a failing assertion or script leaves the database untouched. With save false the
   * call is a dry run, and its returned lines carry whatever id the dto already had.
   */
  @Override
  public ResultadoCalculoFiniquitoDto calculateSeverance(CalculoFiniquitoDto dto, boolean save) {
    Assert.notNull(dto, "El dto es nulo");
    Assert.notNull(dto.getFechaBaja(), "La fecha de baja es inválida");
    Assert.isTrue(dto.getAnio() >= 2014, "El año debe ser igual o mayor al 2014");
    Assert.isTrue(dto.getPeriodo() >= 1, "El año debe ser igual o mayor que 1");
    Assert.hasText(dto.getMotivo(), "El motivo de baja es inválido");
    // All four salary values must be positive, because only salary-regime employees reach this
    // formula and it receives SD, SDI and SBC directly.
    Assert.isTrue(NumericUtils.gtZero(NumericUtils.safeBg(dto.getSalarioDiario())), "El salario diario debe ser mayor que cero");
    Assert.isTrue(NumericUtils.gtZero(NumericUtils.safeBg(dto.getFactorIntegracion())), "El factor de integración debe ser mayor que cero");
    Assert.isTrue(NumericUtils.gtZero(NumericUtils.safeBg(dto.getSalarioDiarioIntegrado())), "El salario diario integrado debe ser mayor que cero");
    Assert.isTrue(NumericUtils.gtZero(NumericUtils.safeBg(dto.getSalarioBaseCotizacion())), "El salario base de cotización ser mayor que cero");
    Assert.isTrue(NumericUtils.gteZero(NumericUtils.safeBg(dto.getAntiguedad())), "La antiguedad debe ser mayor igual que cero");
    Assert.isTrue(dto.getAntiguedadEnSemanas() >= 0, "La antiguedad en semanas debe ser mayor o igual que cero");
    // Payment terms are fixed whatever the caller sent: form of payment to be defined, single
    // payment, and blank conditions and account. The same values are written to calculofiniquito
    // on save.
    dto.setSerie(StringUtils.trimToEmpty(dto.getSerie()));
    Assert.isTrue(dto.getFechaPago() == null || !dto.getFechaBaja().isAfter(dto.getFechaPago()), "La fecha de pago debe ser igual o mayor que la fecha de baja");
    dto.setFormaPago(DescriptionCatalog.toKey(PaymentFormCatalog.toBeDefined));
    dto.setCondicionesPago("");
    dto.setMetodoPago(DescriptionCatalog.toKey(PaymentCatalog.SINGLE_PAYMENT));
    dto.setCuentaPago("");
    // parametros is the JSON text of the user-entered amounts. JSONObject.getBigDecimal and
    // getBoolean throw JSONException when a key is missing or not convertible, so every key read
    // below is mandatory. The text is stored unchanged on save.
    final JSONObject parametros = new JSONObject(dto.getParametros());
    final java.math.BigDecimal diasNominaPendientes = parametros.getBigDecimal("DiasNominaPendientes");
    final java.math.BigDecimal diaSietePendientes = parametros.getBigDecimal("DiaSietePendientes");
    final java.math.BigDecimal diasNominaTotales = parametros.getBigDecimal("DiasNominaTotales");
    final java.math.BigDecimal descansoTrabajado = parametros.getBigDecimal("DescansoTrabajado");
    final java.math.BigDecimal diasVacaciones = parametros.getBigDecimal("DiasVacaciones");
    final java.math.BigDecimal diasPrimaVacacional = parametros.getBigDecimal("DiasPrimaVacacional");
    final java.math.BigDecimal diasAguinaldo = parametros.getBigDecimal("DiasAguinaldo");
    final java.math.BigDecimal diasHorasExtrasDobles = parametros.getBigDecimal("DiasHorasExtrasDobles");
    final java.math.BigDecimal horasExtrasDobles = parametros.getBigDecimal("HorasExtrasDobles");
    final java.math.BigDecimal cajaAhorro = parametros.getBigDecimal("CajaAhorro");
    final java.math.BigDecimal cajaAhorroIntereses = parametros.getBigDecimal("CajaAhorroIntereses");
    final java.math.BigDecimal cajaAhorroSaldo = parametros.getBigDecimal("CajaAhorroSaldo");
    final java.math.BigDecimal fondoAhorroEmpleado = parametros.getBigDecimal("FondoAhorroEmpleado");
    final java.math.BigDecimal fondoAhorroPatron = parametros.getBigDecimal("FondoAhorroPatron");
    final java.math.BigDecimal fondoAhorroIntereses = parametros.getBigDecimal("FondoAhorroIntereses");
    final java.math.BigDecimal fondoAhorroEmpleadoSaldo = parametros.getBigDecimal("FondoAhorroEmpleadoSaldo");
    final java.math.BigDecimal fondoAhorroEmpresaSaldo = parametros.getBigDecimal("FondoAhorroEmpresaSaldo");
    final java.math.BigDecimal premiosPuntualidad = parametros.getBigDecimal("PremiosPuntualidad");
    final java.math.BigDecimal premiosAsistencia = parametros.getBigDecimal("PremiosAsistencia");
    final java.math.BigDecimal bonoProductividad = parametros.getBigDecimal("BonoProductividad");
    final java.math.BigDecimal valesDespensa = parametros.getBigDecimal("ValesDespensa");
    final java.math.BigDecimal valesDespensaEfectivo = parametros.getBigDecimal("ValesDespensaEfectivo");
    final java.math.BigDecimal otrasPercepciones = parametros.getBigDecimal("OtrasPercepciones");
    final java.math.BigDecimal infonavit = parametros.getBigDecimal("Infonavit");
    final java.math.BigDecimal fonacot = parametros.getBigDecimal("Fonacot");
    final java.math.BigDecimal anticipoSalarios = parametros.getBigDecimal("AnticipoSalarios");
    // The three loan flags choose which loan families are loaded further down; with all three
    // false the loan map stays empty.
    final boolean incluirPrestamosEmpresa = parametros.getBoolean("IncluirPrestamosEmpresa");
    final boolean incluirPrestamosFondo = parametros.getBoolean("IncluirPrestamosFondo");
    final boolean incluirPrestamosCaja = parametros.getBoolean("IncluirPrestamosCaja");
    final java.math.BigDecimal otrasDeducciones = parametros.getBigDecimal("OtrasDeducciones");
    final EmpleadoNominaDto empleado
        = empresaDataContext.empleadoNominaDao().findOne(toList(eq("e.id", dto.getEmpleadoId())));
    Assert.notNull(empleado, "El empleado no existe con el id proporcionado");
    Assert.isTrue("Alta".equals(empleado.getStatus()), "El status del empleado no es alta");
    Assert.isTrue(PerceptionTypeCatalog2.isSalary(empleado.getRegimenFiscal()), "El régimen fiscal del empleado no es por sueldos y salarios");
    Assert.isTrue(LocalDateUtils.gte(dto.getFechaBaja(), empleado.getFechaAltaImss()), "La fecha de baja no debe ser menor que la fecha de alta en el IMSS");
    // A payment date is required exactly when a CFDI is to be generated, and it must not precede
    // the termination. Without a CFDI it must be absent, and pagoDate below falls back to
    // fechaBaja.
    if (dto.isGenerarCfdi()) {
      Assert.notNull(dto.getFechaPago(), "La fecha de pago es requerida cuando se hace la baja con CFDI");
      Assert.isTrue(!dto.getFechaBaja().isAfter(dto.getFechaPago()), "La fecha de pago debe ser igual o mayor que la fecha de baja");
    } else {
      Assert.isNull(dto.getFechaPago(), "La fecha de pago no es requerida cuando se hace la baja sin CFDI");
    }
    // Latest end date among stamped payroll calculations whose period number is below 60;
    // fechaBaja may not fall before it.
    final java.util.Date fechaString = queryDate(Query.select(getConnectionProvider().getSchema(), "cfdinomina as e")
        .setProjection(Projections.max("cal.termino"))
        .leftJoin("calculonomina as cal", "cal.id", "e.calculo_id")
        .add(Restrictions.eq("e.empleado_id", dto.getEmpleadoId()))
        .add(Restrictions.lt("cal.periodo", 60))
    );
    final LocalDate ultimoDiaPeriodo = Optional.ofNullable(fechaString).map(e -> LocalDateUtils.toLocalDate(e)).orElse(null);
    Assert.isTrue(ultimoDiaPeriodo == null || LocalDateUtils.gte(dto.getFechaBaja(), ultimoDiaPeriodo), "La fecha de baja es anterior al ultimo dia de un periodo de nómina calculado");
    // A salary event scheduled after fechaBaja blocks the settlement, the same guard used in
    // saveSeverance.
    final long c1 = empresaDataContext.empleadoNominaDao().countSalaryEvents(toList(
        eq("e.empleado_id", empleado.getId()),
        gt("e.fecha", dto.getFechaBaja()))
    );
    Assert.isTrue(c1 == 0, "No se pude realizar la baja/finiquito por que existen programaciones de cambio de salario posteriores");
    // The period for the employee's periodicity, year and period number is looked up in the
    // company calendar first and in the global one otherwise. The periods of its bimester come
    // from the same source, ordered by period number.
    final List pfil1 = toList(
        eq("e.periodicidad", empleado.getPeriodicidad()),
        eq("e.anio", dto.getAnio()),
        eq("e.periodo", dto.getPeriodo())
    );
    PeriodoNominaDto periodoNominaAnyoPeriodo = empresaDataContext.periodoNominaDao().findOne(pfil1);
    List<PeriodoNominaDto> periodosEmpresa;
    if (periodoNominaAnyoPeriodo != null) {
      final List pfil2 = toList(
          eq("e.periodicidad", empleado.getPeriodicidad()),
          eq("e.anio", dto.getAnio()),
          eq("e.bimestre", periodoNominaAnyoPeriodo.getBimestre())
      );
      periodosEmpresa = empresaDataContext.periodoNominaDao().findPage(pfil2, toList(asc("e.periodo")), -1, -1);
    } else {
      periodoNominaAnyoPeriodo = globalDataContext.globalPeriodoNominaDao().findOne(pfil1);
      Assert.notNull(periodoNominaAnyoPeriodo, "No se ha definido el periodo en configuraciones globales o de la empresa");
      final List pfil2 = toList(
          eq("e.periodicidad", empleado.getPeriodicidad()),
          eq("e.anio", dto.getAnio()),
          eq("e.bimestre", periodoNominaAnyoPeriodo.getBimestre())
      );
      periodosEmpresa = globalDataContext.globalPeriodoNominaDao().findPage(pfil2, toList(asc("e.periodo")), -1, -1);
    }
    // Determina si el periodo corresponde al primer o segundo mes del bimestre
    final int primerMes = periodosEmpresa.get(0).getMes();
    // The bimester's periods are split by month, taking the month of its first period as the first
    // month. Both groups must be non-empty, because b1 to b4 below read the first and last element
    // of each; a bimester whose periods all fall in one month throws IndexOutOfBoundsException
    // there.
    final List<PeriodoNominaDto> periodosPrimerMes = new ArrayList<>();
    final List<PeriodoNominaDto> periodosSegundoMes = new ArrayList<>();
    for (PeriodoNominaDto periodoNominaEmpresa : periodosEmpresa) {
      if (primerMes == periodoNominaEmpresa.getMes()) {
        periodosPrimerMes.add(periodoNominaEmpresa);
      } else {
        periodosSegundoMes.add(periodoNominaEmpresa);
      }
    }
    // The formula comes from the company key finiquito: when that has text, otherwise from the
    // same global key. Only the global fallback is refused while the global flag __055__ is true.
    final PropertyStore emprConf = empresaDataContext.configuracionDao();
    final ConfiguracionDao globalConf = globalDataContext.globalConfiguracionDao();
    String s1 = StringUtils.trimToNull(emprConf.getString("finiquito:"));
    if (s1 == null) {
      s1 = StringUtils.trimToNull(globalConf.getString("finiquito:"));
      Assert.notNull(s1, "No se ha definido la fórmula de cálculo");
      Assert.isTrue(!globalConf.getBoolean("__055__"), "Tiene pendiente de actualizar la fórmula de finiquito, actualícela en Global -> Periodos y Fórmulas de Nómina");
    }
    // P and D are comma-separated SAT keys from global configuration. They are used only for the
    // ISN base after the script runs: perceptions whose key is in P add to it and deductions whose
    // key is in D subtract from it.
    final List<String> P = stringCommaToStringList(globalConf.getString("__046__"));
    final List<String> D = stringCommaToStringList(globalConf.getString("__045__"));
    final BigDecimal P1 = NumericUtils.newBg(dto.getAnio());
    final BigDecimal P2 = NumericUtils.newBg(dto.getPeriodo());
    // The company JSON under __070__ maps each registro patronal to an object keyed by year, so an
    // employee whose registro patronal has no entry fails here before any year is checked.
    final JSONObject primasRiesgo = emprConf.getJsonObject("__070__");
    Assert.isTrue(primasRiesgo.has(empleado.getRegistroPatronal()), "La configuración del registro patronal '" + empleado.getRegistroPatronal() + "' no ha sido asignada");
    final JSONObject primaRiesgoTmp = primasRiesgo.getJSONObject(empleado.getRegistroPatronal());
    final String anyo = Integer.toString(dto.getAnio());
    final String anyoAnterior = Integer.toString(dto.getAnio() - 1);
    final BigDecimal primaRiesgoImpto = NumericUtils.ZERO;
    final BigDecimal primaRiesgo;
    // The first bimester takes the previous year's premium and every other bimester the current
    // year's. For anio 2024, bimester 1 reads key 2023 and bimester 3 reads key 2024; a missing
    // year fails the assertion.
    if (periodoNominaAnyoPeriodo.getBimestre() == 1) {
      Assert.isTrue(primaRiesgoTmp.has(anyoAnterior), "El registro patronal '" + empleado.getRegistroPatronal() + "' no tiene asignada la prima de riesgo para el año " + anyoAnterior);
      primaRiesgo = primaRiesgoTmp.getBigDecimal(anyoAnterior);
    } else {
      Assert.isTrue(
          primaRiesgoTmp.has(anyo),
          "El registro patronal '" + empleado.getRegistroPatronal()
              + "' no tiene asigna la prima de riesgo para el año "
              + anyo
      );
      primaRiesgo = primaRiesgoTmp.getBigDecimal(anyo);
    }
    // Determina los dias del mes y bimestre
    final LocalDate bimestreI = LocalDate.of(dto.getAnio(), primerMes + 1, 1);
    // getMes is used as a zero-based month, hence primerMes + 1. For primerMes 2 the bimester runs
    // from March 1 to April 30: bimestreF1 is March 31, bimestreF2 April 1 and bimestreF April 30.
    // The calendar month bound to the script is March or April, depending on the selected period's
    // month.
    final LocalDate bimestreF1 = bimestreI.plusMonths(1).minusDays(1);
    final LocalDate bimestreF2 = bimestreF1.plusDays(1);
    final LocalDate bimestreF = bimestreF2.plusMonths(1).minusDays(1);
    LocalDate mesI = null;
    LocalDate mesF = null;
    if (periodoNominaAnyoPeriodo.getMes() == primerMes) {
      mesI = bimestreI;
      mesF = bimestreF1;
    } else {
      mesI = bimestreF2;
      mesF = bimestreF;
    }
    // Determina los periodos del mes y bimestre
    final int a0 = periodoNominaAnyoPeriodo.getMes();
    // b1 and b2 are the first and last period numbers of the first month, and b3 and b4 those of
    // the second. P3 to P6 and P10 to P13 are derived from them for the script's calendar
    // variables.
    final int b1 = periodosPrimerMes.get(0).getPeriodo();
    final int b2 = periodosPrimerMes.get(periodosPrimerMes.size() - 1).getPeriodo();
    final int b3 = periodosSegundoMes.get(0).getPeriodo();
    final int b4 = periodosSegundoMes.get(periodosSegundoMes.size() - 1).getPeriodo();
    final BigDecimal P3 = NumericUtils.newBg(a0 == primerMes ? b1 : b3);
    final BigDecimal P4 = NumericUtils.newBg(a0 == primerMes ? b2 : b4);
    final BigDecimal P5 = NumericUtils.newBg(b1);
    final BigDecimal P6 = NumericUtils.newBg(b4);
    // Day counts are inclusive, hence the + 1. March 1 to April 30 gives 60 + 1 = 61 days for P7,
    // March alone gives 31 for P8, and a period from the 1st to the 15th gives 15 for P9.
    final BigDecimal P7 = NumericUtils.newBg(ChronoUnit.DAYS.between(bimestreI, bimestreF) + 1);
    final BigDecimal P8 = NumericUtils.newBg(ChronoUnit.DAYS.between(mesI, mesF) + 1);
    final BigDecimal P9 = NumericUtils.newBg(ChronoUnit.DAYS.between(periodoNominaAnyoPeriodo.getInicio(), periodoNominaAnyoPeriodo.getTermino()) + 1);
    // Example with periods 5 and 6 in the first month, 7 and 8 in the second, and period 6
    // selected: P3 is 5, P4 6, P5 5, P6 8; P10 is 6 − 6 + 1 = 1 period left in the month, P11 is 8
    // − 6 + 1 = 3 left in the bimester, P12 is 2 and P13 is 4.
    final BigDecimal P10 = NumericUtils.newBg((a0 == primerMes ? b2 : b4) - dto.getPeriodo() + 1);
    final BigDecimal P11 = NumericUtils.newBg(b4 - dto.getPeriodo() + 1);
    final BigDecimal P12 = NumericUtils.newBg(a0 == primerMes ? periodosPrimerMes.size() : periodosSegundoMes.size());
    final BigDecimal P13 = NumericUtils.newBg(periodosEmpresa.size());

    // pagoDate is the payment date, or the termination date when there is no CFDI. It selects the
    // subsidy scheme, bounds the start date of the loans considered and ends the month-to-date
    // accumulation window.
    LocalDate pagoDate = dto.getFechaPago();
    if (pagoDate == null) {
      pagoDate = dto.getFechaBaja();
    }
    // Strictly after April 30, 2024: a payment on April 30 still uses the per-periodicity subsidy
    // tables, while May 1 switches to the 2024 decree row and enables the monthly adjustment
    // query.
    final boolean afterApril2024 = pagoDate.isAfter(LocalDate.of(2024, Month.APRIL, 30));

    // Tablas de apoyo {Periodicidad:=tabla1....n}
    final Map _T1_ = NominaCatalogs.groupIsrByPeriodicidad(
        globalDataContext.globalIsrRetencionesDao().findAll(
            toList(eq("e.anio", dto.getAnio())),
            toList(
                asc("e.periodicidad"),
                asc("e.limiteinferior")
            ),
            -1,
            -1
        )
    );
    // _T1_ holds the year's ISR tariffs grouped by periodicity and sorted by lower limit. Only one
    // of _T2_ and _T2_d2024_ carries data: the grouped subsidy tables before the switch date, or
    // afterwards the single decree row whose desde to hasta range contains pagoDate, with _T2_
    // left empty.
    final Map _T2_;
    final SubsidioEmpleo2024Dto _T2_d2024_;
    if (!afterApril2024) {
      _T2_ = NominaCatalogs.groupSubsidioByPeriodicidad(
          globalDataContext.globalSubsidioEmpleoDao().findAll(
              toList(eq("e.anio", dto.getAnio())),
              toList(
                  asc("e.periodicidad"),
                  asc("e.limiteinferior")
              ),
              -1,
              -1
          )
      );
      _T2_d2024_ = null;
    } else {
      _T2_ = Collections.emptyMap();
      final List<SubsidioEmpleo2024Dto> list2 = globalDataContext
          .globalSubsidioEmpleo2024Dao()
          .findAll(Filters.on().lte("e.desde", pagoDate).gte("e.hasta", pagoDate).get(), null, -1, -1);
      // Zero or several matching decree rows both fail, and the message tells which of the two
      // cases occurred.
      Assert.isTrue(list2.size() == 1, String.format("%s entrada para la fecha de pago en la tabla de subsidio para el empleo decreto 2024", list2.isEmpty() ? "No existe" : "Existe más de 1"));
      _T2_d2024_ = list2.get(0);
    }
    // Minimum wages for zones A, B and F at the termination date, each wrapped in a one-entry map
    // keyed by the formatted termination date; _T6_ groups the three by zone letter.
    final Map _T3_ = Collections.singletonMap(
        dto.getFechaBaja().format(SimpleDateFormat),
        globalDataContext.globalSalarioMinimoDao().findSalarioMinimo("A", dto.getFechaBaja())
    );
    final Map _T4_ = Collections.singletonMap(
        dto.getFechaBaja().format(SimpleDateFormat),
        globalDataContext.globalSalarioMinimoDao().findSalarioMinimo("B", dto.getFechaBaja())
    );
    final Map _T5_ = Collections.singletonMap(
        dto.getFechaBaja().format(SimpleDateFormat),
        globalDataContext.globalSalarioMinimoDao().findSalarioMinimo("F", dto.getFechaBaja())
    );
    final Map _T6_ = new HashMap();
    _T6_.put("A", _T3_);
    _T6_.put("B", _T4_);
    _T6_.put("F", _T5_);
    // UMA in force at the termination date, used by the uma callback bound below.
    final UmaDto _T7_ = globalDataContext.globalUmaDao().findByFecha(dto.getFechaBaja());
    // Conceptos {tipo:={clave:=c1....cn}}
    final List<ConceptoNominaDto> _C1_ = globalDataContext.globalConceptoNominaDao().findPage(null, null, -1, -1);
    // Global concepts come first in the list, and the containsKey check keeps the first one seen,
    // so a company concept with the same tipo and clave as a global one is ignored. The result
    // nests tipo, then clave, then concept.
    _C1_.addAll(empresaDataContext.conceptoNominaDao().findPage(null, null, -1, -1));
    final Map _C2_ = new HashMap();
    for (ConceptoNominaDto conceptoNomina : _C1_) {
      Map mapc = (Map) _C2_.get(conceptoNomina.getTipo());
      if (mapc == null) {
        mapc = new HashMap();
        _C2_.put(conceptoNomina.getTipo(), mapc);
      }
      if (!mapc.containsKey(conceptoNomina.getClave())) {
        mapc.put(conceptoNomina.getClave(), conceptoNomina);
      }
    }
    // Agrega los prestamos de la empresa que no se hayan pagado
    Map prestamos = Collections.emptyMap();
    // Only unpaused loans of the chosen families with a positive balance, started on or after the
    // employee's hire date and no later than pagoDate, are kept. They are ordered by start date
    // and folio and grouped by tipo, so a family with no open loans has no key in the map.
    if (incluirPrestamosEmpresa || incluirPrestamosFondo || incluirPrestamosCaja) {
      final List famil = new ArrayList();
      CfdiReportUtils.addIfNotNullAndFlag(famil, incluirPrestamosEmpresa, "Empresa");
      CfdiReportUtils.addIfNotNullAndFlag(famil, incluirPrestamosFondo, "Fondo");
      CfdiReportUtils.addIfNotNullAndFlag(famil, incluirPrestamosCaja, "Caja");
      prestamos = empresaDataContext.prestamoNominaDao().getList(
          Filters.on()
              .in("tipo", famil)
              .gteOp("fechaInicio", "empleadoFechaIngreso")
              .lte("fechaInicio", pagoDate)
              .eq("empleadoId", empleado.getId())
              .eq("pausado", false)
              .gt("saldo", NumericUtils.ZERO)
              .get(),
          Orders.on().asc("fechaInicio").asc("folio").get()
      ).stream().collect(Collectors.groupingBy(e -> e.getTipo()));
    }
    // Obtiene los montos del acumulado de los meses
    AjusteMensualDto _A1_ = null;
    // Month-to-date amounts are gathered only under the 2024 decree, from calculations whose
    // payment date lies between the start of the selected calendar month and pagoDate. When there
    // are none, _A1_ stays null and the context receives null under __AjusteMensual__.
    if (afterApril2024) {
      List ids = queryIntegers(
          Query.select(getConnectionProvider().getSchema(), "calculonomina as e")
              .setProjection(Projections.property("e.id"))
              .add(Restrictions.bw("e.pago", mesI, pagoDate))
      );
      if (ids.size() > 0) {
        // One aggregated row per employee: column 1 sums deduction concept 230 (alias baseIsrMes),
        // column 2 deductions carrying the ISR SAT key, column 3 perception concept 115 and column
        // 4 deduction concept 107, each as exempt plus taxed. The mapper reads them by position,
        // so reordering the projections changes which field each sum lands in.
        _A1_ = queryOne(
            Query.select(getConnectionProvider().getSchema(), "registronomina as e")
                .setProjection(
                    Projections.createList()
                        .add(Projections.sql("sum(case when e.conceptotipo = 'Deduccion' and e.concepto = '230' then e.importeexento+e.importegravado else 0 end)", "baseIsrMes"))
                        .add(Projections.sql("sum(case when e.conceptotipo = 'Deduccion' and e.conceptosatclave = '" + PayrollConceptCatalog.ISR.getName() + "' then e.importeexento+e.importegravado else 0 end)", "isrRetMes"))
                        .add(Projections.sql("sum(case when e.conceptotipo = 'Percepcion' and e.concepto = '115' then e.importeexento+e.importegravado else 0 end)", "isrReintMes"))
                        .add(Projections.sql("sum(case when e.conceptotipo = 'Deduccion' and e.concepto = '107' then e.importeexento+e.importegravado else 0 end)", "subAjus"))
                )
                .add(Restrictions.in("e.calculo_id", ids))
                .add(Restrictions.eq("e.empleado_id", empleado.getId()))
                .addGroupBy("e.empleado_id"),
            (rs, fila) -> {
              // Only percepciones, subsidioAjustado, isrRetenidoEnMes and isrReintegradoEnMes come
              // from the query; every other amount is set to zero, and the employee id comes from
              // the dto.
              final AjusteMensualDto ajusteMensual = new AjusteMensualDto();
              ajusteMensual.setEmpleadoId(dto.getEmpleadoId());
              ajusteMensual.setPercepciones(NumericUtils.safeBg(rs.getBigDecimal(1)));
              ajusteMensual.setDeducciones(ZERO);
              ajusteMensual.setSubsidioEntregado(ZERO);
              ajusteMensual.setSubsidioCausado(ZERO);
              ajusteMensual.setSubsidioAjustado(NumericUtils.safeBg(rs.getBigDecimal(4)));
              ajusteMensual.setIsrRetenido(ZERO);
              ajusteMensual.setIsrRetenidoEnMes(NumericUtils.safeBg(rs.getBigDecimal(2)));
              ajusteMensual.setIsrReintegradoEnMes(NumericUtils.safeBg(rs.getBigDecimal(3)));
              return ajusteMensual;
            }
        );
      }
    }
    // Formulas
    final Map F = new HashMap();
    // F is the data map handed to PayrollFormulaContext. __DiaFestivo__ and __Incidencias__ are
    // put as null because a salaried settlement has no holiday or incidence data, while the three
    // savings balances come straight from parametros.
    F.put("__IsrRetenciones__", _T1_);
    F.put("__SubsidioEmpleo__", _T2_);
    F.put("__SubsidioEmpleo2024__", _T2_d2024_);
    F.put("__SalarioMinimo__", _T6_);
    F.put("__UMA__", _T7_);
    F.put("__DiaFestivo__", null);
    F.put("__Concepto__", _C2_);
    F.put("PRIMA_RIESGO", primaRiesgo);
    F.put("__Incidencias__", null);
    F.put("__Prestamos__", prestamos);
    F.put("__AjusteMensual__", _A1_);
    F.put("__CajaAhorroSaldo__", cajaAhorroSaldo);
    F.put("__FondoAhorroEmpleadoSaldo_", fondoAhorroEmpleadoSaldo);
    F.put("__FondoAhorroEmpresaSaldo__", fondoAhorroEmpresaSaldo);
    // B1 is handed to the context and read back after the script runs. It holds the ConceptoFiniquito
    // and MetadatoFiniquito objects produced during evaluation.
    final List B1 = new ArrayList();
    // The context is built on the F map, the B1 list and the employee; every callable bound below
    // is a method reference on this one context object.
    final PayrollFormulaContext payrollFormulaContext = new PayrollFormulaContext(
        getConnectionProvider(),
        F,
        B1,
        empleado
    );
    // Asigna a la formula las variables necesarias
    final Binding binding = PayrollFormulas.createBinding(LocalDateTime.now());
    // The binding starts from PayrollFormulas.createBinding with the current time. Names prefixed
    // with $ are plain values, and the others are ClosureWrapper callables the script invokes.
    binding.setVariable("tarifaIsr", new ClosureWrapper(payrollFormulaContext::getIsrTariff));
    binding.setVariable("tarifaSubsidio", new ClosureWrapper(payrollFormulaContext::getSubsidyTariff));
    binding.setVariable("subsidioDecreto2024", new ClosureWrapper(payrollFormulaContext::getSubsidy2024));
    binding.setVariable("salarioMinimo", new ClosureWrapper(payrollFormulaContext::getMinimumWage));
    binding.setVariable("uma", new ClosureWrapper(payrollFormulaContext::getUma));
    binding.setVariable("empleado", new ClosureWrapper(payrollFormulaContext::getEmployee));
    // Datos basicos
    binding.setVariable("$FechaBaja", dto.getFechaBaja());
    binding.setVariable("$SD", dto.getSalarioDiario());
    binding.setVariable("$SDI", dto.getSalarioDiarioIntegrado());
    binding.setVariable("$SBC", dto.getSalarioBaseCotizacion());
    binding.setVariable("primaRiesgo", new ClosureWrapper(payrollFormulaContext::getRiskPremium));
    // $SalarioBaja is fixed at zero for salaried settlements, whereas
    // calculateSeveranceWithAmounts binds the salary to pay under this name.
    binding.setVariable("$SalarioBaja", ZERO);
    binding.setVariable("$Antiguedad", dto.getAntiguedad());
    binding.setVariable("$DiasNominaPendientes", diasNominaPendientes);
    // Several binding names differ from their JSON keys: DiaSietePendientes is exposed as
    // $DiaSietePendiente, DiasNominaTotales as $DiasNomina and FondoAhorroPatron as
    // $FondoAhorroEmpresa. Formulas must use the binding names.
    binding.setVariable("$DiaSietePendiente", diaSietePendientes);
    binding.setVariable("$DiasNomina", diasNominaTotales);
    binding.setVariable("$DescansoTrabajado", descansoTrabajado);
    binding.setVariable("$DiasVacaciones", diasVacaciones);
    binding.setVariable("$DiasPrimaVacacional", diasPrimaVacacional);
    binding.setVariable("$DiasAguinaldo", diasAguinaldo);
    binding.setVariable("$DiasHorasExtraDobles", diasHorasExtrasDobles);
    binding.setVariable("$HorasExtraDobles", horasExtrasDobles);
    binding.setVariable("$CajaAhorro", cajaAhorro);
    binding.setVariable("$CajaAhorroIntereses", cajaAhorroIntereses);
    binding.setVariable("$FondoAhorroEmpleado", fondoAhorroEmpleado);
    binding.setVariable("$FondoAhorroEmpresa", fondoAhorroPatron);
    binding.setVariable("$FondoAhorroIntereses", fondoAhorroIntereses);
    binding.setVariable("$PremiosPorPuntualidad", premiosPuntualidad);
    binding.setVariable("$PremiosPorAsistencia", premiosAsistencia);
    binding.setVariable("$BonoPorProductividad", bonoProductividad);
    binding.setVariable("$ValesDeDespensa", valesDespensa);
    binding.setVariable("$ValesDeDespensaEnEfectivo", valesDespensaEfectivo);
    binding.setVariable("$OtrasPercepciones", otrasPercepciones);
    binding.setVariable("$Infonavit", infonavit);
    binding.setVariable("$Fonacot", fonacot);
    binding.setVariable("$AnticipoSalarios", anticipoSalarios);
    binding.setVariable("$OtrasDeducciones", otrasDeducciones);
    // Agrega sus propios metodos
    binding.setVariable("agregarPercepcion", new ClosureWrapper(payrollFormulaContext::addPerception));
    binding.setVariable("agregarDeduccion", new ClosureWrapper(payrollFormulaContext::addDeduction));
    binding.setVariable("agregarMetadato", new ClosureWrapper(payrollFormulaContext::addMetadata));
    binding.setVariable("agregarMetadatoImss", new ClosureWrapper(payrollFormulaContext::createImssDetail));
    binding.setVariable("crearAbono", new ClosureWrapper(payrollFormulaContext::createLoanPayment));
    binding.setVariable("crearEntregaFondo", new ClosureWrapper(payrollFormulaContext::createFundDelivery));
    binding.setVariable("crearEntregaCaja", new ClosureWrapper(payrollFormulaContext::createSavingsDelivery));
    binding.setVariable("ajusteMensual", new ClosureWrapper(payrollFormulaContext::getAdjustmentValue));
    binding.setVariable("prestamos", new ClosureWrapper(payrollFormulaContext::getLoans));
    // Calendario
    binding.setVariable("$Anio", P1);
    // Calendar variables: year and period as BigDecimal, the selected period's own dates, the
    // month and bimester bounds computed above, and the counts P7 to P13.
    binding.setVariable("$Periodo", P2);
    binding.setVariable("$Periodicidad", empleado.getPeriodicidad());
    binding.setVariable("$FechaInicioPeriodo", periodoNominaAnyoPeriodo.getInicio());
    binding.setVariable("$FechaTerminoPeriodo", periodoNominaAnyoPeriodo.getTermino());
    binding.setVariable("$PeriodoInicialMes", P3);
    binding.setVariable("$PeriodoFinalMes", P4);
    binding.setVariable("$PeriodoInicialBimestre", P5);
    binding.setVariable("$PeriodoFinalBimestre", P6);
    binding.setVariable("$FechaInicioMesCalendario", mesI);
    binding.setVariable("$FechaTerminoMesCalendario", mesF);
    binding.setVariable("$FechaInicioBimestreCalendario", bimestreI);
    binding.setVariable("$FechaTerminoBimestreCalendario", bimestreF);
    binding.setVariable("$NumeroDiasPeriodo", P9);
    binding.setVariable("$NumeroDiasMesCalendario", P8);
    binding.setVariable("$NumeroDiasBimestreCalendario", P7);
    binding.setVariable("$NumeroPeriodosParaFinMes", P10);
    binding.setVariable("$NumeroPeriodosTotalesMes", P12);
    binding.setVariable("$NumeroPeriodosParaFinBimestre", P11);
    binding.setVariable("$NumeroPeriodosTotalesBimestre", P13);
    // Otros
    binding.setVariable("$EsSubsidioDecreto2024", afterApril2024);
    // Determina el importe a pagar
    GroovyShell gs = new GroovyShell(binding);
    // $EsSubsidioDecreto2024 tells the script which subsidy source was loaded. The script's final
    // value becomes importe and must be a BigDecimal or null, otherwise the cast throws
    // ClassCastException. Any exception from the script propagates before the save block, so
    // nothing is written.
    dto.setImporte((BigDecimal) gs.evaluate(s1));
    dto.setIndemnizacion(false);
    // Only non-virtual ConceptoFiniquito entries count toward the ISN base. For example,
    // perceptions of 8,000 and 2,000 in P and a 500 deduction in D give 9,500, to which the
    // employee's tasaIsn is applied with the result rounded to two decimals. The metadata is
    // appended before the save block, so it is applied and returned with the rest; nothing is
    // added when tasaIsn is not positive or P is empty.
    if (NumericUtils.gtZero(empleado.getTasaIsn()) && P.size() > 0) {
      BigDecimal percepcionGravableIsn = NumericUtils.ZERO;
      for (int i = 0; i < B1.size(); i++) {
        if (B1.get(i) instanceof ConceptoFiniquito) {
          final ConceptoFiniquito e = (ConceptoFiniquito) B1.get(i);
          if (!e.getConcepto().isVirtual()) {
            if ("Percepcion".equals(e.getConcepto().getTipo()) && P.contains(e.getConcepto().getSatClave())) {
              percepcionGravableIsn = NumericUtils.bgAdd(percepcionGravableIsn, e.getImporteGravado(), e.getImporteExento());
            } else if ("Deduccion".equals(e.getConcepto().getTipo()) && D.contains(e.getConcepto().getSatClave())) {
              percepcionGravableIsn = NumericUtils.bgDel(percepcionGravableIsn, e.getImporteGravado(), e.getImporteExento());
            }
          }
        }
      }
      final BigDecimal c5 = NumericUtils.bgAmountOfPercent(percepcionGravableIsn, empleado.getTasaIsn());
      final BigDecimal importeGravadoIsn = CfdiReportUtils.round2(c5);
      B1.add(new MetadatoFiniquito(
          empleado,
          "ISN",
          importeGravadoIsn.toString()
      ));
    }
    // The calculation id is taken from the sequence and set on the dto before FiniquitoContexto is
    // built, so every entry applied through it sees the new calculation's id.
    if (save) {
      // Actualiza el empleado
      executeUpdate2(Query.update(getConnectionProvider().getSchema(), "empleadonomina")
          .addValue("fechabaja", dto.getFechaBaja())
          .addValue("motivobaja", dto.getMotivo())
          .addValue("status", "Baja")
          .add(Restrictions.eq("id", empleado.getId())));
      // Agrega el evento de baja al histórico salarios
      int id1 = queryInt(Query.fromSequence(getConnectionProvider().getSchema(), "cofac_sequence"));
      // Same Baja event as in saveSeverance; cancelSeverance removes it by employee, date and
      // tipoevento.
      executeUpdate2(Query.insert(getConnectionProvider().getSchema(), "eventosalario")
          .addValue("id", id1)
          .addValue("empleado_id", empleado.getId())
          .addValue("regimenfiscal", empleado.getRegimenFiscal())
          .addValue("fecha", dto.getFechaBaja())
          .addValue("fechaimss", dto.getFechaBaja())
          .addValue("tipoevento", "Baja")
          .addValue("tipoincremento", "Ninguno")
          .addValue("valorincremento", ZERO)
          .addValue("salariodiario", dto.getSalarioDiario())
          .addValue("factorintegracion", dto.getFactorIntegracion())
          .addValue("salariodiariointegrado", dto.getSalarioDiarioIntegrado())
          .addValue("salariobasecotizacion", dto.getSalarioBaseCotizacion())
          .addValue("tiposalario", dto.getMotivo())
          .addValue("tipopago", null));
      // Agrega el calculo al historico de calculos de finiquitos
      dto.setId(queryInt(Query.fromSequence(getConnectionProvider().getSchema(), "cofac_sequence")));
      // generarcfdi is stored as true and diaspagados takes the DiasNominaTotales parameter.
      // parametros keeps the caller's original JSON text, so the inputs can be read again later.
      executeUpdate2(Query.insert(getConnectionProvider().getSchema(), "calculofiniquito")
          .addValue("id", dto.getId())
          .addValue("creacion", new Date())
          .addValue("creador", getSchemaName())
          .addValue("empleado_id", empleado.getId())
          .addValue("indemnizacion", Boolean.FALSE)
          .addValue("fechaingreso", empleado.getFechaIngreso())
          .addValue("fechaaltaimss", empleado.getFechaAltaImss())
          .addValue("fechabaja", dto.getFechaBaja())
          .addValue("fechapago", dto.getFechaPago())
          .addValue("anio", dto.getAnio())
          .addValue("periodo", dto.getPeriodo())
          .addValue("periodicidad", empleado.getPeriodicidad())
          .addValue("motivo", dto.getMotivo())
          .addValue("salariodiario", dto.getSalarioDiario())
          .addValue("factorintegracion", dto.getFactorIntegracion())
          .addValue("salariodiariointegrado", dto.getSalarioDiarioIntegrado())
          .addValue("salariobasecotizacion", dto.getSalarioBaseCotizacion())
          .addValue("antiguedad", dto.getAntiguedad())
          .addValue("antiguedadensemanas", dto.getAntiguedadEnSemanas())
          .addValue("generarcfdi", true)
          .addValue("diaspagados", diasNominaTotales)
          .addValue("serie", dto.getSerie())
          .addValue("formapago", DescriptionCatalog.toKey(PaymentFormCatalog.toBeDefined))
          .addValue("condicionespago", "")
          .addValue("metodopago", DescriptionCatalog.toKey(PaymentCatalog.SINGLE_PAYMENT))
          .addValue("cuentapago", "")
          .addValue("importe", dto.getImporte())
          .addValue("ingreso_id", null)
          .addValue("parametros", dto.getParametros()));
      final FiniquitoContexto Z = new FiniquitoContexto(getJdbcTemplate(), this, dto, empresaDataContext.movimientoNominaDao());
      // This loop types every element of B1 as an OperacionFiniquito. Entries are applied in the
      // order they were created, followed by the ISN metadata when it was added.
      for (OperacionFiniquito x : (List<OperacionFiniquito>) B1) {
        x.aplicar(Z);
      }
    }
    // Zero-amount non-virtual concepts are dropped (a line with 0 exempt and 0 taxed is omitted),
    // while a virtual concept is kept even at zero. Each kept line carries dto.getId(), the new id
    // when saved, and metadata entries become MetadatoCalculoNominaDto rows with the employee's id
    // and number.
    List variables = new ArrayList();
    List extras = new ArrayList();
    for (EntryConsumer x : (List<EntryConsumer>) B1) {
      if (x instanceof ConceptoFiniquito) {
        final ConceptoFiniquito e = (ConceptoFiniquito) x;
        if (NumericUtils.eqZero(e.getImporteExento()) && NumericUtils.eqZero(e.getImporteGravado()) && e.isVirtual() == false) {
          continue;
        }
        final RegistroFiniquitoDto c = new RegistroFiniquitoDto();
        c.setCalculoId(dto.getId());
        c.setConcepto(e.getConcepto().getClave());
        c.setConceptoTipo(e.getConcepto().getTipo());
        c.setConceptoDescripcion(e.getConcepto().getDescripcion());
        c.setConceptoVirtual(e.getConcepto().isVirtual());
        c.setConceptoSatClave(e.getConcepto().getSatClave());
        c.setImporteExento(e.getImporteExento());
        c.setImporteGravado(e.getImporteGravado());
        variables.add(c);
      } else if (x instanceof MetadatoFiniquito) {
        final MetadatoFiniquito e = (MetadatoFiniquito) x;
        final MetadatoCalculoNominaDto c = new MetadatoCalculoNominaDto();
        c.setEmpleadoId(e.getEmpleado().getId());
        c.setEmpleadoNumero(e.getEmpleado().getNumero());
        c.setMetadato(e.getMetadato());
        c.setValor(e.getValor());
        extras.add(c);
      }
    }
    final ResultadoCalculoFiniquitoDto ret = new ResultadoCalculoFiniquitoDto();
    ret.setCalculoDto(dto);
    ret.setRegistros(variables);
    ret.setMetadatos(extras);
    return ret;
  }

  /**
   * Settlement variant for assimilated employees. The caller supplies one perception and one
   * deduction amount that reach the asimilables formula as incidences, optionally together with
   * open company loans. It follows the same validate, evaluate, then optionally save order as
   * calculateSeverance, with a reduced binding. It returns only concept lines.
   */
  @Override
  public ResultadoCalculoFiniquitoDto calculateSeveranceWithAmounts(
      CalculoFiniquitoDto dto,
      BigDecimal importePercepcion,
      BigDecimal importeDeduccion,
      boolean incluirPrestamos,
      boolean save
  ) {
    Assert.notNull(dto, "El dto es nulo");
    Assert.notNull(dto.getFechaBaja(), "La fecha de baja es inválida");
    Assert.isTrue(dto.getAnio() >= 2014, "El año debe ser igual o mayor al 2014");
    Assert.isTrue(dto.getPeriodo() >= 1, "El año debe ser igual o mayor que 1");
    Assert.hasText(dto.getMotivo(), "El motivo de baja es inválido");
    // Only the daily salary is checked; integration factor and contribution bases are written as
    // zero on save.
    Assert.isTrue(NumericUtils.gtZero(NumericUtils.safeBg(dto.getSalarioDiario())), "El sueldo a pagar debe ser mayor que cero");
    Assert.isTrue(NumericUtils.gteZero(NumericUtils.safeBg(dto.getAntiguedad())), "La antiguedad debe ser mayor igual que cero");
    Assert.isTrue(dto.getAntiguedadEnSemanas() >= 0, "La antiguedad en semanas debe ser mayor o igual que cero");
    dto.setSerie(StringUtils.trimToEmpty(dto.getSerie()));
    final EmpleadoNominaDto empleado
        = empresaDataContext.empleadoNominaDao().findOne(toList(eq("e.id", dto.getEmpleadoId())));
    Assert.notNull(empleado, "El empleado no existe con el id proporcionado");
    Assert.isTrue("Alta".equals(empleado.getStatus()), "El status del empleado no es alta");
    // Only assimilated employees are accepted, the reverse of calculateSeverance, which requires
    // the salary regime.
    Assert.isTrue(PerceptionTypeCatalog2.isAssimilated(empleado.getRegimenFiscal()), "El régimen fiscal del trabajador no es asimilados a salarios");
    if (dto.isGenerarCfdi()) {
      Assert.notNull(dto.getFechaPago(), "La fecha de pago es requerida cuando se hace la baja con CFDI");
      Assert.isTrue(!dto.getFechaBaja().isAfter(dto.getFechaPago()), "La fecha de pago debe ser igual o mayor que la fecha de baja");
    } else {
      Assert.isNull(dto.getFechaPago(), "La fecha de pago no es requerida cuando se hace la baja sin CFDI");
    }
    final long c1 = empresaDataContext.empleadoNominaDao().countSalaryEvents(toList(
        eq("e.empleado_id", empleado.getId()), gt("e.fecha", dto.getFechaBaja())
    ));
    Assert.isTrue(c1 == 0, "No se pude realizar la baja por que existen programaciones de cambio de salario posteriores");
    // The period must exist in the company or global calendar for the employee's periodicity, year
    // and period number, or the assertion fails.
    final List pfil1 = toList(
        eq("e.periodicidad", empleado.getPeriodicidad()),
        eq("e.anio", dto.getAnio()),
        eq("e.periodo", dto.getPeriodo())
    );
    PeriodoNominaDto periodoNominaAnyoPeriodo = empresaDataContext.periodoNominaDao().findOne(pfil1);
    List<PeriodoNominaDto> periodosEmpresa;
    if (periodoNominaAnyoPeriodo != null) {
      final List pfil2 = toList(
          eq("e.periodicidad", empleado.getPeriodicidad()),
          eq("e.anio", dto.getAnio()),
          eq("e.bimestre", periodoNominaAnyoPeriodo.getBimestre())
      );
      periodosEmpresa = empresaDataContext.periodoNominaDao().findPage(pfil2, toList(asc("e.periodo")), -1, -1);
    } else {
      periodoNominaAnyoPeriodo = globalDataContext.globalPeriodoNominaDao().findOne(pfil1);
      Assert.notNull(periodoNominaAnyoPeriodo, "No se ha definido el periodo en configuraciones globales o de la empresa");
      final List pfil2 = toList(
          eq("e.periodicidad", empleado.getPeriodicidad()),
          eq("e.anio", dto.getAnio()),
          eq("e.bimestre", periodoNominaAnyoPeriodo.getBimestre())
      );
      periodosEmpresa = globalDataContext.globalPeriodoNominaDao().findPage(pfil2, toList(asc("e.periodo")), -1, -1);
    }
    // Determina si el periodo corresponde al primer o segundo mes del bimestre
    final int primerMes
        = periodosEmpresa.get(0).getMes();
    final List<PeriodoNominaDto> periodosPrimerMes = new ArrayList<>();
    final List<PeriodoNominaDto> periodosSegundoMes = new ArrayList<>();
    for (PeriodoNominaDto periodoNominaEmpresa : periodosEmpresa) {
      if (primerMes == periodoNominaEmpresa.getMes()) {
        periodosPrimerMes.add(periodoNominaEmpresa);
      } else {
        periodosSegundoMes.add(periodoNominaEmpresa);
      }
    }
    final PropertyStore emprConf = empresaDataContext.configuracionDao();
    final ConfiguracionDao globalConf = globalDataContext.globalConfiguracionDao();
    // The formula is taken from the company key asimilables:, falling back to the same global key,
    // which is refused while the global flag __715__ is true.
    String s1 = StringUtils.trimToNull(emprConf.getString("asimilables:"));
    if (s1 == null) {
      s1 = StringUtils.trimToNull(globalConf.getString("asimilables:"));
      Assert.notNull(s1, "No se ha definido la fórmula de cálculo");
      Assert.isTrue(!globalConf.getBoolean("__715__"), "Tiene pendiente de actualizar la fórmula de asimilables, actualícela en Global -> Periodos y Fórmulas de Nómina");
    }
    // Tablas de apoyo {Periodicidad:=tabla1....n}
    final UmaDto _T7_ = globalDataContext.globalUmaDao().findByFecha(dto.getFechaBaja());
    // Only UMA, ISR tariffs and concepts are loaded; the concept map follows the same global-first
    // rule as calculateSeverance.
    final Map _T1_ = NominaCatalogs.groupIsrByPeriodicidad(
        globalDataContext.globalIsrRetencionesDao().findAll(
            toList(eq("e.anio", dto.getAnio())),
            toList(
                asc("e.periodicidad"),
                asc("e.limiteinferior")
            ),
            -1,
            -1
        )
    );
    // Conceptos {tipo:={clave:=c1....cn}}
    final List<ConceptoNominaDto> _C1_ = globalDataContext.globalConceptoNominaDao().findPage(null, null, -1, -1);
    _C1_.addAll(empresaDataContext.conceptoNominaDao().findPage(null, null, -1, -1));
    final Map _C2_ = new HashMap();
    for (ConceptoNominaDto conceptoNomina : _C1_) {
      Map mapc = (Map) _C2_.get(conceptoNomina.getTipo());
      if (mapc == null) {
        mapc = new HashMap();
        _C2_.put(conceptoNomina.getTipo(), mapc);
      }
      if (!mapc.containsKey(conceptoNomina.getClave())) {
        mapc.put(conceptoNomina.getClave(), conceptoNomina);
      }
    }
    // Agrega las incidencias
    final Map incidencias = new HashMap();
    // Incidences nest tipo, then concept key, then amount. A positive importePercepcion becomes
    // Percepcion → 106 and a positive importeDeduccion becomes Deduccion → 007. Null, zero or
    // negative amounts are left out, so with neither amount the map is empty.
    if (importePercepcion != null && NumericUtils.gtZero(importePercepcion)) {
      incidencias.put("Percepcion", Collections.singletonMap("106", importePercepcion));
    }
    if (importeDeduccion != null && NumericUtils.gtZero(importeDeduccion)) {
      incidencias.put("Deduccion", Collections.singletonMap("007", importeDeduccion));
    }
    // Agrega los prestamos de la empresa que no se hayan pagado
    Map prestamos = Collections.emptyMap();
    // Only "Empresa" loans, with the same open-loan conditions as in calculateSeverance, limited
    // by fechaPago, or by fechaBaja when fechaPago is absent.
    if (incluirPrestamos) {
      prestamos = empresaDataContext.prestamoNominaDao().getList(
          Filters.on()
              .eq("tipo", "Empresa")
              .gteOp("fechaInicio", "empleadoFechaIngreso")
              .lte("fechaInicio", dto.getFechaPago() != null ? dto.getFechaPago() : dto.getFechaBaja())
              .eq("empleadoId", empleado.getId())
              .eq("pausado", Boolean.FALSE)
              .gt("saldo", NumericUtils.ZERO)
              .get(),
          Orders.on().asc("fechaInicio").asc("folio").get()
      ).stream().collect(Collectors.groupingBy(e -> e.getTipo()));
    }
    // Formulas
    final Map F = new HashMap();
    // Entries this variant does not use are put as null rather than omitted, so every key the
    // salaried variant sets is present.
    F.put("__IsrRetenciones__", _T1_);
    F.put("__SubsidioEmpleo__", null);
    F.put("__SubsidioEmpleo2024__", null);
    F.put("__SalarioMinimo__", null);
    F.put("__DiaFestivo__", null);
    F.put("__UMA__", _T7_);
    F.put("__Concepto__", _C2_);
    F.put("PRIMA_RIESGO", null);
    F.put("__Incidencias__", incidencias);
    F.put("__Prestamos__", prestamos);
    final List B1 = new ArrayList();
    final PayrollFormulaContext payrollFormulaContext = new PayrollFormulaContext(
        getConnectionProvider(),
        F,
        B1,
        empleado
    );
    // Asigna a la formula las variables necesarias
    final Binding binding = PayrollFormulas.createBinding(LocalDateTime.now());
    // Only the tariff, UMA and employee lookups are bound here; subsidy, minimum wage and risk
    // premium callables are absent from this binding.
    binding.setVariable("tarifaIsr", new ClosureWrapper(payrollFormulaContext::getIsrTariff));
    binding.setVariable("uma", new ClosureWrapper(payrollFormulaContext::getUma));
    binding.setVariable("empleado", new ClosureWrapper(payrollFormulaContext::getEmployee));
    // Datos basicos
    binding.setVariable("$Periodicidad", empleado.getPeriodicidad());
    // $FechaBaja is a java.util.Date here and $FechaBajaLocal the LocalDate, whereas in
    // calculateSeverance $FechaBaja is the LocalDate itself, so a formula written for one variant
    // does not read dates the same way in the other.
    binding.setVariable("$FechaBaja", LocalDateUtils.fromLocalDate(dto.getFechaBaja()));
    binding.setVariable("$FechaBajaLocal", dto.getFechaBaja());
    // $SalarioBaja carries the salary to pay and $DiasNomina the caller's diasPagados, which is
    // also what gets stored as diaspagados.
    binding.setVariable("$SalarioBaja", dto.getSalarioDiario());
    binding.setVariable("$Antiguedad", dto.getAntiguedad());
    binding.setVariable("$DiasNomina", dto.getDiasPagados());
    // Agrega sus propios metodos
    binding.setVariable("agregarPercepcion", new ClosureWrapper(payrollFormulaContext::addPerception));
    binding.setVariable("agregarDeduccion", new ClosureWrapper(payrollFormulaContext::addDeduction));
    binding.setVariable("agregarMetadato", new ClosureWrapper(payrollFormulaContext::addMetadata));
    binding.setVariable("crearAbono", new ClosureWrapper(payrollFormulaContext::createLoanPayment));
    binding.setVariable("incidencias", new ClosureWrapper(payrollFormulaContext::getIncidences));
    binding.setVariable("prestamos", new ClosureWrapper(payrollFormulaContext::getLoans));
    // Determina el importe a pagar
    GroovyShell gs = new GroovyShell(binding);
    // As in the salaried variant, the script's last value must be a BigDecimal or null, and a
    // failure here happens before anything is written.
    dto.setImporte((BigDecimal) gs.evaluate(s1));
    dto.setIndemnizacion(false);
    // The employee update and Baja event mirror calculateSeverance, except that fechaimss is null
    // and the integration values are zero. parametros is stored as an empty JSON object.
    if (save) {
      // Actualiza el empleado
      executeUpdate2(Query.update(getConnectionProvider().getSchema(), "empleadonomina")
          .addValue("fechabaja", dto.getFechaBaja())
          .addValue("motivobaja", dto.getMotivo())
          .addValue("status", "Baja")
          .add(Restrictions.eq("id", empleado.getId())));
      // Agrega el evento de baja al histórico salarios
      int id1 = queryInt(Query.fromSequence(getConnectionProvider().getSchema(), "cofac_sequence"));
      executeUpdate2(Query.insert(getConnectionProvider().getSchema(), "eventosalario")
          .addValue("id", id1)
          .addValue("empleado_id", empleado.getId())
          .addValue("regimenfiscal", empleado.getRegimenFiscal())
          .addValue("fecha", dto.getFechaBaja())
          .addValue("fechaimss", null)
          .addValue("tipoevento", "Baja")
          .addValue("tipoincremento", "Ninguno")
          .addValue("valorincremento", ZERO)
          .addValue("salariodiario", dto.getSalarioDiario())
          .addValue("factorintegracion", ZERO)
          .addValue("salariodiariointegrado", ZERO)
          .addValue("salariobasecotizacion", ZERO)
          .addValue("tiposalario", dto.getMotivo())
          .addValue("tipopago", null));
      // Agrega el calculo al historico de calculos de finiquitos
      dto.setId(queryInt(Query.fromSequence(getConnectionProvider().getSchema(), "cofac_sequence")));
      executeUpdate2(Query.insert(getConnectionProvider().getSchema(), "calculofiniquito")
          .addValue("id", dto.getId())
          .addValue("creacion", new Date())
          .addValue("creador", getSchemaName())
          .addValue("empleado_id", empleado.getId())
          .addValue("indemnizacion", Boolean.FALSE)
          .addValue("fechaingreso", empleado.getFechaIngreso())
          .addValue("fechaaltaimss", empleado.getFechaAltaImss())
          .addValue("fechabaja", dto.getFechaBaja())
          .addValue("fechapago", dto.getFechaPago())
          .addValue("anio", dto.getAnio())
          .addValue("periodo", dto.getPeriodo())
          .addValue("periodicidad", empleado.getPeriodicidad())
          .addValue("motivo", dto.getMotivo())
          .addValue("salariodiario", dto.getSalarioDiario())
          .addValue("factorintegracion", ZERO)
          .addValue("salariodiariointegrado", ZERO)
          .addValue("salariobasecotizacion", ZERO)
          .addValue("antiguedad", dto.getAntiguedad())
          .addValue("antiguedadensemanas", dto.getAntiguedadEnSemanas())
          .addValue("generarcfdi", true)
          .addValue("diaspagados", dto.getDiasPagados())
          .addValue("serie", dto.getSerie())
          .addValue("formapago", DescriptionCatalog.toKey(PaymentFormCatalog.toBeDefined))
          .addValue("condicionespago", "")
          .addValue("metodopago", DescriptionCatalog.toKey(PaymentCatalog.SINGLE_PAYMENT))
          .addValue("cuentapago", "")
          .addValue("importe", dto.getImporte())
          .addValue("ingreso_id", null)
          .addValue("parametros", new JSONObject().toString()));
      final FiniquitoContexto Z = new FiniquitoContexto(getJdbcTemplate(), this, dto, empresaDataContext.movimientoNominaDao());
      for (OperacionFiniquito x : (List<OperacionFiniquito>) B1) {
        x.aplicar(Z);
      }
    }
    // Only concept lines are returned, with the same zero-amount filter as calculateSeverance.
    // Metadata entries in B1 are applied when saving, but the result's metadata list is always
    // empty.
    List variables = new ArrayList();
    for (EntryConsumer x : (List<EntryConsumer>) B1) {
      if (x instanceof ConceptoFiniquito) {
        final ConceptoFiniquito e = (ConceptoFiniquito) x;
        if (NumericUtils.eqZero(e.getImporteExento()) && NumericUtils.eqZero(e.getImporteGravado()) && e.isVirtual() == false) {
          continue;
        }
        final RegistroFiniquitoDto c = new RegistroFiniquitoDto();
        c.setCalculoId(dto.getId());
        c.setConcepto(e.getConcepto().getClave());
        c.setConceptoTipo(e.getConcepto().getTipo());
        c.setConceptoDescripcion(e.getConcepto().getDescripcion());
        c.setConceptoVirtual(e.getConcepto().isVirtual());
        c.setConceptoSatClave(e.getConcepto().getSatClave());
        c.setImporteExento(e.getImporteExento());
        c.setImporteGravado(e.getImporteGravado());
        variables.add(c);
      }
    }
    final ResultadoCalculoFiniquitoDto ret = new ResultadoCalculoFiniquitoDto();
    ret.setCalculoDto(dto);
    ret.setRegistros(variables);
    ret.setMetadatos(Collections.emptyList());
    return ret;
  }

  /**
   * Computes an indemnization for an employee already in Baja status, entirely in Java. Each
   * separation payment is split into exempt and taxed parts, and ISR is withheld on the taxable
   * portion at the effective rate of the last ordinary monthly salary. The employee and the salary
   * history are not modified; when save is true only the calculation, with indemnizacion true and
   * period 0, and its entries are stored.
   */
  @Override
  public ResultadoCalculoFiniquitoDto previewSeverance(CalculoFiniquitoDto dto, boolean save) {
    Assert.notNull(dto, "El dto es nulo");
    Assert.notNull(dto.getFechaIngreso(), "La fecha de ingreso es inválida");
    Assert.notNull(dto.getFechaBaja(), "La fecha de pago es inválida");
    Assert.notNull(dto.getFechaPago(), "La fecha de pago es inválida");
    Assert.isTrue(dto.getAnio() >= 2014, "El año debe ser igual o mayor al 2014");
    Assert.isTrue(NumericUtils.gtZero(NumericUtils.safeBg(dto.getSalarioDiario())), "El salario diario debe ser mayor que cero");
    Assert.isTrue(NumericUtils.gtZero(NumericUtils.safeBg(dto.getSalarioDiarioIntegrado())), "El salario diario integrado debe ser mayor que cero");
    Assert.isTrue(NumericUtils.gtZero(NumericUtils.safeBg(dto.getSalarioBaseCotizacion())), "El salario base de cotización debe ser mayor que cero");
    Assert.isTrue(NumericUtils.gteZero(NumericUtils.safeBg(dto.getAntiguedad())), "La antiguedad debe ser mayor o igual que cero");
    Assert.isTrue(dto.getAntiguedadEnSemanas() >= 0, "La antiguedad en semanas debe ser mayor o igual que cero");
    dto.setSerie(StringUtils.trimToEmpty(dto.getSerie()));
    dto.setFormaPago(DescriptionCatalog.toKey(PaymentFormCatalog.toBeDefined));
    dto.setCondicionesPago("");
    dto.setMetodoPago(DescriptionCatalog.toKey(PaymentCatalog.SINGLE_PAYMENT));
    dto.setCuentaPago("");
    final EmpleadoNominaDto empleado
        = empresaDataContext.empleadoNominaDao().findOne(toList(eq("e.id", dto.getEmpleadoId())));
    Assert.notNull(empleado, "El empleado no existe con el id proporcionado");
    // Status must already be Baja, the opposite of the other calculations, which require Alta.
    Assert.isTrue("Baja".equals(empleado.getStatus()), "El status del empleado debe ser BAJA");
    Assert.isTrue(PerceptionTypeCatalog2.isSalary(empleado.getRegimenFiscal()), "El régimen fiscal del empleado no es por sueldos y salarios");
    Assert.isTrue(!dto.getFechaBaja().isAfter(dto.getFechaPago()), "La fecha de pago debe ser igual o mayor que la fecha de baja");
    // The salary event effective at fechaBaja must be a Baja event dated on or before fechaBaja,
    // which ties the indemnization to an existing termination.
    final EventoSalarioDto eventoSalarioDto = empresaDataContext.empleadoNominaDao().findSalaryEventOn(empleado.getId(), dto.getFechaBaja());
    Assert.isTrue("Baja".equals(eventoSalarioDto.getTipoEvento()), "El último evento del empleado no es baja");
    Assert.isTrue(!dto.getFechaBaja().isBefore(eventoSalarioDto.getFecha()), "La fecha de pago debe ser mayor o igual a la fecha de la baja");
    // Minimum wage for the employee's economic zone at the termination date. It caps the seniority
    // premium base and sizes the non-accumulable allowance below.
    final BigDecimal salarioMinimoZona = globalDataContext.globalSalarioMinimoDao().findSalarioMinimo(empleado.getZonaEconomica(), dto.getFechaBaja());
    Assert.notNull(salarioMinimoZona, "El salario mínimo para la zona '" + empleado.getZonaEconomica() + "' no ha sido definido");
    // SueldoMensualOrdinario and the four day counts are mandatory JSON keys, and getInt requires
    // whole numbers. OtrosPagosPorSeparacion is optional and stays null when absent.
    final JSONObject parametros = new JSONObject(dto.getParametros());
    final BigDecimal sueldoMensualOrdinario = parametros.getBigDecimal("SueldoMensualOrdinario");
    final int indemnizacionFijaDias = parametros.getInt("IndemnizacionFijaDias");
    final int indemnizacionPorAnioDias = parametros.getInt("IndemnizacionPorAnioDias");
    final int primaAntiguedadDias = parametros.getInt("PrimaAntiguedadDias");
    final int salariosCaidosDias = parametros.getInt("SalariosCaidosDias");
    final BigDecimal sdi = dto.getSalarioDiarioIntegrado();
    // Example with SDI 500, minimum wage 250, seniority 4 years and day counts 90, 20, 12 and 0:
    // the fixed indemnization is 500 × 90 = 45,000 and the per-year indemnization 500 × 4 × 20 =
    // 40,000. The seniority premium uses the SDI capped at twice the minimum wage; 500 is not
    // above 500, so it is 500 × 4 × 12 = 24,000. Lost wages are 0, and each amount is rounded to
    // two decimals.
    final BigDecimal indemnizacionFija = CfdiReportUtils.round2(NumericUtils.bgMuliply(sdi, indemnizacionFijaDias));
    final BigDecimal indemnizacionPorAnio = CfdiReportUtils.round2(NumericUtils.bgMuliply(sdi, NumericUtils.bgMuliply(dto.getAntiguedad(), indemnizacionPorAnioDias)));
    final BigDecimal primaAntiguedad = CfdiReportUtils.round2(NumericUtils.bgMuliply(NumericUtils.gt(sdi, NumericUtils.bgMuliply(salarioMinimoZona, 2)) ? NumericUtils.bgMuliply(salarioMinimoZona, 2) : sdi, NumericUtils.bgMuliply(dto.getAntiguedad(), primaAntiguedadDias)));
    final BigDecimal salariosCaidos = CfdiReportUtils.round2(NumericUtils.bgMuliply(sdi, salariosCaidosDias));
    final BigDecimal otrosPagos = parametros.optBigDecimal("OtrosPagosPorSeparacion", null);
    // With no other payments the example total is 45,000 + 40,000 + 24,000 = 109,000.
    final BigDecimal totalSeparacion = CfdiReportUtils.sumAmounts(
        NumericUtils.ZERO,
        indemnizacionFija,
        indemnizacionPorAnio,
        primaAntiguedad,
        salariosCaidos,
        otrosPagos
    );
    // A total of zero, e.g. all day counts zero and no other payments, stops the calculation here.
    Assert.isTrue(NumericUtils.gtZero(totalSeparacion), "El total de los pagos por separación es cero");
    // Obtiene la tarifa mensual del ISR
    final List antiguedadList = globalDataContext.globalIsrRetencionesDao().findAll(
        toList(
            eq("e.anio", dto.getAnio()),
            eq("e.periodicidad", "Mensual")
        ),
        toList(asc("e.limiteinferior")),
        -1,
        -1
    );
    // Every concept used for the output lines is looked up in the global catalog by tipo and clave
    // and must exist; company concepts are not consulted here.
    final List fil2 = toList(
        eq("e.tipo", "Percepcion"),
        eq("e.clave", "022")
    );
    final ConceptoNominaDto conceptoAntiguedad = globalDataContext.globalConceptoNominaDao().findOne(fil2);
    Assert.notNull(conceptoAntiguedad, "El concepto 022 (Prima por antigüedad) no existe");
    final List fil3 = toList(
        eq("e.tipo", "Percepcion"),
        eq("e.clave", "135")
    );
    ConceptoNominaDto conceptoTresMeses = globalDataContext.globalConceptoNominaDao().findOne(fil3);
    Assert.notNull(conceptoTresMeses, "El concepto 135 (Indemnización fija) no existe");
    final List fil4 = toList(
        eq("e.tipo", "Percepcion"),
        eq("e.clave", "136")
    );
    ConceptoNominaDto conceptoUltimosVeinte = globalDataContext.globalConceptoNominaDao().findOne(fil4);
    Assert.notNull(conceptoUltimosVeinte, "El concepto 136 (Indemnización por año) no existe");
    final List fil5 = toList(
        eq("e.tipo", "Percepcion"),
        eq("e.clave", "137")
    );
    ConceptoNominaDto conceptoSalariosCaidos = globalDataContext.globalConceptoNominaDao().findOne(fil5);
    Assert.notNull(conceptoSalariosCaidos, "El concepto 137 (Salarios caídos) no existe");
    final List fil6 = toList(
        eq("e.tipo", "Percepcion"),
        eq("e.clave", "138")
    );
    ConceptoNominaDto conceptoOtrosPagos = globalDataContext.globalConceptoNominaDao().findOne(fil6);
    Assert.notNull(conceptoOtrosPagos, "El concepto 138 (Otros pagos por separación) no existe");
    final List fil7 = toList(
        eq("e.tipo", "Deduccion"),
        eq("e.clave", PayrollConceptCatalog.ISR.getName())
    );
    ConceptoNominaDto conceptoIsr = globalDataContext.globalConceptoNominaDao().findOne(fil7);
    Assert.notNull(conceptoIsr, "El concepto con clave 002 (ISR) no existe");
    final List fil8 = toList(
        eq("e.tipo", "Percepcion"),
        eq("e.clave", "150")
    );
    ConceptoNominaDto conceptoTotalPercepciones = globalDataContext.globalConceptoNominaDao().findOne(fil8);
    Assert.notNull(conceptoTotalPercepciones, "El concepto 150 (total percepciones) no existe");
    final List fil9 = toList(
        eq("e.tipo", "Deduccion"),
        eq("e.clave", "230")
    );
    ConceptoNominaDto conceptoBaseIsr = globalDataContext.globalConceptoNominaDao().findOne(fil9);
    Assert.notNull(conceptoBaseIsr, "El concepto con clave 230 (Base para ISR) no existe");
    final List fil10 = toList(
        eq("e.tipo", "Deduccion"),
        eq("e.clave", "250")
    );
    ConceptoNominaDto conceptoTotalDeducciones = globalDataContext.globalConceptoNominaDao().findOne(fil10);
    Assert.notNull(conceptoTotalDeducciones, "El concepto con clave 250 (Total deducciones) no existe");
    final List fil11 = toList(
        eq("e.tipo", "Deduccion"),
        eq("e.clave", "251")
    );
    ConceptoNominaDto conceptoImporteNeto = globalDataContext.globalConceptoNominaDao().findOne(fil11);
    Assert.notNull(conceptoImporteNeto, "El concepto con clave 251 (Neto a pagar) no existe");
    // Agrega los ingresos acumulables
    final List conceptoNames = new ArrayList();
    // conceptoNames keeps the order of the positive payments. uConceptos stores an Ex and a Gr
    // amount per name, starting with the whole payment exempt. The last name in the list absorbs
    // rounding remainders below.
    final Map uConceptos = new HashMap();
    // A payment is listed only when positive, so a zero-day item creates no line and takes no
    // share of the taxable income.
    if (indemnizacionFija != null && NumericUtils.gtZero(indemnizacionFija)) {
      conceptoNames.add("tresMeses");
      uConceptos.put("tresMesesEx", indemnizacionFija);
      uConceptos.put("tresMesesGr", NumericUtils.ZERO);
    }
    if (indemnizacionPorAnio != null && NumericUtils.gtZero(indemnizacionPorAnio)) {
      conceptoNames.add("veinteDiasPorAnio");
      uConceptos.put("veinteDiasPorAnioEx", indemnizacionPorAnio);
      uConceptos.put("veinteDiasPorAnioGr", NumericUtils.ZERO);
    }
    if (primaAntiguedad != null && NumericUtils.gtZero(primaAntiguedad)) {
      conceptoNames.add("primaAntiguedad");
      uConceptos.put("primaAntiguedadEx", primaAntiguedad);
      uConceptos.put("primaAntiguedadGr", NumericUtils.ZERO);
    }
    if (salariosCaidos != null && NumericUtils.gtZero(salariosCaidos)) {
      conceptoNames.add("salariosCaidos");
      uConceptos.put("salariosCaidosEx", salariosCaidos);
      uConceptos.put("salariosCaidosGr", NumericUtils.ZERO);
    }
    if (otrosPagos != null && NumericUtils.gtZero(otrosPagos)) {
      conceptoNames.add("otrosPagos");
      uConceptos.put("otrosPagosEx", otrosPagos);
      uConceptos.put("otrosPagosGr", NumericUtils.ZERO);
    }
    // Calcula las retenciones
    BigDecimal isrRetenido1 = null;
    // The non-accumulable allowance is 90 minimum wages per year of seniority: 250 × 90 × 4 =
    // 90,000 in the example, leaving 109,000 − 90,000 = 19,000 accumulable. When the total does
    // not exceed the allowance, every payment stays fully exempt, no ISR is withheld and
    // IAcumulables remains zero.
    final BigDecimal indemnizacionIngresoNoAcumulable = CfdiReportUtils.round2(NumericUtils.bgMuliply(NumericUtils.bgMuliply(salarioMinimoZona, 90), dto.getAntiguedad()));
    BigDecimal I1 = NumericUtils.ZERO;
    BigDecimal IAcumulables = NumericUtils.ZERO;
    if (NumericUtils.gt(totalSeparacion, indemnizacionIngresoNoAcumulable)) {
      I1 = IAcumulables = CfdiReportUtils.subtractAmounts(totalSeparacion, indemnizacionIngresoNoAcumulable);
      // Distributes IAcumulables over the payments in proportion to their share of the total.
      // Every payment but the last gets its rounded percentage and that rounded share; the last
      // takes the remaining percentage and amount, so the taxed parts add up exactly to
      // IAcumulables. Example: 45,000 / 109,000 is 41.28% and 7,843.20 taxed, 40,000 is 36.70% and
      // 6,973.00, and the premium takes 19,000 − 7,843.20 − 6,973.00 = 4,183.80.
      BigDecimal X1 = NumericUtils.ONE_HUNDRED;
      BigDecimal X2 = IAcumulables;
      for (int i = 0; i < conceptoNames.size(); i++) {
        final BigDecimal XEx_i = (BigDecimal) uConceptos.get((String) conceptoNames.get(i) + "Ex");
        final BigDecimal percentExcento = i < (conceptoNames.size() - 1)
            ? CfdiReportUtils.round2(NumericUtils.bgPercentOf(XEx_i, totalSeparacion))
            : X1;
        final BigDecimal XGr = i < (conceptoNames.size() - 1)
            ? CfdiReportUtils.round2(NumericUtils.bgAmountOfPercent(IAcumulables, percentExcento))
            : X2;
        X1 = CfdiReportUtils.subtractAmounts(X1, percentExcento);
        X2 = CfdiReportUtils.subtractAmounts(X2, XGr);
        // The exempt part is the payment minus its taxed share, e.g. 45,000 − 7,843.20 = 37,156.80
        // for the fixed indemnization.
        uConceptos.put((String) conceptoNames.get(i) + "Ex", CfdiReportUtils.subtractAmounts(XEx_i, XGr));
        uConceptos.put((String) conceptoNames.get(i) + "Gr", XGr);
      }
      IsrRetencionesDto isrTasa = null;
      // Picks the first monthly tariff row (the year's Mensual rows ordered by lower limit) whose
      // inclusive limits contain SueldoMensualOrdinario; no match fails the assertion.
      for (IsrRetencionesDto tasa : (List<IsrRetencionesDto>) antiguedadList) {
        if (NumericUtils.gte(sueldoMensualOrdinario, tasa.getLimiteInferior()) && NumericUtils.lte(sueldoMensualOrdinario, tasa.getLimiteSuperior())) {
          isrTasa = tasa;
          break;
        }
      }
      Assert.notNull(isrTasa, "No se encuentra tarifa mensual para el sueldo mensual ordinario");
      // The effective rate of the ordinary monthly salary is applied to the accumulable income.
      // With salary 15,000 in a row with lower limit 10,000, fixed fee 1,000 and 20% on the
      // excess, B2 is 1,000, C1 2,000 and x3 about 0.1333, so the ISR on 19,000 comes to about
      // 2,533.33 after rounding.
      final BigDecimal B2 = CfdiReportUtils.round2(NumericUtils.bgAmountOfPercent(CfdiReportUtils.subtractAmounts(sueldoMensualOrdinario, isrTasa.getLimiteInferior()), isrTasa.getPorcentajeExcedente()));
      final BigDecimal C1 = CfdiReportUtils.sumAmounts(isrTasa.getCuotaFija(), B2);
      final BigDecimal x3 = NumericUtils.bgDivide(C1, sueldoMensualOrdinario);
      final BigDecimal M2 = CfdiReportUtils.round2(NumericUtils.bgMuliply(IAcumulables, x3));
      isrRetenido1 = M2;
    }
    // B1 is filled in a fixed order: payments, then ISR and base lines when ISR was computed, then
    // the totals 150, 250 and 251, then the metadata. Entries are applied and returned in this
    // order.
    final List B1 = new ArrayList();
    // Agrega los calculos de separación
    if (indemnizacionFija != null && NumericUtils.gtZero(indemnizacionFija)) {
      B1.add(new ConceptoFiniquito(conceptoTresMeses, (BigDecimal) uConceptos.get("tresMesesEx"), (BigDecimal) uConceptos.get("tresMesesGr"), false));
    }
    if (indemnizacionPorAnio != null && NumericUtils.gtZero(indemnizacionPorAnio)) {
      B1.add(new ConceptoFiniquito(conceptoUltimosVeinte, (BigDecimal) uConceptos.get("veinteDiasPorAnioEx"), (BigDecimal) uConceptos.get("veinteDiasPorAnioGr"), false));
    }
    if (primaAntiguedad != null && NumericUtils.gtZero(primaAntiguedad)) {
      B1.add(new ConceptoFiniquito(conceptoAntiguedad, (BigDecimal) uConceptos.get("primaAntiguedadEx"), (BigDecimal) uConceptos.get("primaAntiguedadGr"), false));
    }
    if (salariosCaidos != null && NumericUtils.gtZero(salariosCaidos)) {
      B1.add(new ConceptoFiniquito(conceptoSalariosCaidos, (BigDecimal) uConceptos.get("salariosCaidosEx"), (BigDecimal) uConceptos.get("salariosCaidosGr"), false));
    }
    if (otrosPagos != null && NumericUtils.gtZero(otrosPagos)) {
      B1.add(new ConceptoFiniquito(conceptoOtrosPagos, (BigDecimal) uConceptos.get("otrosPagosEx"), (BigDecimal) uConceptos.get("otrosPagosGr"), false));
    }
    // Agrega agrega isr retenido y totales
    final BigDecimal totalPercepciones = totalSeparacion;
    // Totals are carried as taxed amounts with zero exempt, and totalDeducciones falls back to
    // zero when no ISR was computed.
    final BigDecimal totalDeducciones = isrRetenido1 != null ? isrRetenido1 : NumericUtils.ZERO;
    final BigDecimal importeNeto = CfdiReportUtils.subtractAmounts(totalSeparacion, isrRetenido1);
    if (isrRetenido1 != null) {
      // ISR and its base appear only when there is accumulable income; the base line carries I1,
      // the accumulable amount, e.g. 19,000.
      B1.add(new ConceptoFiniquito(conceptoIsr, isrRetenido1, NumericUtils.ZERO, false));
      B1.add(new ConceptoFiniquito(conceptoBaseIsr, I1, NumericUtils.ZERO, false));
    }
    B1.add(new ConceptoFiniquito(conceptoTotalPercepciones, NumericUtils.ZERO, totalPercepciones, false));
    B1.add(new ConceptoFiniquito(conceptoTotalDeducciones, NumericUtils.ZERO, totalDeducciones, false));
    B1.add(new ConceptoFiniquito(conceptoImporteNeto, NumericUtils.ZERO, importeNeto, false));
    // importe holds the net amount, which createSeveranceIncome later passes on as the CFDI total.
    dto.setImporte(importeNeto);
    dto.setIndemnizacion(true);
    // Metadata for the separation payments: the severance regime key, the total, the years of
    // seniority, the last ordinary monthly salary and the accumulable income, with the
    // non-accumulable value recorded as zero.
    B1.add(new MetadatoFiniquito(
        empleado,
        "RegimenFiscal",
        DescriptionCatalog.toKey(PerceptionTypeCatalog2.severance)
    ));
    B1.add(new MetadatoFiniquito(
        empleado,
        "OppsTotal",
        totalSeparacion.toString()
    ));
    B1.add(new MetadatoFiniquito(
        empleado,
        "OppsAnios",
        dto.getAntiguedad().toString()
    ));
    B1.add(new MetadatoFiniquito(
        empleado,
        "OppsUltimoSueldoMensOrd",
        sueldoMensualOrdinario.toString()
    ));
    B1.add(new MetadatoFiniquito(
        empleado,
        "OppsIngrAcum",
        IAcumulables.toString()
    ));
    B1.add(new MetadatoFiniquito(
        empleado,
        "OppsIngrNoAcum",
        ZERO.toString()
    ));
    // There is no employee update or salary event here because the employee is already Baja.
    // fechaaltaimss is filled with the dto's hire date and periodo with 0, and the id is set on
    // the dto before the entries are applied.
    if (save) {
      // Agrega el calculo al historico de calculos de finiquitos
      int calculoId = queryInt(Query.fromSequence(getConnectionProvider().getSchema(), "cofac_sequence"));
      executeUpdate2(Query.insert(getConnectionProvider().getSchema(), "calculofiniquito")
          .addValue("id", calculoId)
          .addValue("creacion", new Date())
          .addValue("creador", getSchemaName())
          .addValue("empleado_id", empleado.getId())
          .addValue("indemnizacion", Boolean.TRUE)
          .addValue("fechaingreso", dto.getFechaIngreso())
          .addValue("fechaaltaimss", dto.getFechaIngreso())
          .addValue("fechabaja", dto.getFechaBaja())
          .addValue("fechapago", dto.getFechaPago())
          .addValue("anio", dto.getAnio())
          .addValue("periodo", 0)
          .addValue("periodicidad", dto.getPeriodicidad())
          .addValue("motivo", "")
          .addValue("salariodiario", dto.getSalarioDiario())
          .addValue("factorintegracion", ZERO)
          .addValue("salariodiariointegrado", dto.getSalarioDiarioIntegrado())
          .addValue("salariobasecotizacion", dto.getSalarioBaseCotizacion())
          .addValue("antiguedad", dto.getAntiguedad())
          .addValue("antiguedadensemanas", dto.getAntiguedadEnSemanas())
          .addValue("generarcfdi", true)
          .addValue("diaspagados", 0)
          .addValue("serie", dto.getSerie())
          .addValue("formapago", DescriptionCatalog.toKey(PaymentFormCatalog.toBeDefined))
          .addValue("condicionespago", "")
          .addValue("metodopago", DescriptionCatalog.toKey(PaymentCatalog.SINGLE_PAYMENT))
          .addValue("cuentapago", "")
          .addValue("importe", dto.getImporte())
          .addValue("ingreso_id", null)
          .addValue("parametros", dto.getParametros()));
      dto.setId(calculoId);
      final FiniquitoContexto Z = new FiniquitoContexto(getJdbcTemplate(), this, dto, empresaDataContext.movimientoNominaDao());
      for (OperacionFiniquito x : (List<OperacionFiniquito>) B1) {
        x.aplicar(Z);
      }
    }
    // Same result assembly as calculateSeverance, including the metadata entries.
    List variables = new ArrayList();
    List extras = new ArrayList();
    for (EntryConsumer x : (List<EntryConsumer>) B1) {
      if (x instanceof ConceptoFiniquito) {
        final ConceptoFiniquito e = (ConceptoFiniquito) x;
        if (NumericUtils.eqZero(e.getImporteExento()) && NumericUtils.eqZero(e.getImporteGravado()) && e.isVirtual() == false) {
          continue;
        }
        final RegistroFiniquitoDto c = new RegistroFiniquitoDto();
        c.setCalculoId(dto.getId());
        c.setConcepto(e.getConcepto().getClave());
        c.setConceptoTipo(e.getConcepto().getTipo());
        c.setConceptoDescripcion(e.getConcepto().getDescripcion());
        c.setConceptoVirtual(e.getConcepto().isVirtual());
        c.setConceptoSatClave(e.getConcepto().getSatClave());
        c.setImporteExento(e.getImporteExento());
        c.setImporteGravado(e.getImporteGravado());
        variables.add(c);
      } else if (x instanceof MetadatoFiniquito) {
        final MetadatoFiniquito e = (MetadatoFiniquito) x;
        final MetadatoCalculoNominaDto c = new MetadatoCalculoNominaDto();
        c.setEmpleadoId(e.getEmpleado().getId());
        c.setEmpleadoNumero(e.getEmpleado().getNumero());
        c.setMetadato(e.getMetadato());
        c.setValor(e.getValor());
        extras.add(c);
      }
    }
    final ResultadoCalculoFiniquitoDto ret = new ResultadoCalculoFiniquitoDto();
    ret.setCalculoDto(dto);
    ret.setRegistros(variables);
    ret.setMetadatos(extras);
    return ret;
  }

  /**
   * Inserts one calculation line under a fresh sequence id, which is assigned to dto before the
   * insert runs.
   */
  @Override
  public void addSeveranceRecord(RegistroFiniquitoDto dto) {
    final int id = queryInt(Query.fromSequence(getConnectionProvider().getSchema(), "cofac_sequence"));
    final Query q = Query.insert(getConnectionProvider().getSchema(), "registrofiniquito")
        .addValue("id", id)
        .addValue("calculo_id", dto.getCalculoId())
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

  /**
   * Rows share the table with other calculations. The "CalculoFiniquito" discriminator is what
   * findSeveranceMetadata and createSeveranceIncome filter on.
   */
  @Override
  public void setSeveranceMetadata(int calculoId, MetadatoCalculoNominaDto e) {
    // calculo_id holds the calculofiniquito id, and the rows are inserted with no id column of
    // their own; cancelSeverance deletes them by calculo_id.
    executeUpdate2(Query.insert(getConnectionProvider().getSchema(), "metadatocalculonomina")
        .addValue("calculo", "CalculoFiniquito")
        .addValue("calculo_id", calculoId)
        .addValue("empleado_id", e.getEmpleadoId())
        .addValue("metadato", e.getMetadato())
        .addValue("valor", e.getValor()));
  }

  /**
   * Records one loan payment made in a settlement as a Préstamo/Abono movement dated on the
   * calculation's payment date, linked to the calculation, employee and loan. The amount goes in
   * montoUno, montoDos is zero, the month is 0, and the year and period come from the calculation.
   * prestamoDto is then stored as passed, with no change made to it by this method.
   */
  @Override
  public void applySeveranceLoan(
      CalculoFiniquitoDto calculoNominaDto,
      EmpleadoNominaDto empleadoNominaDto,
      PrestamoNominaDto prestamoDto,
      BigDecimal importe,
      BigDecimal interes
  ) {
    MovimientoNominaDto movimientoNomina = new MovimientoNominaDto();
    movimientoNomina.setEmpleadoId(empleadoNominaDto.getId());
    movimientoNomina.setCalculoFiniquitoId(calculoNominaDto.getId());
    movimientoNomina.setPrestamoId(prestamoDto.getId());
    movimientoNomina.setControl("Préstamo");
    movimientoNomina.setTipo("Abono");
    movimientoNomina.setFecha(calculoNominaDto.getFechaPago());
    movimientoNomina.setMontoUno(importe);
    movimientoNomina.setMontoDos(NumericUtils.ZERO);
    movimientoNomina.setInteres(interes);
    movimientoNomina.setAnio(calculoNominaDto.getAnio());
    movimientoNomina.setMes(0);
    movimientoNomina.setPeriodo(calculoNominaDto.getPeriodo());
    movimientoNomina.setComentarios(String.format("Abono realizado en el finiquito"));
    empresaDataContext.movimientoNominaDao().saveLoanMovement(movimientoNomina);
    empresaDataContext.prestamoNominaDao().updateLoan(prestamoDto);
  }

  /**
   * Undoes a saved calculation. A termination can be cancelled only if it is the employee's latest
   * non-indemnization calculation by fechabaja and no salary event follows it; the employee then
   * returns to Alta and the Baja event is removed. Indemnizations skip those checks and leave the
   * employee unchanged. In both cases a stamped income gets a cancellation record, and loan
   * movements go through applyLoanToSeverance. The calculation's metadata, lines and row are
   * deleted, and an income that exists but was never stamped is deleted too.
   */
  @Override
  public void cancelSeverance(int calculoId, String motivo) {
    final CalculoFiniquitoDto calculoNominaDto = findOne(toList(eq("e.id", calculoId)));
    if (!calculoNominaDto.isIndemnizacion()) {
      // The id of the employee's latest termination by fechabaja; with terminations on March 10
      // and June 5, only the June one can be cancelled.
      final int id = queryInt(Query.select(getConnectionProvider().getSchema(), "calculofiniquito as e")
          .setProjection(Projections.property("e.id"))
          .add(Restrictions.eq("e.empleado_id", calculoNominaDto.getEmpleadoId()))
          .add(Restrictions.eq("e.indemnizacion", Boolean.FALSE))
          .sortDesc("e.fechabaja")
          .setPageSize(1));

      Assert.isTrue(calculoNominaDto.getId() == id, "El cálculo de finiquito que intenta cancelar no es el último del empleado");
      final long c1 = empresaDataContext.empleadoNominaDao().countSalaryEvents(toList(
          eq("e.empleado_id", calculoNominaDto.getEmpleadoId()),
          gt("e.fecha", calculoNominaDto.getFechaBaja())
      ));
      // A salary event after fechaBaja means the employee has a later history, and restoring Alta
      // would conflict with it.
      Assert.isTrue(c1 == 0, "No se pude cancelar la baja/finiquito por que el empleado ya reingresó");
    }
    // ingresoXmlId above zero marks a stamped income. Its flags are set with the reason unless
    // that reason is ISSUED_WITH_ERRORS_RELATED; a SatGeneralError from that call is caught and
    // the cancellation continues.
    if (calculoNominaDto.getIngresoXmlId() > 0) {
      if (CancelReasonCatalog.ISSUED_WITH_ERRORS_RELATED.getName().equals(motivo) == false) {
        try {
          empresaDataContext.ingresoDao().setFlags(calculoNominaDto.getIngresoId(), motivo, "", false);
        } catch (SatGeneralError ex) {
        }
      }
      // The cancellation record uses period 80 for terminations and 90 for indemnizations, with
      // the calculation's year and periodicity.
      final int cancela1Id = queryInt(Query.fromSequence(getConnectionProvider().getSchema(), "cofac_sequence"));
      executeUpdate2(Query.insert(getConnectionProvider().getSchema(), "cfdicanceladonomina")
          .addValue("id", cancela1Id)
          .addValue("anio", calculoNominaDto.getAnio())
          .addValue("periodo", calculoNominaDto.isIndemnizacion() == false ? 80 : 90)
          .addValue("periodicidad", calculoNominaDto.getPeriodicidad())
          .addValue("empleado_id", calculoNominaDto.getEmpleadoId())
          .addValue("cancelacion", new Date())
          .addValue("cancelo", getSchemaName())
          .addValue("ingreso_id", calculoNominaDto.getIngresoId())
          .addValue("motivo", motivo));
    }
    // Only terminations restore the employee. The deleted event must match employee, fechaBaja and
    // tipoevento Baja, as written by the save paths.
    if (calculoNominaDto.isIndemnizacion() == false) {
      // Actualiza el empleado
      executeUpdate2(Query.update(getConnectionProvider().getSchema(), "empleadonomina")
          .addValue("fechabaja", null)
          .addValue("motivobaja", null)
          .addValue("status", "Alta")
          .add(Restrictions.eq("id", calculoNominaDto.getEmpleadoId())));
      // Elimina el evento de salario
      executeUpdate2(Query.delete(getConnectionProvider().getSchema(), "eventosalario")
          .add(Restrictions.eq("empleado_id", calculoNominaDto.getEmpleadoId()))
          .add(Restrictions.eq("fecha", calculoNominaDto.getFechaBaja()))
          .add(Restrictions.eq("tipoevento", "Baja")));
    }
    // Loan movements of this calculation are handed to applyLoanToSeverance before the
    // calculation's rows are removed.
    empresaDataContext.movimientoNominaDao().applyLoanToSeverance(calculoNominaDto);
    executeUpdate2(Query.delete(getConnectionProvider().getSchema(), "metadatocalculonomina").add(Restrictions.eq("calculo_id", calculoNominaDto.getId())));
    executeUpdate2(Query.delete(getConnectionProvider().getSchema(), "registrofiniquito").add(Restrictions.eq("calculo_id", calculoNominaDto.getId())));
    executeUpdate2(Query.delete(getConnectionProvider().getSchema(), "calculofiniquito").add(Restrictions.eq("id", calculoNominaDto.getId())));
    // An income with an id but no XML was never stamped, so it is deleted outright; a stamped one
    // is kept and only recorded as cancelled above.
    if (calculoNominaDto.getIngresoId() > 0 && calculoNominaDto.getIngresoXmlId() == 0) {
      empresaDataContext.ingresoDao().deleteIncome(calculoNominaDto.getIngresoId());
    }
  }

  /**
   * Turns a stored calculation into a payroll income and returns the new income id, optionally as
   * a substitution for income i2. The lines and metadata saved during calculation are read back
   * and virtual lines are excluded. The metadata becomes the map passed to
   * buildEmployeePayrollRow. The new id is then written to calculofiniquito.ingreso_id.
   */
  @Override
  public int createSeveranceIncome(int id, int i2) {
    Assert.isTrue(id > 0, "El id del CFDI es inválido");
    final CalculoFiniquitoDto calculoNominaDto = findOne(toList(eq("e.id", id)));
    Assert.notNull(calculoNominaDto, "El empleado no existe con el id proporcionado");
    // formapago and metodopago must have text; rows stored by saveSeverance hold empty strings and
    // fail here.
    Assert.hasText(calculoNominaDto.getFormaPago(), "La forma de pago no esta definida");
    Assert.hasText(calculoNominaDto.getMetodoPago(), "El metodo de pago no esta definido");
    // A calculation already linked to an income is rejected with SatGeneralError, so each
    // calculation yields at most one income.
    if (calculoNominaDto.getIngresoId() > 0) {
      throw new SatGeneralError("Ya se generó la información del CFDI indicado");
    }
    final EmpleadoNominaDto empleado = empresaDataContext.empleadoNominaDao().findOne(toList(eq("e.id", calculoNominaDto.getEmpleadoId())));
    String domicilioFiscal = null;
    // Valida que el codigo postal exista
    if (empleado.getSucursalId() > 0) {
      // The fiscal domicile postal code is the branch's when the employee has one, otherwise the
      // company value stored under __016__; either must pass isFiveDigitCode.
      domicilioFiscal = empresaDataContext.sucursalDao().findOne(toList(eq("e.id", empleado.getSucursalId()))).getCodigoPostal();
      if (!CfdiReportUtils.isFiveDigitCode(domicilioFiscal)) {
        throw new RuntimeException("El código postal de la sucursal es inválido");
      }
    } else {
      domicilioFiscal = empresaDataContext.configuracionDao().getString("__016__");
      if (!CfdiReportUtils.isFiveDigitCode(domicilioFiscal)) {
        throw new RuntimeException("El código postal del domicilio fiscal es inválido");
      }
    }
    // Toma el id del ingreso que se quiere sustituir
    IngresoDto ingresoDtoSubstituir = null;
    // An i2 of zero or less means no substitution; otherwise the income must exist and becomes a
    // substitution relationship further down.
    if (i2 > 0) {
      ingresoDtoSubstituir = empresaDataContext.ingresoDao().getOneById(i2);
      Assert.notNull(ingresoDtoSubstituir, "El ingreso sustituido no existe con el id proporcionado");
    }
    // Obtiene las percepciones y deducciones
    final List<RegistroFiniquitoDto> registros = findSeveranceRecords(toList(id));
    // A calculation with no stored lines cannot produce an income.
    Assert.notEmpty(registros, "El empleado no tiene percepciones ni deducciones");
    // Obtiene los datos para metados / otros pagos
    final List<MetadatoCalculoNominaDto> extras = queryList(
        Query.select(getConnectionProvider().getSchema(), "metadatocalculonomina as e")
            .setProjection(
                Projections.createList()
                    .add(Projections.property("e.calculo_id", "calculoId"))
                    .add(Projections.property("empl.id", "empleadoId"))
                    .add(Projections.property("empl.numero", "empleadoNumero"))
                    .add(Projections.property("e.metadato"))
                    .add(Projections.property("e.valor"))
            )
            .add(Restrictions.eq("e.calculo", "CalculoFiniquito"))
            .add(Restrictions.eq("e.calculo_id", calculoNominaDto.getId()))
            .add(Restrictions.eq("e.empleado_id", calculoNominaDto.getEmpleadoId()))
            .leftJoin("empleadonomina as empl", "empl.id", "e.empleado_id"),
        new MetadatoCalculoNominaMapper()
    );
    // Agrupa las percepciones y deducciones y las ordena con los comparadores
    final List<RegistroFiniquitoDto> percepcionesRegistros = new ArrayList<>();
    // Virtual lines are left out of the CFDI. Lines whose tipo is Percepcion are perceptions, and
    // every other tipo is treated as a deduction.
    final List<RegistroFiniquitoDto> deduccionesRegistros = new ArrayList<>();
    for (RegistroFiniquitoDto registro : registros) {
      if (registro.isConceptoVirtual()) {
        continue;
      }
      if ("Percepcion".equals(registro.getConceptoTipo())) {
        percepcionesRegistros.add(registro);
      } else {
        deduccionesRegistros.add(registro);
      }
    }
    // Each list is sorted with a comparator built on this service before conversion, which sets
    // the order of the CFDI nodes.
    Collections.sort(percepcionesRegistros, new FiniquitoConceptoMapper(this));
    Collections.sort(deduccionesRegistros, new RegistroFiniquitoConceptoExtractor(this));
    // Obtiene el total de percepciones y deduccion
    final List<PercepcionDto> percepciones = new ArrayList<>();
    for (RegistroFiniquitoDto registro : percepcionesRegistros) {
      final PercepcionDto percepcion = new PercepcionDto();
      percepcion.setClave(registro.getConcepto());
      percepcion.setDescripcion(registro.getConceptoDescripcion());
      percepcion.setSatClave(registro.getConceptoSatClave());
      percepcion.setImporteExento(registro.getImporteExento());
      percepcion.setImporteGravado(registro.getImporteGravado());
      percepciones.add(percepcion);
    }
    final List<DeduccionDto> deducciones = new ArrayList<>();
    for (RegistroFiniquitoDto registro : deduccionesRegistros) {
      final DeduccionDto deduccion = new DeduccionDto();
      deduccion.setClave(registro.getConcepto());
      deduccion.setDescripcion(registro.getConceptoDescripcion());
      deduccion.setSatClave(registro.getConceptoSatClave());
      deduccion.setImporteExento(registro.getImporteExento());
      deduccion.setImporteGravado(registro.getImporteGravado());
      deducciones.add(deduccion);
    }
    // Metadata become a name-to-value map, and a repeated name keeps the last value read.
    final Map _M_ = new HashMap();
    for (MetadatoCalculoNominaDto extra : extras) {
      _M_.put(extra.getMetadato(), extra.getValor());
    }
    // Determina si se debe agregar el subsidio
    if (!calculoNominaDto.isIndemnizacion()) {
      // Only terminations dated from January 1 to April 4, 2017 with no SubEmpl entry get a
      // subsidy computed here. It is based on the taxed amount of perceptions whose SAT key is the
      // salary key.
      final LocalDate I = LocalDate.of(2017, Month.JANUARY, 1);
      final LocalDate F = LocalDate.of(2017, Month.APRIL, 4);
      if (LocalDateUtils.bw(calculoNominaDto.getFechaBaja(), I, F)) {
        // El metadato no existe, hay que agregarlo
        if (!_M_.containsKey("SubEmpl")) {
          BigDecimal subsidioGravado = NumericUtils.ZERO;
          for (PercepcionDto e : percepciones) {
            if (PerceptionTypeCatalog.salary.getName().equals(e.getSatClave())) {
              subsidioGravado = NumericUtils.bgAdd(subsidioGravado, e.getImporteGravado());
            }
          }
          if (NumericUtils.gtZero(subsidioGravado)) {
            // Looks up the 2017 subsidy row for the employee's periodicity whose lower limit is at
            // most the taxed amount and whose upper limit is strictly above it; a missing row
            // fails the assertion. Only a positive subsidy is stored as SubEmpl metadata and added
            // to the map.
            final BigDecimal put = queryBigDecimal(
                Query.select("subsidioempleo as e")
                    .setProjection(Projections.property("e.subsidio"))
                    .add(Restrictions.eq("e.anio", 2017))
                    .add(Restrictions.eq("e.periodicidad", empleado.getPeriodicidad()))
                    .add(Restrictions.le("e.limiteinferior", subsidioGravado))
                    .add(Restrictions.gt("e.limitesuperior", subsidioGravado))
            );
            Assert.notNull(put, "No existe una entrada en la tabla del subsidio para el 2017 con la cantidad: " + subsidioGravado);
            if (NumericUtils.gtZero(put)) {
              executeUpdate2(Query.insert(getConnectionProvider().getSchema(), "metadatocalculonomina")
                  .addValue("calculo", "CalculoFiniquito")
                  .addValue("calculo_id", calculoNominaDto.getId())
                  .addValue("empleado_id", empleado.getId())
                  .addValue("metadato", "SubEmpl")
                  .addValue("valor", put.toString()));
              _M_.put("SubEmpl", put.toString());
            }
          }
        }
      }
    }
    // Obtiene el json de las horas extras
    final List<HoraExtraDto> horasExtra;
    // HeDoblesDias triggers one double-overtime entry, which also reads HeDoblesHoras and
    // HeDoblesImporte from the same map; days and hours are truncated to int.
    if (_M_.containsKey("HeDoblesDias")) {
      final HoraExtraDto e = new HoraExtraDto();
      e.setTipo(OvertimeTypeCatalog.doubles.getDescription());
      e.setDias(newBg((String) _M_.get("HeDoblesDias")).intValue());
      e.setHoras(newBg((String) _M_.get("HeDoblesHoras")).intValue());
      e.setImporte(newBg((String) _M_.get("HeDoblesImporte")));
      horasExtra = toList(e);
    } else {
      horasExtra = Collections.EMPTY_LIST;
    }
    // Calcula el total de percepciones
    BigDecimal totalPercepciones = NumericUtils.ZERO;
    for (PercepcionDto e : percepciones) {
      totalPercepciones = CfdiReportUtils.sumAmounts(totalPercepciones, e.getImporteExento(), e.getImporteGravado());
    }
    // Calcula el total de deducciones
    BigDecimal totalDeducciones = NumericUtils.ZERO;
    for (DeduccionDto e : deducciones) {
      totalDeducciones = CfdiReportUtils.sumAmounts(totalDeducciones, e.getImporteExento(), e.getImporteGravado());
    }
    // The CFDI total is the stored importe, not a recomputed difference of the perception and
    // deduction totals above.
    final BigDecimal total = calculoNominaDto.getImporte();
    // Crea el objeto nomina
    final NominaDto nominaDto = new NominaDto();
    // An extraordinary payroll with the termination date as both start and end of the paid period;
    // seniority is expressed in weeks, and SDI, SBC and registro patronal come from the stored
    // calculation.
    nominaDto.setTipo(PayrollTypeCatalog.extraordinary.getDescription());
    nominaDto.setFechaPago(calculoNominaDto.getFechaPago());
    nominaDto.setFechaInicialPago(calculoNominaDto.getFechaBaja());
    nominaDto.setFechaFinalPago(calculoNominaDto.getFechaBaja());
    nominaDto.setDiasPagados(calculoNominaDto.getDiasPagados());
    nominaDto.setAntiguedad(newBg(calculoNominaDto.getAntiguedadEnSemanas()));
    nominaDto.setSalarioDiarioIntegrado(calculoNominaDto.getSalarioDiarioIntegrado());
    nominaDto.setSalarioBaseCotizacion(calculoNominaDto.getSalarioBaseCotizacion());
    nominaDto.setRegistroPatronal(calculoNominaDto.getEmpleadoRegistroPatronal());
    // Agrega el cfdi relacionado
    List<CfdiRelacionadoDto> cfdis = null;
    // A substitution relation in group 1 pointing at the replaced income's id and UUID; cfdis
    // stays null when there is no substitution.
    if (ingresoDtoSubstituir != null) {
      final CfdiRelacionadoDto e = new CfdiRelacionadoDto();
      e.setTipoRelacion(DescriptionCatalog.toKey(RelationTypeCatalog.cfdiSubstitution));
      e.setGrupo(1);
      e.setDestinoId(ingresoDtoSubstituir.getId());
      e.setDestinoUuid(ingresoDtoSubstituir.getUuid());
      cfdis = toList(e);
    }
    // Genera la información del CFDI
    final Object[] parametrosGeneracionCfdi = empresaDataContext.nominaDao().buildEmployeePayrollRow(
        true,
        empleado,
        empleado.getRegimenFiscal(),
        empleado.getRegimenFiscalEmpresa(),
        calculoNominaDto.getSerie(),
        new Date(),
        domicilioFiscal,
        totalPercepciones,
        totalDeducciones,
        total,
        cfdis,
        nominaDto,
        percepciones,
        deducciones,
        Collections.EMPTY_LIST,
        horasExtra,
        _M_,
        null
    );
    // buildEmployeePayrollRow returns an array whose first element is the new income id. Storing
    // it on the calculation is what the ingresoId check at the start of this method tests on later
    // calls.
    final int idIngresoNomina = (Integer) parametrosGeneracionCfdi[0];
    executeUpdate2(Query.update(getConnectionProvider().getSchema(), "calculofiniquito")
        .addValue("ingreso_id", idIngresoNomina)
        .add(Restrictions.eq("id", calculoNominaDto.getId()))
    );
    return idIngresoNomina;
  }

  /**
   * Counts calculations with the same joins as findPage, so filters on employee (empl), person (p)
   * or income (i) columns work in both.
   */
  @Override
  public int count(List<Filter> filtros) {
    final Query select = Query.select(getConnectionProvider().getSchema(), "calculofiniquito as e")
        .setProjection(Projections.count("e.id"))
        .leftJoin("empleadonomina as empl", "empl.id", "e.empleado_id")
        .leftJoin("persona as p", "p.id", "empl.persona_id")
        .leftJoin("ingreso as i", "i.id", "e.ingreso_id");
    applyFilters(select, filtros);
    return queryInt(select);
  }

  /**
   * Pages calculations joined with employee, person and income. The left joins keep calculations
   * that have no income yet, and for those the income columns come back null. The aliases here are
   * what CalculoFiniquitoRowMapper receives.
   */
  @Override
  public List<CalculoFiniquitoDto> findPage(List<Filter> filtros, List<Order> ordenes, int pageSize, int page) {
    final Query select = Query.select(getConnectionProvider().getSchema(), "calculofiniquito as e")
        .setProjection(
            Projections.createList()
                .add(Projections.property("e.id"))
                .add(Projections.property("e.creacion"))
                .add(Projections.property("e.creador"))
                .add(Projections.property("empl.id", "empleadoId"))
                .add(Projections.property("empl.numero", "empleadoNumero"))
                .add(Projections.property("empl.departamento", "empleadoDepartamento"))
                .add(Projections.property("empl.registropatronal", "empleadoRegistroPatronal"))
                .add(Projections.property("p.id", "personaId"))
                .add(Projections.property("p.rfc", "personaRfc"))
                .add(Projections.property("p.nombre", "personaNombre"))
                .add(Projections.property("e.indemnizacion"))
                .add(Projections.property("e.fechaingreso"))
                .add(Projections.property("e.fechaaltaimss"))
                .add(Projections.property("e.fechabaja"))
                .add(Projections.property("e.fechapago"))
                .add(Projections.property("e.anio"))
                .add(Projections.property("e.periodo"))
                .add(Projections.property("e.periodicidad"))
                .add(Projections.property("e.motivo"))
                .add(Projections.property("e.salariodiario"))
                .add(Projections.property("e.factorintegracion"))
                .add(Projections.property("e.salariodiariointegrado"))
                .add(Projections.property("e.salariobasecotizacion"))
                .add(Projections.property("e.antiguedad"))
                .add(Projections.property("e.antiguedadensemanas"))
                .add(Projections.property("e.generarcfdi"))
                .add(Projections.property("e.diaspagados"))
                .add(Projections.property("e.serie"))
                .add(Projections.property("e.formapago"))
                .add(Projections.property("e.condicionespago"))
                .add(Projections.property("e.metodopago"))
                .add(Projections.property("e.cuentapago"))
                .add(Projections.property("e.importe"))
                .add(Projections.property("e.parametros"))
                .add(Projections.property("i.id", "ingresoId"))
                .add(Projections.property("i.modalidad", "ingresoModalidad"))
                .add(Projections.property("i.serie", "ingresoSerie"))
                .add(Projections.property("i.folio", "ingresoFolio"))
                .add(Projections.property("i.uuid", "ingresoUuid"))
                .add(Projections.property("i.xml_id", "ingresoXmlId"))
                .add(Projections.property("i.enviado", "ingresoEnviado"))
        )
        .leftJoin("empleadonomina as empl", "empl.id", "e.empleado_id")
        .leftJoin("persona as p", "p.id", "empl.persona_id")
        .leftJoin("ingreso as i", "i.id", "e.ingreso_id")
        .setPageSize(pageSize)
        .setPageNumber(page);
    applyFilters(select, filtros);
    applyOrders(select, ordenes);
    return queryList(select, new CalculoFiniquitoRowMapper());
  }

  /**
   * Returns the single match or null, calling findPage with no ordering and page size and number
   * 0.
   */
  public CalculoFiniquitoDto findOne(List<Filter> filtros) {
    return singleOrNull(findPage(filtros, null, 0, 0));
  }

  @Override
  public List<RegistroFiniquitoDto> findSeveranceRecords(List<Integer> calculoIds) {
    Assert.notEmpty(calculoIds, "Se requiere al menos un id de cálculo de finiquito");
    return queryList(Query.select(getConnectionProvider().getSchema(), "registrofiniquito as e")
        .setProjection(
            Projections.createList()
                .add(Projections.property("e.id"))
                .add(Projections.property("e.calculo_id", "calculoId"))
                .add(Projections.property("e.concepto"))
                .add(Projections.property("e.conceptodescripcion"))
                .add(Projections.property("e.conceptotipo"))
                .add(Projections.property("e.conceptovirtual"))
                .add(Projections.property("e.conceptosatclave"))
                .add(Projections.property("e.importeexento"))
                .add(Projections.property("e.importegravado"))
        )
        .add(Restrictions.in("e.calculo_id", calculoIds))
        .sortAsc("e.calculo_id")
        , new RegistroFiniquitoMapper()
    );
  }

  @Override
  public List<MetadatoCalculoNominaDto> findSeveranceMetadata(List<Integer> calculoIds) {
    Assert.notEmpty(calculoIds, "Se requiere al menos un id de cálculo de finiquito");
    return queryList(Query.select(getConnectionProvider().getSchema(), "metadatocalculonomina as e")
        .setProjection(
            Projections.createList()
                .add(Projections.property("e.calculo_id", "calculoId"))
                .add(Projections.property("empl.id", "empleadoId"))
                .add(Projections.property("empl.numero", "empleadoNumero"))
                .add(Projections.property("e.metadato"))
                .add(Projections.property("e.valor"))
        )
        .add(Restrictions.eq("e.calculo", "CalculoFiniquito"))
        .add(Restrictions.in("e.calculo_id", calculoIds))
        .leftJoin("empleadonomina as empl", "empl.id", "e.empleado_id")
        .sortAsc("e.calculo_id")
        , new MetadatoCalculoNominaMapper()
    );
  }

  /**
   * Delegates to findOne with an untyped filter list.
   */
  public Object buscarFiniquitoGenerico(List filtros) {
    return findOne(filtros);
  }

}
