/*
 * Computes and stores each employee's annual income-tax reconciliation for one year, as one
 * calculoanualnomina row per employee and year. applyCalculationDate loads salary events, payroll
 * perceptions, deductions, next-year adjustments, compensations and metadata in bulk and groups
 * them by employee. For each employee it decides whether the calculation applies, totals the
 * amounts per month into a JSON detail, and runs computeAnnualIsr against the year's ISR table,
 * which is optionally prorated to a cutoff date. finishCalculation, cancelCalculation and
 * setCalculationAmounts recompute or reset a single stored row, reading any stored cutoff through
 * prorateToCutoff. applyRetentions, distributeRetentions and lockCalculation record how a balance
 * is settled in the ajuste column and in the detail's "ajuste" object; unlockCalculation,
 * resetCalculation and a later applyCalculationDate undo that settlement.
 */
package com.belnovio.cofac.nomina.calculo;

import com.belnovio.cofac.ingreso.QueryDaoSupport;
import com.belnovio.cofac.dto.empresa.nominas.CalculoAnualNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.EmpleadoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.EventoSalarioDto;
import com.belnovio.cofac.dto.empresa.nominas.IncidenciaNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.support.DeduccionConsultaDto;
import com.belnovio.cofac.dto.empresa.nominas.support.PercepcionConsultaDto;
import com.belnovio.cofac.dto.global.fiscal.IsrAnualDto;
import com.belnovio.cofac.spring.main.EmpresaDataContext;
import com.belnovio.cofac.spring.main.GlobalDataContext;
import com.belnovio.cofac.mapper.nomina.CalculoAnualNominaRowMapper;
import com.belnovio.cofac.payroll2.AnnualPayrollCalcService;
import com.belnovio.cofac.payroll2.PayrollIncidenceService;
import com.belnovio.cofac.accounting2.CfdiTaxUtils;
import com.belnovio.cofac.accounting2.ExtraJsonParser;
import com.belnovio.payroll.catalog.ConceptoDeduccion;
import com.belnovio.payroll.catalog.PayrollConcepts;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.DateUtils;
import com.belnovio.common.util.LocalDateUtils;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.querier.Query;
import com.belnovio.querier.restriction.Restrictions;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.Month;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.Assert;

import static com.belnovio.cofac.accounting2.CurrencyUtils.add;
import static com.belnovio.cofac.accounting2.CurrencyUtils.round;
import static com.belnovio.cofac.accounting2.CurrencyUtils.subtract;
import static com.belnovio.cofac.accounting2.CurrencyUtils.subtractAll;
import static com.belnovio.cofac.accounting2.FilterBuilder.filterById;
import static com.belnovio.cofac.accounting2.FilterBuilder.filterEq;
import static com.belnovio.common.util.DateUtils.lt;
import static com.belnovio.common.util.NumericUtils.ZERO;
import static com.belnovio.common.util.NumericUtils.bgDivide;
import static com.belnovio.common.util.NumericUtils.bgMuliply;
import static com.belnovio.common.util.NumericUtils.gtZero;
import static com.belnovio.common.util.NumericUtils.gte;
import static com.belnovio.common.util.NumericUtils.gteZero;
import static com.belnovio.common.util.NumericUtils.lte;
import static com.belnovio.common.util.NumericUtils.newBg;
import static com.belnovio.querier.Helper.isDiff;
import static com.belnovio.querier.projection.Projections.count;
import static com.belnovio.querier.projection.Projections.createList;
import static com.belnovio.querier.projection.Projections.free;
import static com.belnovio.querier.projection.Projections.property;
import static com.belnovio.querier.projection.Projections.sum;
import static com.belnovio.querier.restriction.Restrictions.bw;
import static com.belnovio.querier.restriction.Restrictions.eq;
import static com.belnovio.querier.restriction.Restrictions.isNull;

/**
 * Implementación de servicio para calculos anuales de nóminas
 *
 */
public class CalculoAnualNominaServiceImpl extends QueryDaoSupport implements AnnualPayrollCalcService {

  /**
   * Source of the global configuration value and of the annual ISR table DAO used by every
   * calculation method.
   */
  @Autowired
  private GlobalDataContext globalContext;
  /**
   * Source of the employee DAO and of the payroll incidence service that creates and removes
   * settlement incidences.
   */
  @Autowired
  private EmpresaDataContext empresaContext;

  /**
   * Rebuilds the calculation for every employee with salary events up to the end of the year.
   * date, when given, is a cutoff within that year that prorates the ISR table. Existing rows are
   * updated column by column and missing ones are inserted; this method deletes no rows.
   */
  @Override
  public void applyCalculationDate(int year, LocalDate date) {
    // The year must be 2014 or later, and a cutoff must fall in that same year, because proration
    // counts days from January 1 of year.
    Assert.isTrue(year >= 2014, "El año debe ser igual o mayor a 2014");
    if (date != null) {
      Assert.isTrue(year == date.getYear(), "El año de la fecha límite no coincide");
    }
    // Existing rows for the year, keyed by employee id. Collectors.toMap throws
    // IllegalStateException on a duplicate key, so two rows for one employee in the same year make
    // the method fail.
    Map<Integer, CalculoAnualNominaDto> existentes = listByFilters(filterEq("e.anio", year), null, -1, -1).stream()
                                                                                                          .collect(Collectors
                                                                                                              .toMap(CalculoAnualNominaDto::getEmpleadoId,
                                                                                                                     e -> e));

    // Builds the period bounds on one calendar. beginDate is January 1 at 00:00:00.000,
    // decemberDate is December 1, endDate is December 31 at 23:59:59.999, nextBeginDate is January
    // 1 of the next year and nextEndDate is the last millisecond of that next year. For year 2023
    // the two ranges cover all of 2023 and all of 2024. Each add builds on the previous one, so
    // these calls must stay in this order.
    final Calendar cal = DateUtils.getCalendar();
    cal.set(Calendar.YEAR, year);
    cal.set(Calendar.DAY_OF_YEAR, 1);
    cal.set(Calendar.HOUR_OF_DAY, 0);
    cal.set(Calendar.MINUTE, 0);
    cal.set(Calendar.SECOND, 0);
    cal.set(Calendar.MILLISECOND, 0);
    final Date beginDate = cal.getTime();
    cal.add(Calendar.MONTH, 11);
    final Date decemberDate = cal.getTime();
    cal.add(Calendar.MONTH, 1);
    cal.add(Calendar.MILLISECOND, -1);
    final Date endDate = cal.getTime();
    cal.add(Calendar.MILLISECOND, 1);
    final Date nextBeginDate = cal.getTime();
    cal.add(Calendar.YEAR, 1);
    cal.add(Calendar.MILLISECOND, -1);
    final Date nextEndDate = cal.getTime();

    // Comma-separated SAT keys from the global configuration. Deductions whose key is in this list
    // are the only ones summed into montoDeducciones below.
    List<String> deduccionExcluidaCalculo = CollectionUtils.stringCommaToStringList(
        globalContext.globalConfiguracionDao().getValue("__045__"));

    // Income threshold: an employee whose totalPercepciones exceed 400000 gets a motivo and is not
    // calculated.
    BigDecimal _4000 = newBg(400000.0);

    // All payroll employees keyed by id, used only to read each one's isCalculoAnual flag.
    Map<Integer, EmpleadoNominaDto> empleados = empresaContext.empleadoNominaDao().listEmpleados(null, null, -1, -1).stream()
                                                              .collect(Collectors.toMap(EmpleadoNominaDto::getId, e -> e));

    // Salary events dated before the end of the year, excluding "Modificacion" events, grouped by
    // employee. Only the "Alta" and "Baja" types are inspected below, and the keys of this map are
    // the employees the main loop visits.
    Map<Integer, List<EventoSalarioDto>> eventosEmpleados = empresaContext.empleadoNominaDao()
                                                                          .listEventosSalario(FilterFactory.toList(
                                                                                  FilterFactory.lt("e.fecha", endDate),
                                                                                  FilterFactory.not_eq("e.tipoevento", "Modificacion")),
                                                                               null,
                                                                               -1,
                                                                               -1)
                                                                          .stream().collect(Collectors
                                                  .groupingBy(EventoSalarioDto::getEmpleadoId));
    // Fails when no employee has events up to the end of the year.
    Assert.isTrue(eventosEmpleados.size() > 0, "No existen empleados que hayan trabajado en el año seleccionado");

    // Every perception line of payrolls paid within the year whose ingreso is "Vigente", tagged
    // with the employee found through the ingreso's persona.
    List<PercepcionConsultaDto> percepciones = queryList(Query.select(getQueryContext().getDialect(), "percepcion as e")
                                                              .setProjection(createList().add(
                                                                      property("em.id", "empleadoId"))
                                                                                         .add(property(
                                                                                                 "e.satclave"))
                                                                                         .add(property(
                                                                                                 "e.importeGravado"))
                                                                                         .add(property(
                                                                                                 "e.importeExento"))
                                                                                         .add(property(
                                                                                                 "n.fechapago")))
                                                              .add(bw("n.fechapago", beginDate, endDate))
                                                              .add(eq("i.status", "Vigente"))
                                                              .leftJoin("nomina n",
                                                                        "n.id",
                                                                        "e.nomina_id")
                                                              .leftJoin("ingreso i",
                                                                        "i.nomina_id",
                                                                        "e.nomina_id")
                                                              .leftJoin("empleadonomina em",
                                                                        "em.persona_id",
                                                                        "i.persona_id"),
                                                         new PerceptionRowMapper(this));

    // Same selection as the perceptions query, applied to deduction lines.
    List<DeduccionConsultaDto> deducciones = queryList(Query.select(getQueryContext().getDialect(), "deduccion as e")
                                                            .setProjection(createList().add(
                                                                    property("em.id", "empleadoId"))
                                                                                       .add(property(
                                                                                               "e.satclave"))
                                                                                       .add(property(
                                                                                               "e.importeGravado"))
                                                                                       .add(property(
                                                                                               "e.importeExento"))
                                                                                       .add(property("n.fechapago")))
                                                            .add(bw("n.fechapago", beginDate, endDate))
                                                            .add(eq("i.status", "Vigente"))
                                                            .leftJoin("nomina n", "n.id", "e.nomina_id")
                                                            .leftJoin("ingreso i", "i.nomina_id", "e.nomina_id")
                                                            .leftJoin("empleadonomina em", "em.persona_id",
                                                                      "i.persona_id"),
                                                       new DeduccionConsultaRowMapper(this));

    // Grouped per employee so the loop below reads each employee's lines without querying again.
    Map<Integer, List<PercepcionConsultaDto>> percepcionesEmpleado = percepciones.stream()
                                                                                 .collect(Collectors.groupingBy(
                                                                                         PercepcionConsultaDto::getEmpleadoId));
    Map<Integer, List<DeduccionConsultaDto>> deduccionesEmpleado = deducciones.stream()
                                                                              .collect(Collectors.groupingBy(DeduccionConsultaDto::getEmpleadoId));
    // Per-employee sum of otherSavingsFund perceptions paid in the next year. This is the concept
    // distributeRetentions uses when mismoAnio is false, and the sum becomes isrReintSig.
    List<Object[]> percepcionesDiciembre = queryList(Query.select(getQueryContext().getDialect(), "percepcion as e")
                                                          .setProjection(createList().add(property("em.id", "empleadoId"))
                                                                                     .add(free(
                                                                                             "sum(e.importeGravado+e.importeExento)",
                                                                                             "suma")))
                                                          .add(bw("n.fechapago", nextBeginDate, nextEndDate))
                                                          .add(eq("e.satclave", PayrollConcepts.otherSavingsFund.getName()))
                                                          .add(eq("i.status", "Vigente"))
                                                          .leftJoin("nomina n", "n.id", "e.nomina_id")
                                                          .leftJoin("ingreso i", "i.nomina_id", "e.nomina_id")
                                                          .leftJoin("empleadonomina em", "em.persona_id",
                                                                    "i.persona_id")
                                                          .addGroupBy("em.id"),
                                                     new PercepcionSumaMapper(this));
    // Per-employee sum of isrAjusteAnual deductions paid in the next year. This is the concept
    // applyRetentions uses when mismoAnio is false, and the sum becomes isrProvSig.
    List<Object[]> deduccionesDiciembre = queryList(Query.select(getQueryContext().getDialect(), "deduccion as e")
                                                         .setProjection(createList().add(property("em.id", "empleadoId"))
                                                                                    .add(free(
                                                                                            "sum(e.importeGravado+e.importeExento)",
                                                                                            "suma")))
                                                         .add(bw("n.fechapago", nextBeginDate, nextEndDate))
                                                         .add(eq("e.satclave", ConceptoDeduccion.isrAjusteAnual.getName()))
                                                         .add(eq("i.status", "Vigente"))
                                                         .leftJoin("nomina n", "n.id", "e.nomina_id")
                                                         .leftJoin("ingreso i", "i.nomina_id", "e.nomina_id")
                                                         .leftJoin("empleadonomina em", "em.persona_id",
                                                                   "i.persona_id")
                                                         .addGroupBy("em.id"),
                                                    new AmountRowMapper(this));

    // Turns the grouped [employee id, sum] rows into lookups; grouping by em.id in the queries
    // keeps the keys unique for toMap.
    Map<Integer, BigDecimal> percepcionesSigEmpleado = percepcionesDiciembre.stream()
                                                                             .collect(Collectors.toMap(e -> ((Integer) e[0]),
                                                                                                       e -> ((BigDecimal) e[1])));
    Map<Integer, BigDecimal> deduccionesSigEmpleado = deduccionesDiciembre.stream()
                                                                           .collect(Collectors.toMap(e -> ((Integer) e[0]),
                                                                                                     e -> ((BigDecimal) e[1])));

    // Per-employee sum of compensacionnomina amounts for the year. It counts entries with no
    // payroll, or whose ingreso is "Vigente" or "Pendiente". assignPeriod recomputes the same sum
    // for one employee.
    Map<Integer, BigDecimal> compensaciones = queryList(Query.select(getQueryContext().getDialect(), "compensacionnomina as e")
                                                             .setProjection(createList().add(property("e.empleado_id", "empleadoId"))
                                                                                        .add(sum("e.monto")))
                                                             .add(eq("e.anio", year))
                                                             .add(Restrictions.or(isNull("e.nomina_id"),
                                                                                  Restrictions.in("i.status", "Vigente", "Pendiente")))
                                                             .leftJoin("ingreso i", "i.nomina_id", "e.nomina_id")
                                                             .addGroupBy("e.empleado_id"),
                                                        new ConceptAmountRowMapper(this)).stream()
                                                        .collect(Collectors.toMap(e -> ((Integer) e[0]),
                                                                                  e -> ((BigDecimal) e[1])));

    // Values of metadata "SubEmpl" from payrolls paid in the year, as [employee id, value, payment
    // date] rows grouped by employee. Each value is added to subCorr.
    Map<Integer, List<Object[]>> metadatosEmpleado = queryList(Query.select(getQueryContext().getDialect(), "metadatonomina as e")
                                                                    .setProjection(createList().add(property("em.id", "empleadoId"))
                                                                                               .add(property("e.valor"))
                                                                                               .add(property("n.fechapago")))
                                                                    .add(eq("e.metadato", "SubEmpl"))
                                                                    .add(bw("n.fechapago", beginDate, endDate))
                                                                    .add(eq("i.status", "Vigente"))
                                                                    .leftJoin("nomina n", "n.id", "e.nomina_id")
                                                                    .leftJoin("ingreso i", "i.nomina_id", "e.nomina_id")
                                                                    .leftJoin("empleadonomina em", "em.persona_id",
                                                                              "i.persona_id"),
                                                               new FiniquitoRowMapper(this))
                                                          .stream()
                                                          .collect(Collectors.groupingBy(e -> ((Integer) e[0])));
    // The year's ISR brackets, ascending by lower limit. Proration chains each bracket to the one
    // before it, and findIsrBracket takes the first match, so this order is required.
    List<IsrAnualDto> tarifasIsr = globalContext.globalIsrAnualDao()
                                                .listIsrAnual(FilterFactory.toList(FilterFactory.eq("e.anio", year)),
                                                              Order.toList(Order.asc("e.limiteinferior")), -1, -1);
    Assert.notEmpty(tarifasIsr, "La tarifa de ISR anual para el año indicado no existe");

    if (date != null) {
      // Prorratea la tarifa anual a los días transcurridos hasta la fecha límite
      LocalDate inic = LocalDate.of(year, Month.JANUARY, 1);
      // For a cutoff of June 30 in a non-leap year, days is 180 + 1 = 181. A bracket with upper
      // limit 36500 and fixed fee 730 becomes 36500 / 365 × 181 = 18100 and 730 / 365 × 181 = 362.
      // The first bracket's lower limit becomes 0.01 and the next one starts at 18100.01. A cutoff
      // on day 365 or later leaves the table as stored.
      long days = ChronoUnit.DAYS.between(inic, date) + 1;
      if (days < 365 && days > 0) {
        IsrAnualDto previous = null;
        BigDecimal _days = newBg(days), _365 = newBg(365), _001 = newBg(0.01);
        // The setters change the listed bracket objects themselves, so the table stays prorated
        // for every employee processed below. Each lower limit is taken from previous after
        // previous's upper limit has already been prorated.
        for (IsrAnualDto a : tarifasIsr) {
          BigDecimal lsProp = round(bgMuliply(bgDivide(a.getLimiteSuperior(), _365), _days)),
              cfProp = round(bgMuliply(bgDivide(a.getCuotaFija(), _365), _days));
          a.setLimiteInferior(previous != null ? add(previous.getLimiteSuperior(), _001) : _001);
          a.setLimiteSuperior(lsProp);
          a.setCuotaFija(cfProp);
          previous = a;
        }
      }
    }

    // Employees whose latest event is a "Baja" before January 1 are skipped without creating or
    // updating a row.
    for (int empleado : eventosEmpleados.keySet()) {
      // Newest event first, so index 0 is the latest event.
      List<EventoSalarioDto> eventos = eventosEmpleados.get(empleado).stream()
                                                       .sorted((o1, o2) -> o2.getFecha().compareTo(o1.getFecha()))
                                                       .collect(Collectors.toList());

      Date fechaIngreso = null, fechaBaja = null;
      int contratos = 0;

      // eventos has at least one element, because groupingBy creates a key only together with a
      // value.
      if ("Baja".equals(eventos.get(0).getTipoEvento())) {
        if (lt(eventos.get(0).getFecha(), beginDate)) {
          continue;
        } else {
          fechaBaja = eventos.get(0).getFecha();
        }
      }

      // Walks the events from newest to oldest, counting "Alta" events as contratos until the
      // first Alta dated before January 1, which becomes fechaIngreso. Example for year 2023 with
      // Alta 2023-05-10, Baja 2021-08-01 and Alta 2019-03-01: contratos reaches 2 and fechaIngreso
      // is 2019-03-01.
      for (EventoSalarioDto evento : eventos) {
        if (!"Alta".equals(evento.getTipoEvento())) {
          continue;
        }
        contratos++;
        if (lt(evento.getFecha(), beginDate)) {
          fechaIngreso = evento.getFecha();
          break;
        }
      }

      // When no Alta precedes January 1, the oldest event of any type supplies fechaIngreso, which
      // is then compared against January 1 below.
      if (fechaIngreso == null) {
        fechaIngreso = eventos.get(eventos.size() - 1).getFecha();
      }

      // motivo holds why the employee is not calculated; null means calculate. The checks run in
      // order and the first reason set wins: the employee's flag, a start after January 1, an end
      // before December 1, and then the 400000 threshold once the totals are known.
      String motivo = null;
      if (!empleados.get(empleado).isCalculoAnual()) {
        motivo = "Se indicó no hacer el cálculo anual";
      }
      if (motivo == null && DateUtils.gt(fechaIngreso, beginDate)) {
        motivo = "Inicio de labores posteriores al 1 de enero";
      } else if (motivo == null && fechaBaja != null && lt(fechaBaja, decemberDate)) {
        motivo = "Término de labores antes del 1 de diciembre";
      }

      // Employees with no lines in a map get empty lists, so the loops below simply do nothing for
      // them.
      List<PercepcionConsultaDto> percepcionesEmp = percepcionesEmpleado.containsKey(empleado) ?
          percepcionesEmpleado.get(empleado) :
          Collections.EMPTY_LIST;
      List<DeduccionConsultaDto> deduccionesEmp = deduccionesEmpleado.containsKey(empleado) ?
          deduccionesEmpleado.get(empleado) :
          Collections.EMPTY_LIST;
      List<Object[]> metadatos = metadatosEmpleado.containsKey(empleado) ?
          metadatosEmpleado.get(empleado) :
          Collections.EMPTY_LIST;
      // isrProvSig, isrReintSig and isrCompension start from the next-year and compensation
      // lookups, and are zero when the employee is absent from them. The other amounts accumulate
      // in the loops below.
      BigDecimal totalPercepciones = ZERO, percepcionesExentas = ZERO,
          montoDeducciones = ZERO, impuestoLocal = ZERO, subCorr = ZERO, subEntreg = ZERO,
          isrProv = ZERO,
          isrProvSig = deduccionesSigEmpleado.containsKey(empleado) ? deduccionesSigEmpleado.get(empleado) : ZERO, isrReint = ZERO,
          isrReintSig = percepcionesSigEmpleado.containsKey(empleado) ? percepcionesSigEmpleado.get(empleado) : ZERO,
          isrCompension = compensaciones.containsKey(empleado) ? compensaciones.get(empleado) : ZERO;
      // Detail stored as detallejson. It holds one object per month keyed "0" to "11", because
      // Calendar.MONTH is zero-based. Later it also gets "deter" with the ISR determination and,
      // on update, any "ajuste" carried over from the old row.
      JSONObject mensual = new JSONObject();

      for (PercepcionConsultaDto percepcion : percepcionesEmp) {
        // These four perception concepts are left out of every year total. otherSavingsFund counts
        // only through the next-year query above.
        if (PayrollConcepts.otherProfitSharing.getName().equals(percepcion.getSatClave()) ||
            PayrollConcepts.otherMedicalReimbursement.getName().equals(percepcion.getSatClave()) ||
            PayrollConcepts.otherSavingsFund.getName().equals(percepcion.getSatClave()) ||
            PayrollConcepts.otherLifeInsurance.getName().equals(percepcion.getSatClave())) {
          continue;
        }
        // The shared calendar is reused only to read the payment month, after all period bounds
        // have already been captured.
        cal.setTime(percepcion.getNominaFechaPago());
        String mes = Integer.toString(cal.get(Calendar.MONTH));
        JSONObject jmes = mensual.has(mes) ? mensual.getJSONObject(mes) : null;
        if (jmes == null) {
          mensual.put(mes, jmes = new JSONObject());
        }
        BigDecimal totper = add(percepcion.getImporteGravado(), percepcion.getImporteExento());
        // employmentSubsidy and otherAnnualBonus amounts go to subEntreg, and otherSalaryPayment
        // goes to isrReint. Every other perception goes to totalPercepciones, with its exempt part
        // also added to percepcionesExentas. Each bucket is also summed per month under its own
        // key.
        if (PayrollConcepts.employmentSubsidy.getName().equals(percepcion.getSatClave()) ||
            PayrollConcepts.otherAnnualBonus.getName().equals(percepcion.getSatClave())) {
          subEntreg = add(subEntreg, totper);
          jmes.put("subent", add(jmes.optBigDecimal("subent", ZERO), totper));
        } else if (PayrollConcepts.otherSalaryPayment.getName().equals(percepcion.getSatClave())) {
          isrReint = add(isrReint, add(percepcion.getImporteGravado(), percepcion.getImporteExento()));
          jmes.put("isrreint", add(jmes.optBigDecimal("isrreint", ZERO), totper));
        } else {
          totalPercepciones = add(totalPercepciones, totper);
          jmes.put("totper", add(jmes.optBigDecimal("totper", ZERO), totper));
          if (gtZero(percepcion.getImporteExento())) {
            percepcionesExentas = add(percepcionesExentas, percepcion.getImporteExento());
            jmes.put("perexe", add(jmes.optBigDecimal("perexe", ZERO), percepcion.getImporteExento()));
          }
        }
      }

      // A month bucket is created for each deduction line even when its key matches none of the
      // branches, so such a month may appear as an empty object.
      for (DeduccionConsultaDto deduccion : deduccionesEmp) {
        cal.setTime(deduccion.getNominaFechaPago());
        String mes = Integer.toString(cal.get(Calendar.MONTH));
        JSONObject jmes = mensual.has(mes) ? mensual.getJSONObject(mes) : null;
        if (jmes == null) {
          mensual.put(mes, jmes = new JSONObject());
        }
        BigDecimal totded = add(deduccion.getImporteGravado(), deduccion.getImporteExento());
        // isr deductions feed isrProv and impuestoLocal feeds impuestoLocal. The two subsidy
        // corrections reduce subEntreg and subCorr, while their monthly keys record the positive
        // amounts. Configured keys go to montoDeducciones, and all other keys are not totaled.
        if (ConceptoDeduccion.isr.getName().equals(deduccion.getSatClave())) {
          isrProv = add(isrProv, totded);
          jmes.put("isrprov", add(jmes.optBigDecimal("isrprov", ZERO), totded));
        } else if (ConceptoDeduccion.impuestoLocal.getName().equals(deduccion.getSatClave())) {
          impuestoLocal = add(impuestoLocal, totded);
          jmes.put("imploc", add(jmes.optBigDecimal("imploc", ZERO), totded));
        } else if (ConceptoDeduccion.subsidioEntregadoNoCorrespondido.getName().equals(deduccion.getSatClave())) {
          subEntreg = subtract(subEntreg, totded);
          jmes.put("subentnocor", add(jmes.optBigDecimal("subentnocor", ZERO), totded));
        } else if (ConceptoDeduccion.subsidioQueNoCorresponde.getName().equals(deduccion.getSatClave())) {
          subCorr = subtract(subCorr, totded);
          jmes.put("subquenocor", add(jmes.optBigDecimal("subquenocor", ZERO), totded));
        } else if (deduccionExcluidaCalculo.contains(deduccion.getSatClave())) {
          montoDeducciones = add(montoDeducciones, totded);
          jmes.put("ded", add(jmes.optBigDecimal("ded", ZERO), totded));
        }
      }

      // Each row is [employee id, value, payment date], following the query projection; the value
      // raises subCorr for the year and for its month.
      for (Object[] metadato : metadatos) {
        BigDecimal totdun = (BigDecimal) metadato[1];
        cal.setTime((Date) metadato[2]);
        String mes = Integer.toString(cal.get(Calendar.MONTH));
        JSONObject jmes = mensual.has(mes) ? mensual.getJSONObject(mes) : null;
        if (jmes == null) {
          mensual.put(mes, jmes = new JSONObject());
        }
        subCorr = add(subCorr, totdun);
        jmes.put("subcor", add(jmes.optBigDecimal("subcor", ZERO), totdun));
      }

      // Evaluated only when no earlier reason applied.
      if (motivo == null && NumericUtils.gt(totalPercepciones, _4000)) {
        motivo = "Obtuvo ingresos por más de 400 mil";
      }

      // Withheld tax for the year: this year's provisional ISR plus the next-year adjustments,
      // less this year's and next year's reimbursements. Example: 12000 + 500 − (300 + 200) =
      // 12000.
      BigDecimal ISRRetenido = subtract(add(isrProv, isrProvSig), add(isrReint, isrReintSig));
      // Taxable base: total perceptions less exempt perceptions, configured deductions and local
      // tax. It is stored even when the employee is not calculated.
      BigDecimal basiImpo = subtractAll(totalPercepciones, percepcionesExentas, montoDeducciones, impuestoLocal);
      // isrAnual, isrNeto, isrCargo, isrFavor
      BigDecimal isrAnual = ZERO, isrNeto = ZERO, isrCargo = ZERO, isrFavor = ZERO;
      // Excluded employees keep zero ISR amounts and are stored with calcular false;
      // finishCalculation can later compute them from the stored totals.
      if (motivo == null) {
        // Also writes the "deter" entry into mensual. Element 0 is the base that was passed in,
        // returned unchanged.
        BigDecimal[] isrAnual_ = computeAnnualIsr(tarifasIsr, basiImpo, subCorr, subEntreg, ISRRetenido, mensual);
        basiImpo = isrAnual_[0];
        isrAnual = isrAnual_[1];
        isrNeto = isrAnual_[2];
        isrCargo = isrAnual_[3];
        isrFavor = isrAnual_[4];
        // fec_lim is stored inside "deter" so that finishCalculation and setCalculationAmounts can
        // prorate the table again through prorateToCutoff. It is kept only when a determination
        // was written, that is, when the base is positive.
        if (date != null && mensual.has("deter")) {
          mensual.getJSONObject("deter").put("fec_lim", date.format(LocalDateUtils.SimpleDateFormat));
        }
      }

      // With no row yet for this employee and year, one is inserted with a new id; otherwise only
      // the columns that differ are updated.
      CalculoAnualNominaDto calculo = existentes.get(empleado);
      if (calculo == null) {
        // The new id comes from cofac_sequence. tipo "A" and periodo "Anual" are fixed, and ajuste
        // starts null.
        int id = queryInt(Query.fromSequence(getQueryContext().getDialect(), "cofac_sequence"));
        executeUpdate(Query.insert(getQueryContext().getDialect(), "calculoanualnomina")
                           .addValue("id", id)
                           .addValue("empleado_id", empleado)
                           .addValue("anio", year)
                           .addValue("tipo", "A")
                           .addValue("periodo", "Anual")
                           .addValue("desde", beginDate)
                           .addValue("hasta", endDate)
                           .addValue("contratos", contratos)
                           .addValue("fechaingreso", fechaIngreso)
                           .addValue("fechabaja", fechaBaja)
                           .addValue("calcular", motivo == null)
                           .addValue("motivo", motivo)
                           .addValue("totalpercepciones", totalPercepciones)
                           .addValue("percepcionesexentas", percepcionesExentas)
                           .addValue("deducciones", montoDeducciones)
                           .addValue("impuestolocal", impuestoLocal)
                           .addValue("basegravable", basiImpo)
                           .addValue("isranual", isrAnual)
                           .addValue("subsidiocorrespondido", subCorr)
                           .addValue("subsidioentregado", subEntreg)
                           .addValue("isrneto", isrNeto)
                           .addValue("isrprovisional", isrProv)
                           .addValue("isrprovisionalsig", isrProvSig)
                           .addValue("isrreintegrado", isrReint)
                           .addValue("isrreintegradosig", isrReintSig)
                           .addValue("isrretenido", ISRRetenido)
                           .addValue("isrcargo", isrCargo)
                           .addValue("isrfavor", isrFavor)
                           .addValue("isrcompensado", isrCompension)
                           .addValue("ajuste", null)
                           .addValue("detallejson", mensual.toString()));
      } else {
        // Only changed columns are added; anio, desde and hasta are not rewritten on update.
        Query update = Query.update(getQueryContext().getDialect(), "calculoanualnomina");
        if (calculo.getContratos() != contratos) {
          update.addValue("contratos", contratos);
        }
        if (isDiff(calculo.getFechaIngreso(), fechaIngreso)) {
          update.addValue("fechaingreso", fechaIngreso);
        }
        if (isDiff(calculo.getFechaBaja(), fechaBaja)) {
          update.addValue("fechabaja", fechaBaja);
        }
        // calcular follows motivo: it is true exactly when no reason was found.
        if (calculo.isCalcular() != (motivo == null)) {
          update.addValue("calcular", motivo == null);
        }
        if (isDiff(calculo.getMotivo(), motivo)) {
          update.addValue("motivo", motivo);
        }
        if (isDiff(calculo.getTotalPercepciones(), totalPercepciones)) {
          update.addValue("totalpercepciones", totalPercepciones);
        }

        if (isDiff(calculo.getPercepcionesExentas(), percepcionesExentas)) {
          update.addValue("percepcionesexentas", percepcionesExentas);
        }
        if (isDiff(calculo.getDeducciones(), montoDeducciones)) {
          update.addValue("deducciones", montoDeducciones);
        }
        if (isDiff(calculo.getImpuestoLocal(), impuestoLocal)) {
          update.addValue("impuestolocal", impuestoLocal);
        }
        if (isDiff(calculo.getBaseGravable(), basiImpo)) {
          update.addValue("basegravable", basiImpo);
        }

        if (isDiff(calculo.getIsrAnual(), isrAnual)) {
          update.addValue("isranual", isrAnual);
        }
        if (isDiff(calculo.getSubsidioCorrespondido(), subCorr)) {
          update.addValue("subsidiocorrespondido", subCorr);
        }
        if (isDiff(calculo.getSubsidioEntregado(), subEntreg)) {
          update.addValue("subsidioentregado", subEntreg);
        }
        if (isDiff(calculo.getIsrNeto(), isrNeto)) {
          update.addValue("isrneto", isrNeto);
        }

        if (isDiff(calculo.getIsrProvisional(), isrProv)) {
          update.addValue("isrprovisional", isrProv);
        }
        if (isDiff(calculo.getIsrProvisionalSig(), isrProvSig)) {
          update.addValue("isrprovisionalsig", isrProvSig);
        }
        if (isDiff(calculo.getIsrReintegrado(), isrReint)) {
          update.addValue("isrreintegrado", isrReint);
        }
        if (isDiff(calculo.getIsrReintegradoSig(), isrReintSig)) {
          update.addValue("isrreintegradosig", isrReintSig);
        }
        if (isDiff(calculo.getIsrRetenido(), ISRRetenido)) {
          update.addValue("isrretenido", ISRRetenido);
        }

        if (isDiff(calculo.getIsrCargo(), isrCargo)) {
          update.addValue("isrcargo", isrCargo);
        }
        if (isDiff(calculo.getIsrFavor(), isrFavor)) {
          update.addValue("isrfavor", isrFavor);
        }
        if (isDiff(calculo.getIsrCompensado(), isrCompension)) {
          update.addValue("isrcompensado", isrCompension);
        }

        // Recalculating discards any previous settlement mode.
        if (calculo.getAjuste() != null) {
          update.addValue("ajuste", null);
        }
        // Incidences created by applyRetentions or distributeRetentions are listed in the old
        // detail's "ajuste" object, keyed by period. They are removed before the new detail
        // replaces the old one.
        JSONObject oldMensual = new JSONObject(calculo.getDetalleJson());
        if (oldMensual.has("ajuste")) {
          // Elimina las incidencias del ajuste previo; las que no se pudieron eliminar se conservan
          JSONObject ajuste = oldMensual.getJSONObject("ajuste");
          PayrollIncidenceService incidencia = empresaContext.incidenciaNominaDao();
          // Iterates over a copy of the keys so entries can be removed from ajuste inside the
          // loop. An entry stays listed when its removal throws.
          for (String idx : new ArrayList<>(ajuste.keySet())) {
            try {
              incidencia.removeIncidence(ajuste.getInt(idx));
              ajuste.remove(idx);
            } catch (Exception ignore) {
            }
          }
          // When every incidence has been removed, the old detail loses "ajuste", so the
          // comparison below registers the change.
          if (ajuste.length() == 0) {
            oldMensual.remove("ajuste");
          }
        }
        // Incidences that could not be removed stay listed in the new detail. They are copied
        // through a string round trip, so the two objects are independent.
        if (oldMensual.has("ajuste")) {
          mensual.put("ajuste", new JSONObject(oldMensual.getJSONObject("ajuste").toString()));
        }

        // Compares the whole old and new detail, including the "ajuste" carried over above.
        if (isDiff(oldMensual, mensual)) {
          update.addValue("detallejson", mensual.toString());
        }
        // Skips the statement entirely when no column changed.
        if (update.getValues().size() > 0) {
          executeUpdate(update.add(eq("id", calculo.getId())));
        }
      }
    }
  }

  /**
   * Prorates the annual table to the cutoff date stored by applyCalculationDate, and returns that
   * date; without it the table is used as stored. cancelCalculation leaves detallejson untouched,
   * so a cancelled row keeps its date. The parse format must match the one used when writing
   * fec_lim.
   */
  private LocalDate prorateToCutoff(JSONObject mensual, List<IsrAnualDto> tarifasIsr) {
    LocalDate date = null;
    if (mensual.has("deter") && mensual.getJSONObject("deter").has("fec_lim")) {
      date = LocalDate.parse(mensual.getJSONObject("deter").getString("fec_lim"), LocalDateUtils.SimpleDateFormat);
      LocalDate inic = LocalDate.of(date.getYear(), Month.JANUARY, 1);
      long days = ChronoUnit.DAYS.between(inic, date) + 1;
      // Follows the same rule as applyCalculationDate: only a cutoff before day 365 of its year
      // changes the table, and the listed bracket objects are modified in place.
      if (days < 365 && days > 0) {
        IsrAnualDto previous = null;
        BigDecimal _days = newBg(days), _365 = newBg(365), _001 = newBg(0.01);
        for (IsrAnualDto a : tarifasIsr) {
          BigDecimal lsProp = round(bgMuliply(bgDivide(a.getLimiteSuperior(), _365), _days)),
              cfProp = round(bgMuliply(bgDivide(a.getCuotaFija(), _365), _days));
          a.setLimiteInferior(previous != null ? add(previous.getLimiteSuperior(), _001) : _001);
          a.setLimiteSuperior(lsProp);
          a.setCuotaFija(cfProp);
          previous = a;
        }
      }
    }
    // null when the detail holds no fec_lim. Callers use the returned date to write fec_lim back
    // after computeAnnualIsr replaces "deter".
    return date;
  }

  /**
   * Computes ISR for a row stored with calcular false, using its stored totals and the year's
   * table, and marks the row calculated. The table is prorated when the detail holds a cutoff.
   * basegravable and motivo are not rewritten.
   */
  @Override
  public void finishCalculation(int id) {
    CalculoAnualNominaDto calculo = findOne(filterById(id));
    Assert.notNull(calculo, "No existe el registro de cálculo con el id proporcionado");
    // calcular must be false; a row that is already calculated is rejected.
    Assert.isTrue(!calculo.isCalcular(), "El empleado ya cuenta con el cálculo anual");
    JSONObject mensual = ExtraJsonParser.parse(calculo.getDetalleJson());
    List<IsrAnualDto> tarifasIsr = globalContext.globalIsrAnualDao()
                                                .listIsrAnual(FilterFactory.toList(FilterFactory.eq("e.anio", calculo.getAnio())),
                                                              Order.toList(Order.asc("e.limiteinferior")), -1, -1);
    // Reads fec_lim before computeAnnualIsr removes "deter" from mensual; swapping these two calls
    // would lose the cutoff.
    LocalDate date = prorateToCutoff(mensual, tarifasIsr);

    // Same base as in applyCalculationDate: the stored total less exempt perceptions, deductions
    // and local tax.
    BigDecimal basiImpo = subtractAll(calculo.getTotalPercepciones(), calculo.getPercepcionesExentas(), calculo.getDeducciones(),
                                      calculo.getImpuestoLocal());
    BigDecimal isrAnual = ZERO, isrNeto = ZERO, isrCargo = ZERO, isrFavor = ZERO;
    BigDecimal[] isrAnual_ = computeAnnualIsr(tarifasIsr, basiImpo, calculo.getSubsidioCorrespondido(), calculo.getSubsidioEntregado(),
                                              calculo.getIsrRetenido(), mensual);
    isrAnual = isrAnual_[1];
    isrNeto = isrAnual_[2];
    isrCargo = isrAnual_[3];
    isrFavor = isrAnual_[4];
    // Puts the cutoff back into the new "deter". When the base is not positive no "deter" exists,
    // so the cutoff is dropped from the detail.
    if (date != null && mensual.has("deter")) {
      mensual.getJSONObject("deter").put("fec_lim", date.format(LocalDateUtils.SimpleDateFormat));
    }
    executeUpdate(Query.update(getQueryContext().getDialect(), "calculoanualnomina")
                       .addValue("calcular", true)
                       .addValue("isranual", isrAnual)
                       .addValue("isrneto", isrNeto)
                       .addValue("isrcargo", isrCargo)
                       .addValue("isrfavor", isrFavor)
                       .addValue("detallejson", mensual.toString())
                       .add(eq("id", calculo.getId())));
  }

  /**
   * Marks a calculated row as not calculated and zeroes isranual, isrcargo and isrfavor. isrneto,
   * the totals and detallejson stay as they were, including any "deter" and fec_lim, so
   * finishCalculation can recompute from them.
   */
  @Override
  public void cancelCalculation(int id) {
    CalculoAnualNominaDto calculo = findOne(filterById(id));
    Assert.notNull(calculo, "No existe el registro de cálculo con el id proporcionado");
    Assert.isTrue(calculo.isCalcular(), "El empleado no cuenta con el cálculo anual");
    executeUpdate(Query.update(getQueryContext().getDialect(), "calculoanualnomina")
                       .addValue("calcular", false)
                       .addValue("isranual", ZERO)
                       .addValue("isrcargo", ZERO)
                       .addValue("isrfavor", ZERO)
                       .add(eq("id", calculo.getId())));
  }

  /**
   * Replaces a calculated row's totals with the given amounts and recomputes its ISR. Every amount
   * must be zero or more, and TotalPerc must be above zero. The taxable base can still come out
   * zero or negative, in which case all ISR results are zero.
   */
  @Override
  public void setCalculationAmounts(
      int id, BigDecimal TotalPerc, BigDecimal ExentPerc, BigDecimal deducciones,
      BigDecimal impLocal, BigDecimal subsCorr, BigDecimal subsEntre, BigDecimal ISRRetenido) {
    CalculoAnualNominaDto calculoAnualNomina = findOne(filterById(id));
    Assert.notNull(calculoAnualNomina, "No existe el registro de cálculo con el id proporcionado");
    Assert.isTrue(calculoAnualNomina.isCalcular(), "El empleado no cuenta con el cálculo anual");
    Assert.isTrue(gtZero(TotalPerc), "El total de percepciones debe ser mayor que cero");
    Assert.isTrue(gteZero(ExentPerc), "Las percepciones exentas no deben ser negativas");
    Assert.isTrue(gteZero(deducciones), "Las deducciones no deben ser negativas");
    Assert.isTrue(gteZero(impLocal), "El impuesto local no debe ser negativo");
    Assert.isTrue(gteZero(subsCorr), "El subsidio correspondido no debe ser negativo");
    Assert.isTrue(gteZero(subsEntre), "El subsidio entregado no debe ser negativo");
    Assert.isTrue(gteZero(ISRRetenido), "El isr retenido no debe ser nagativo");

    JSONObject mensual = ExtraJsonParser.parse(calculoAnualNomina.getDetalleJson());

    List<IsrAnualDto> tarifasIsr = globalContext.globalIsrAnualDao().listIsrAnual(
        FilterFactory.toList(FilterFactory.eq("e.anio", calculoAnualNomina.getAnio())),
        Order.toList(Order.asc("e.limiteinferior")), -1, -1);
    // As in finishCalculation, the cutoff is read before computeAnnualIsr discards the old
    // determination.
    LocalDate date = prorateToCutoff(mensual, tarifasIsr);
    // Example: TotalPerc 300000, ExentPerc 20000, deducciones 5000 and impLocal 0 give a base of
    // 275000.
    BigDecimal totPer = subtractAll(TotalPerc, ExentPerc, deducciones, impLocal);
    BigDecimal isrAnual = ZERO, isrNeto = ZERO, isrCargo = ZERO, isrFavor = ZERO;
    BigDecimal[] isrAnual_ = computeAnnualIsr(tarifasIsr, totPer, subsCorr, subsEntre, ISRRetenido, mensual);
    isrAnual = isrAnual_[1];
    isrNeto = isrAnual_[2];
    isrCargo = isrAnual_[3];
    isrFavor = isrAnual_[4];
    if (date != null && mensual.has("deter")) {
      mensual.getJSONObject("deter").put("fec_lim", date.format(LocalDateUtils.SimpleDateFormat));
    }
    // isrretenido takes the given amount, while isrprovisional and the other withholding
    // components keep their stored values.
    executeUpdate(Query.update(getQueryContext().getDialect(), "calculoanualnomina")
                       .addValue("totalpercepciones", TotalPerc)
                       .addValue("percepcionesexentas", ExentPerc)
                       .addValue("deducciones", deducciones)
                       .addValue("impuestolocal", impLocal)
                       .addValue("basegravable", totPer)
                       .addValue("isranual", isrAnual)
                       .addValue("subsidiocorrespondido", subsCorr)
                       .addValue("subsidioentregado", subsEntre)
                       .addValue("isrneto", isrNeto)
                       .addValue("isrretenido", ISRRetenido)
                       .addValue("isrcargo", isrCargo)
                       .addValue("isrfavor", isrFavor)
                       .addValue("detallejson", mensual.toString())
                       .add(eq("id", calculoAnualNomina.getId())));
  }

  /**
   * Computes annual ISR for a taxable base and returns {base, isrAnual, isrNeto, isrCargo,
   * isrFavor}. It always removes "deter" from mensual, and writes a new one only when the base is
   * above zero; otherwise all four results are zero. The bracket figures come from
   * CfdiTaxUtils.calculateIsr, whose result positions 2, 4, 5 and 6 are stored under bas_exc,
   * excedente, cuo_fij and isr_anu.
   */
  private BigDecimal[] computeAnnualIsr(
      List<IsrAnualDto> tarifas, BigDecimal totPer, BigDecimal subsCorr, BigDecimal subsEntre,
      BigDecimal ISRRetenido, JSONObject mensual) {
    BigDecimal isrAnual = ZERO, isrNeto = ZERO, isrCargo = ZERO, isrFavor = ZERO;
    mensual.remove("deter");
    if (gtZero(totPer)) {
      // Throws when no bracket contains the base.
      IsrAnualDto rangoIsr = findIsrBracket(tarifas, totPer);
      BigDecimal[] ISRRetenidoAnua = CfdiTaxUtils.calculateIsr(rangoIsr, totPer);
      isrAnual = NumericUtils.bgRound(ISRRetenidoAnua[6], 2);
      JSONObject deTerminacion = new JSONObject();
      deTerminacion.put("lim_inf", rangoIsr.getLimiteInferior());
      deTerminacion.put("lim_sup", rangoIsr.getLimiteSuperior());
      deTerminacion.put("bas_exc", ISRRetenidoAnua[2]);
      deTerminacion.put("por_exc", rangoIsr.getPorcentajeExcedente());
      deTerminacion.put("excedente", ISRRetenidoAnua[4]);
      deTerminacion.put("cuo_fij", ISRRetenidoAnua[5]);
      deTerminacion.put("isr_anu", isrAnual);
      // The subsidy corresponded to the employee lowers the annual tax, but never below zero.
      // Example: isrAnual 15000 and subsCorr 1000 give isrNeto 14000.
      isrNeto = NumericUtils.gt(isrAnual, subsCorr) ? subtract(isrAnual, subsCorr) : ZERO;
      deTerminacion.put("isr_net", isrNeto);

      // Continuing the example, an ISRRetenido of 12000 leaves 2000 to charge. An ISRRetenido of
      // 16000 gives −2000, so isrFavor is 2000. A result of exactly zero takes the favor branch,
      // with isr_fav 0.
      BigDecimal resultado = subtract(isrNeto, ISRRetenido);
      if (gtZero(resultado)) {
        isrCargo = resultado;
        deTerminacion.put("isr_car", isrCargo);
      } else {
        isrFavor = resultado.abs();
        deTerminacion.put("isr_fav", isrFavor);
      }
      mensual.put("deter", deTerminacion);
    }
    return new BigDecimal[]{totPer, isrAnual, isrNeto, isrCargo, isrFavor};
  }

  /**
   * Deletes every calculation row of the year, first undoing settlements: rows with an ajuste go
   * through unlockCalculation so their incidences are removed. At least one row must exist for the
   * year.
   */
  @Override
  public void resetCalculation(int anio) {
    Assert.isTrue(anio >= 2014, "El año debe ser igual o mayor a 2014");
    Assert.isTrue(countByFilters(filterEq("e.anio", anio)) > 0, "El cálculo no ha sido realizado");
    for (CalculoAnualNominaDto aNomina : listByFilters(filterEq("e.anio", anio), null, -1, -1)) {
      if (aNomina.getAjuste() != null) {
        unlockCalculation(aNomina.getId());
      }
    }
    // The deletion runs after the unlocks, because unlockCalculation reads each row's detail to
    // find its incidences.
    executeUpdate(Query.delete(getQueryContext().getDialect(), "calculoanualnomina").add(eq("anio", anio)));
  }

  /**
   * Settles ISR to charge by creating one deduction incidence per period and setting ajuste to
   * "Descontar". In the same year the concept is the literal "207". With mismoAnio false the
   * incidences go into the next year under isrAjusteAnual, which applyCalculationDate reads back
   * as isrProvSig. The row must have isrCargo above zero and no ajuste yet.
   */
  @Override
  public void applyRetentions(int calculoId, Map<Integer, BigDecimal> retenciones, boolean mismoAnio) {
    Assert.isTrue(calculoId > 0, "El id es inválido");
    // Every period amount must be non-null and above zero.
    Assert.notEmpty(retenciones, "El listado de periodos es inválido");
    for (Integer idPeriodo : retenciones.keySet()) {
      BigDecimal retencion = retenciones.get(idPeriodo);
      Assert.isTrue(retencion != null && NumericUtils.gtZero(retencion),
                    "El monto a asignar en un periodo es inválido");
    }
    CalculoAnualNominaDto calculo = findOne(filterById(calculoId));
    Assert.isNull(calculo.getAjuste(), "El cálculo ya fué ajustado");
    Assert.isTrue(NumericUtils.gtZero(calculo.getIsrCargo()),
                  "El empleado no tiene ISR a cargo: " + calculo.getEmpleado());

    // Incidences are inserted in ascending period order.
    List<Integer> periodos = retenciones.keySet().stream().sorted((o1, o2) -> o1.compareTo(o2)).collect(Collectors.toList());

    PayrollIncidenceService iNomina = empresaContext.incidenciaNominaDao();
    int anio = calculo.getAnio();
    String concepto = "207";
    if (!mismoAnio) {
      anio++;
      concepto = ConceptoDeduccion.isrAjusteAnual.getName();
    }

    // The detail may still hold an "ajuste" object left by incidences that applyCalculationDate
    // could not remove. New ids are added to it, and an entry for the same period is overwritten.
    JSONObject anual = new JSONObject(calculo.getDetalleJson());
    JSONObject ajuste;
    if (anual.has("ajuste")) {
      ajuste = anual.getJSONObject("ajuste");
    } else {
      anual.put("ajuste", ajuste = new JSONObject());
    }
    for (Integer pperiodo : periodos) {
      BigDecimal retencion = retenciones.get(pperiodo);
      IncidenciaNominaDto incidencia = new IncidenciaNominaDto();
      incidencia.setEmpleadoId(calculo.getEmpleadoId());
      incidencia.setConcepto(concepto);
      incidencia.setConceptoTipo("Deduccion");
      incidencia.setAnio(anio);
      incidencia.setPeriodo(pperiodo);
      incidencia.setValor(retencion);
      // Records the id of each created incidence, so unlockCalculation and applyCalculationDate
      // can remove it later.
      int id = iNomina.insertIncidence(incidencia);
      ajuste.put(Integer.toString(pperiodo), id);
    }
    executeUpdate(Query.update(getQueryContext().getDialect(), "calculoanualnomina")
                       .addValue("ajuste", "Descontar")
                       .addValue("detallejson", anual.toString())
                       .add(eq("id", calculo.getId())));
  }

  /**
   * Counterpart of applyRetentions for ISR in favor, setting ajuste to "Reintegrar". It creates
   * perception incidences, using otherSalaryPayment in the same year or otherSavingsFund in the
   * next year. applyCalculationDate reads these back as isrReint and isrReintSig respectively.
   * Requires isrFavor above zero and no ajuste.
   */
  @Override
  public void distributeRetentions(int calculoId, Map<Integer, BigDecimal> retenciones, boolean mismoAnio) {
    Assert.isTrue(calculoId > 0, "El id es inválido");
    Assert.notEmpty(retenciones, "El listado de periodos es inválido");
    for (Integer idPeriodo : retenciones.keySet()) {
      BigDecimal retencion = retenciones.get(idPeriodo);
      Assert.isTrue(retencion != null && NumericUtils.gtZero(retencion),
                    "El monto a asignar en un periodo es inválido");
    }

    CalculoAnualNominaDto calculo = findOne(filterById(calculoId));
    Assert.isNull(calculo.getAjuste(), "El cálculo ya fué ajustado");
    Assert.isTrue(NumericUtils.gtZero(calculo.getIsrFavor()),
                  "El empleado no tiene ISR a favor: " + calculo.getEmpleado());

    List<Integer> periodos = retenciones.keySet().stream().sorted((o1, o2) -> o1.compareTo(o2)).collect(Collectors.toList());

    PayrollIncidenceService iNomina = empresaContext.incidenciaNominaDao();

    int anio = calculo.getAnio();
    String concepto = PayrollConcepts.otherSalaryPayment.getName();
    if (!mismoAnio) {
      anio++;
      concepto = PayrollConcepts.otherSavingsFund.getName();
    }

    JSONObject anual = new JSONObject(calculo.getDetalleJson());
    JSONObject ajuste;
    if (anual.has("ajuste")) {
      ajuste = anual.getJSONObject("ajuste");
    } else {
      anual.put("ajuste", ajuste = new JSONObject());
    }
    for (Integer pperiodo : periodos) {
      BigDecimal retencion = retenciones.get(pperiodo);
      IncidenciaNominaDto incidencia = new IncidenciaNominaDto();
      incidencia.setEmpleadoId(calculo.getEmpleadoId());
      incidencia.setConcepto(concepto);
      incidencia.setConceptoTipo("Percepcion");
      incidencia.setAnio(anio);
      incidencia.setPeriodo(pperiodo);
      incidencia.setValor(retencion);
      int id = iNomina.insertIncidence(incidencia);
      ajuste.put(Integer.toString(pperiodo), id);
    }
    executeUpdate(Query.update(getQueryContext().getDialect(), "calculoanualnomina")
                       .addValue("ajuste", "Reintegrar")
                       .addValue("detallejson", anual.toString())
                       .add(eq("id", calculo.getId())));
  }

  /**
   * Settles ISR in favor by compensation. It only sets ajuste to "Compensar", creating no
   * incidences and leaving detallejson as it is. Requires isrFavor above zero and no ajuste.
   */
  @Override
  public void lockCalculation(int calculoId) {
    Assert.isTrue(calculoId > 0, "El id es inválido");
    CalculoAnualNominaDto calculo = findOne(filterById(calculoId));
    Assert.isNull(calculo.getAjuste(), "El cálculo ya fué ajustado");
    Assert.isTrue(NumericUtils.gtZero(calculo.getIsrFavor()), "El empleado no tiene ISR a favor: " + calculo.getEmpleado());
    executeUpdate(Query.update(getQueryContext().getDialect(), "calculoanualnomina")
                       .addValue("ajuste", "Compensar")
                       .add(eq("id", calculo.getId())));
  }

  /**
   * Clears ajuste. For any mode other than "Compensar" it removes every incidence listed in the
   * detail's "ajuste", ignoring failures, and always drops that object from the detail.
   * "Compensar" has no incidences, so its detail is left unchanged.
   */
  @Override
  public void unlockCalculation(int calculoId) {
    CalculoAnualNominaDto calculo = findOne(filterById(calculoId));
    Assert.notNull(calculo.getAjuste(), "El cálculo no ha sido ajustado");
    Query update = Query.update(getQueryContext().getDialect(), "calculoanualnomina")
                        .addValue("ajuste", null)
                        .add(eq("id", calculo.getId()));
    if (!"Compensar".equals(calculo.getAjuste())) {
      JSONObject detalle = ExtraJsonParser.parse(calculo.getDetalleJson());
      // org.json's getJSONObject throws when the key is absent, so a non-Compensar row must carry
      // an "ajuste" object in its detail.
      JSONObject ajuste = detalle.getJSONObject("ajuste");
      PayrollIncidenceService iService = empresaContext.incidenciaNominaDao();
      for (String idx : ajuste.keySet()) {
        int id = ajuste.getInt(idx);
        try {
          iService.removeIncidence(id);
        } catch (Exception ignore) {
        }
      }
      detalle.remove("ajuste");
      update.addValue("detallejson", detalle.toString());
    }
    executeUpdate(update);
  }

  /**
   * Refreshes isrcompensado for one employee and year from compensacionnomina, using the same
   * conditions as applyCalculationDate. The row is written only when the sum differs from the
   * stored value.
   */
  @Override
  public void assignPeriod(int anio, int empleadoId) {
    CalculoAnualNominaDto calculo = findOne(FilterFactory.toList(FilterFactory.eq("e.anio", anio),
                                                                 FilterFactory.eq("e.empleado_id", empleadoId)));
    Assert.notNull(calculo, "El cálculo anual no existe para el empleado");
    BigDecimal newBg = queryBigDecimal(Query.select(getQueryContext().getDialect(), "compensacionnomina as e")
                                .setProjection(sum("e.monto"))
                                .add(eq("e.empleado_id", calculo.getEmpleadoId()))
                                .add(eq("e.anio", calculo.getAnio()))
                                .add(Restrictions.or(isNull("e.nomina_id"), Restrictions.in("i.status", "Vigente", "Pendiente")))
                                .leftJoin("ingreso as i", "i.nomina_id", "e.nomina_id"));
    if (isDiff(calculo.getIsrCompensado(), newBg)) {
      executeUpdate(Query.update(getQueryContext().getDialect(), "calculoanualnomina")
                         .addValue("isrcompensado", newBg)
                         .add(eq("id", calculo.getId())));
    }
  }

  /**
   * Returns the first bracket whose inclusive range holds monto. Example: with brackets 0.01–18100
   * and 18100.01 upward, an amount of 18100 falls in the first bracket.
   */
  private IsrAnualDto findIsrBracket(List<IsrAnualDto> tarifas, BigDecimal monto) {
    for (IsrAnualDto tarifa : tarifas) {
      if (gte(monto, tarifa.getLimiteInferior()) && lte(monto, tarifa.getLimiteSuperior())) {
        return tarifa;
      }
    }
    throw new RuntimeException("No registro de isr encontrado para " + monto);
  }

  /**
   * Counts rows with the same joins as listByFilters, so filters may reference e, empl and p
   * columns in either method.
   */
  @Override
  public int countByFilters(List<Filter> filters) {
    Query query = Query.select(getQueryContext().getDialect(), "calculoanualnomina as e")
                       .setProjection(createList().add(count("e.*")))
                       .leftJoin("empleadonomina as empl", "empl.id", "e.empleado_id")
                       .leftJoin("persona as p", "p.id", "empl.persona_id");
    applyFilters(query, filters);
    return queryInt(query);
  }

  /**
   * Loads rows together with the employee name, RFC, number and periodicity, joined from
   * empleadonomina and persona. Every caller in this class passes -1, -1 for page size and page
   * number.
   */
  @Override
  public List<CalculoAnualNominaDto> listByFilters(List<Filter> filters, List<Order> orders, int pageSize, int pageNumber) {
    Query query = Query.select(getQueryContext().getDialect(), "calculoanualnomina as e")
                       .setProjection(createList().add(property("e.id"))
                                                  .add(property("empl.id", "empleadoId"))
                                                  .add(property("p.nombre", "empleado"))
                                                  .add(property("p.rfc", "rfc"))
                                                  .add(property("empl.numero", "numero"))
                                                  .add(property("empl.periodicidad", "periodicidad"))
                                                  .add(property("e.anio"))
                                                  .add(property("e.tipo"))
                                                  .add(property("e.periodo"))
                                                  .add(property("e.desde"))
                                                  .add(property("e.hasta"))
                                                  .add(property("e.contratos"))
                                                  .add(property("e.fechaingreso"))
                                                  .add(property("e.fechabaja"))
                                                  .add(property("e.calcular"))
                                                  .add(property("e.motivo"))
                                                  .add(property("e.totalpercepciones"))
                                                  .add(property("e.percepcionesexentas"))
                                                  .add(property("e.deducciones"))
                                                  .add(property("e.impuestolocal"))
                                                  .add(property("e.basegravable"))
                                                  .add(property("e.isranual"))
                                                  .add(property("e.subsidiocorrespondido"))
                                                  .add(property("e.subsidioentregado"))
                                                  .add(property("e.isrneto"))
                                                  .add(property("e.isrprovisional"))
                                                  .add(property("e.isrprovisionalsig"))
                                                  .add(property("e.isrreintegrado"))
                                                  .add(property("e.isrreintegradosig"))
                                                  .add(property("e.isrretenido"))
                                                  .add(property("e.isrcargo"))
                                                  .add(property("e.isrfavor"))
                                                  .add(property("e.isrcompensado"))
                                                  .add(property("e.ajuste"))
                                                  .add(property("e.detallejson")))
                       .leftJoin("empleadonomina as empl", "empl.id", "e.empleado_id")
                       .leftJoin("persona as p", "p.id", "empl.persona_id")
                       .setPageSize(pageSize)
                       .setPageNumber(pageNumber);
    applyFilters(query, filters);
    applyOrders(query, orders);
    return queryList(query, new CalculoAnualNominaRowMapper());
  }

  /**
   * Runs listByFilters with no ordering. finishCalculation, cancelCalculation,
   * setCalculationAmounts and assignPeriod assert that the result is not null, treating null as a
   * missing row.
   */
  public CalculoAnualNominaDto findOne(List<Filter> filters) {
    return singleOrNull(listByFilters(filters, null, -1, -1));
  }

  @Override
  public Object findByFiltersRaw(List filters) {
    return findOne(filters);
  }
}
