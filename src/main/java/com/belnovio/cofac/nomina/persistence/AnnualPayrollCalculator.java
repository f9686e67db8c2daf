/*
 * Builds and keeps one annual income-tax settlement row per employee and year in the
 * calculoanualnomina table. calculateYearEnd reads salary events, the year's perception, deduction
 * and subsidy lines, the following year's savings-fund perceptions and prior-year ISR deductions,
 * and compensations. From these it decides whether each employee qualifies, totals amounts per
 * month into a JSON detail, and runs computeAnnualIsr against the year's bracket table. It then
 * inserts a new row or updates only the changed columns. Other methods work on one stored row.
 * Some recompute it from stored or supplied totals, with the same bracket proration driven by the
 * cutoff date kept in the detail. Others move its ajuste state among null, "Descontar",
 * "Reintegrar" and "Compensar", creating or deleting payroll incidents whose ids are recorded
 * under the detail's "ajuste" key.
 */
package com.belnovio.cofac.nomina.persistence;

import com.belnovio.cofac.dao.BaseQueryDao;
import com.belnovio.cofac.dto.empresa.nominas.CalculoAnualNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.EmpleadoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.EventoSalarioDto;
import com.belnovio.cofac.dto.empresa.nominas.IncidenciaNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.support.DeduccionConsultaDto;
import com.belnovio.cofac.dto.empresa.nominas.support.PercepcionConsultaDto;
import com.belnovio.cofac.dto.global.fiscal.IsrAnualDto;
import com.belnovio.cofac.mapper.nomina.CalculoAnualNominaRowMapper;
import com.belnovio.cofac.payroll.AnnualPayrollCalcService;
import com.belnovio.cofac.payroll.PayrollIncidentService;
import com.belnovio.cofac.spring.main.EmpresaDataContext;
import com.belnovio.cofac.spring.main.GlobalDataContext;
import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.cofac.util2.FilterBuilders;
import com.belnovio.cofac.util2.TaxUtils;
import com.belnovio.cofac.util2.VentaJsonUtils;
import com.belnovio.aux.catalog.PayrollConceptCatalog;
import com.belnovio.aux.catalog.PerceptionTypeCatalog;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.LocalDateUtils;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.querier.Helper;
import com.belnovio.querier.Query;
import com.belnovio.querier.projection.Projections;
import com.belnovio.querier.restriction.Restrictions;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.Month;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.lang3.tuple.Triple;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.Assert;

/**
 * Query-backed DAO for calculoanualnomina rows; it also serves as the annual calculation service,
 * using the inherited queryList, queryInt, executeUpdate and filter helpers against the company
 * database.
 */
public class AnnualPayrollCalculator extends BaseQueryDao implements AnnualPayrollCalcService {

  /**
   * Source of global configuration (the deduction code list) and of the per-year annual ISR
   * bracket tables.
   */
  @Autowired private GlobalDataContext globalContext;
  /**
   * Source of the company's employee DAO (employees and salary events) and of the incident DAO
   * used to create and delete adjustment incidents.
   */
  @Autowired private EmpresaDataContext empresaContext;

  /**
   * Recomputes every qualifying employee's row for the year: gathers all inputs in bulk, prorates
   * the bracket table when a cutoff date is given, then loops over employees with salary events.
   * Employees whose newest event is a Baja before the year get no row written or changed.
   */
  @Override
  public void calculateYearEnd(int year, LocalDate date) {
    // Years before 2014 are rejected outright.
    Assert.isTrue(year >= 2014, "El año debe ser igual o mayor a 2014");
    // A cutoff date is optional; when given it must fall in the calculated year, because it both
    // prorates the brackets and is stored as fec_lim in the detail.
    if (date != null) {
      Assert.isTrue(year == date.getYear(), "El año de la fecha límite no coincide");
    }

    // Rows already stored for the year, keyed by employee id; Collectors.toMap throws
    // IllegalStateException if two rows of the year share an employee.
    Map<Integer, CalculoAnualNominaDto> calcByEmpleado = findPage(FilterBuilders.eq("e.anio", year), null, -1, -1).stream().collect(Collectors.toMap(CalculoAnualNominaDto::getEmpleadoId, dto -> dto));

    // For year 2023: decemberFirst is 2023-12-01, yearStart 2023-01-01T00:00, yearEnd
    // 2023-12-31T23:59:59, nextYearStart 2024-01-01T00:00 and nextYearEnd 2024-12-31T23:59:59.
    LocalDate decemberFirst = LocalDate.of(year, Month.DECEMBER, 1);
    LocalDate januaryFirst = LocalDate.of(year, Month.JANUARY, 1);
    LocalDateTime yearStart = januaryFirst.atStartOfDay();
    LocalDateTime yearEnd = yearStart.plusYears(1L).minusSeconds(1);
    LocalDateTime nextYearStart = yearEnd.plusSeconds(1);
    LocalDateTime nextYearEnd = nextYearStart.plusYears(1L).minusSeconds(1);
    // Deduction claves listed under this global configuration key are the only deductions, other
    // than the dedicated ISR, local tax and subsidy claves, that count toward the deducciones
    // total.
    List<String> configuredCodes = CollectionUtils.stringCommaToStringList(globalContext.globalConfiguracionDao().getString("__045__"));
    // Income threshold: employees whose counted perceptions exceed it are excluded with their own
    // motivo.
    BigDecimal incomeLimit = NumericUtils.newBg(400_000d);

    // Every employee keyed by id; used only for the per-employee isCalculoAnual opt-out flag.
    Map<Integer, EmpleadoNominaDto> empleadoById = empresaContext.empleadoNominaDao().findPage(null, null, -1, -1).stream().collect(Collectors.toMap(EmpleadoNominaDto::getId, dto -> dto));
    // Salary events dated before yearEnd, with "Modificacion" events filtered out so only status
    // changes such as Alta and Baja decide entry and exit dates; grouped per employee, so the loop
    // below only visits employees with at least one such event.
    Map<Integer, List<EventoSalarioDto>> eventosByEmpleado = empresaContext.empleadoNominaDao().searchSalaryEvents(CollectionUtils.toList(FilterFactory.lt("e.fecha", yearEnd), FilterFactory.notEq("e.tipoevento", "Modificacion")), null, -1, -1).stream().collect(Collectors.groupingBy(EventoSalarioDto::getEmpleadoId));

    // Fails when no employee has any qualifying event, since nothing could be calculated.
    Assert.isTrue(eventosByEmpleado.size() > 0, "No existen empleados que hayan trabajado en el año seleccionado");

    // Perception lines of payrolls paid within the year whose ingreso is "Vigente"; the joins go
    // from the line to its payroll, then to the ingreso and person, and finally to the employee id
    // used for grouping.
    var percepciones =
      queryList(
        Query.select(getDatabase().getDialect(), "percepcion as e")
          .setProjection(Projections.createList()
            .add(Projections.property("em.id", "empleadoId"))
            .add(Projections.property("e.satclave"))
            .add(Projections.property("e.importeGravado"))
            .add(Projections.property("e.importeExento"))
            .add(Projections.property("n.fechapago")))
          .add(Restrictions.bw("n.fechapago", yearStart, yearEnd))
          .add(Restrictions.eq("i.status", "Vigente"))
          .leftJoin("nomina n", "n.id", "e.nomina_id")
          .leftJoin("ingreso i", "i.nomina_id", "e.nomina_id")
          .leftJoin("empleadonomina em", "em.persona_id", "i.persona_id"),
        new PercepcionRowMapper(this));

    // Deduction lines selected with exactly the same period, status and join path as the
    // perceptions above.
    var deduccionesConsulta =
      queryList(
        Query.select(getDatabase().getDialect(), "deduccion as e")
          .setProjection(Projections.createList()
            .add(Projections.property("em.id", "empleadoId"))
            .add(Projections.property("e.satclave"))
            .add(Projections.property("e.importeGravado"))
            .add(Projections.property("e.importeExento"))
            .add(Projections.property("n.fechapago")))
          .add(Restrictions.bw("n.fechapago", yearStart, yearEnd))
          .add(Restrictions.eq("i.status", "Vigente"))
          .leftJoin("nomina n", "n.id", "e.nomina_id")
          .leftJoin("ingreso i", "i.nomina_id", "e.nomina_id")
          .leftJoin("empleadonomina em", "em.persona_id", "i.persona_id"),
        new DeduccionConsultaRowMapper(this));

    Map<Integer, List<PercepcionConsultaDto>> percepcionesByEmpleado = percepciones.stream().collect(Collectors.groupingBy(PercepcionConsultaDto::getEmpleadoId));
    Map<Integer, List<DeduccionConsultaDto>> deduccionesByEmpleado = deduccionesConsulta.stream().collect(Collectors.groupingBy(DeduccionConsultaDto::getEmpleadoId));

    // Per-employee sum of gravado plus exento for savings-fund perceptions paid during the
    // following year; this becomes isrReintegradoSig and lowers isrRetenido.
    Map<Integer, BigDecimal> savingsFundTotals =
      queryList(
        Query.select(getDatabase().getDialect(), "percepcion as e")
          .setProjection(Projections.createList()
            .add(Projections.property("em.id", "empleadoId"))
            .add(Projections.sql("sum(e.importeGravado+e.importeExento)", "suma")))
          .add(Restrictions.bw("n.fechapago", nextYearStart, nextYearEnd))
          .add(Restrictions.eq("e.satclave", PerceptionTypeCatalog.operationSavingsFund.getName()))
          .add(Restrictions.eq("i.status", "Vigente"))
          .leftJoin("nomina n", "n.id", "e.nomina_id")
          .leftJoin("ingreso i", "i.nomina_id", "e.nomina_id")
          .leftJoin("empleadonomina em", "em.persona_id", "i.persona_id")
          .addGroupBy("em.id"),
        (set, rowNum) -> {
          // The lambda cannot declare SQLException, so failures are rethrown unchanged through
          // rethrow.
          try {
            return Pair.of(set.getInt(1), set.getBigDecimal(2));
          } catch (Throwable thrown) {
            throw rethrow(thrown);
          }
        }).stream().collect(Collectors.toMap(Pair::getKey, Pair::getValue));

    // Per-employee sum of PRIOR_YEAR_ISR_WITHHELD deductions paid during the following year; this
    // becomes isrProvisionalSig and raises isrRetenido.
    Map<Integer, BigDecimal> priorYearIsrTotals =
      queryList(
        Query.select(getDatabase().getDialect(), "deduccion as e")
          .setProjection(Projections.createList()
            .add(Projections.property("em.id", "empleadoId"))
            .add(Projections.sql("sum(e.importeGravado+e.importeExento)", "suma")))
          .add(Restrictions.bw("n.fechapago", nextYearStart, nextYearEnd))
          .add(Restrictions.eq("e.satclave", PayrollConceptCatalog.PRIOR_YEAR_ISR_WITHHELD.getName()))
          .add(Restrictions.eq("i.status", "Vigente"))
          .leftJoin("nomina n", "n.id", "e.nomina_id")
          .leftJoin("ingreso i", "i.nomina_id", "e.nomina_id")
          .leftJoin("empleadonomina em", "em.persona_id", "i.persona_id")
          .addGroupBy("em.id"),
        (set, rowNum) -> {
          try {
            return Pair.of(set.getInt(1), set.getBigDecimal(2));
          } catch (Throwable thrown) {
            throw rethrow(thrown);
          }
        }).stream().collect(Collectors.toMap(Pair::getKey, Pair::getValue));

    // Per-employee total of compensation rows for the year; a row counts when it has no payroll or
    // its payroll's ingreso is "Vigente" or "Pendiente". refreshCompensacion applies the same rule
    // to one employee.
    Map<Integer, BigDecimal> compensaciones =
      queryList(
        Query.select(getDatabase().getDialect(), "compensacionnomina as e")
          .setProjection(Projections.createList()
            .add(Projections.property("e.empleado_id", "empleadoId"))
            .add(Projections.sum("e.monto")))
          .add(Restrictions.eq("e.anio", year))
          .add(Restrictions.or(Restrictions.isNull("e.nomina_id"),
            Restrictions.in("i.status", new Object[]{"Vigente", "Pendiente"})))
          .leftJoin("ingreso i", "i.nomina_id", "e.nomina_id")
          .addGroupBy("e.empleado_id"),
        new IntDecimalRowMapper(this)).stream().collect(Collectors.toMap(os -> (Integer) os[0], os -> (BigDecimal) os[1]));

    // "SubEmpl" metadata values from payrolls paid within the year, as (employee id, amount,
    // payment date) triples grouped by employee; they add to subsidioCorrespondido and its monthly
    // "subcor" detail.
    Map<Integer, List<Triple<Integer, BigDecimal, LocalDate>>> subsidyRows =
      queryList(
        Query.select(getDatabase().getDialect(), "metadatonomina as e")
          .setProjection(Projections.createList()
            .add(Projections.property("em.id", "empleadoId"))
            .add(Projections.property("e.valor"))
            .add(Projections.property("n.fechapago")))
          .add(Restrictions.eq("e.metadato", "SubEmpl"))
          .add(Restrictions.bw("n.fechapago", yearStart, yearEnd))
          .add(Restrictions.eq("i.status", "Vigente"))
          .leftJoin("nomina n", "n.id", "e.nomina_id")
          .leftJoin("ingreso i", "i.nomina_id", "e.nomina_id")
          .leftJoin("empleadonomina em", "em.persona_id", "i.persona_id"),
        (set, rowNum) -> {
          try {
            // The metadata value column is read as text and converted to BigDecimal; the timestamp
            // is reduced to a LocalDate for the month key.
            return Triple.of(set.getInt(1), NumericUtils.newBg(set.getString(2)), toLocalDate2(set.getDate(3)));
          } catch (Throwable thrown) {
            throw rethrow(thrown);
          }
        }).stream().collect(Collectors.groupingBy(Triple::getLeft));

    // Brackets sorted ascending by lower limit; proration chains each lower limit from the
    // previous bracket, and findIsrBracket returns the first bracket that matches, so this order
    // matters to both.
    List<IsrAnualDto> isrTable =
      globalContext.globalIsrAnualDao().listIsrAnual(
        CollectionUtils.toList(FilterFactory.eq("e.anio", year)),
        CollectionUtils.toList(Order.asc("e.limiteinferior")), -1, -1);

    // Without a table for the year no ISR can be computed, so the whole run stops before anything
    // is written.
    Assert.notEmpty(isrTable, "La tarifa de ISR anual para el año indicado no existe");
    if (date != null) {
      // Prorate the annual brackets to the days up to the cutoff date.
      LocalDate yearStartDate = LocalDate.of(year, Month.JANUARY, 1);
      // Days counted inclusively from January 1: for a cutoff of 2023-03-31, DAYS.between gives
      // 89, plus 1 is 90, so every limit and fixed fee is scaled by 90/365.
      long days = ChronoUnit.DAYS.between(yearStartDate, date) + 1;
      // A cutoff on or after the 365th day of the year leaves the table unscaled.
      if (days < 365 && days > 0) {
        IsrAnualDto prevBracket = null;
        BigDecimal daysRatio = NumericUtils.newBg(days);
        BigDecimal daysInYear = NumericUtils.newBg(365);
        BigDecimal minimumLimit = NumericUtils.newBg(0.01d);
        // Brackets are changed in place, so every employee in this run is taxed with the prorated
        // values. The percentage over the excess is left unscaled.
        for (IsrAnualDto bracket : isrTable) {
          // Example: an upper limit of 10000.00 with 90 days becomes about 10000/365*90 = 2465.75
          // after rounding to cents.
          BigDecimal newLimiteSuperior = CfdiReportUtils.round2(NumericUtils.bgMuliply(NumericUtils.bgDivide(bracket.getLimiteSuperior(), daysInYear), daysRatio));
          BigDecimal newCuotaFija = CfdiReportUtils.round2(NumericUtils.bgMuliply(NumericUtils.bgDivide(bracket.getCuotaFija(), daysInYear), daysRatio));
          // Lower limits are rebuilt from the already prorated upper limit of the previous bracket
          // plus 0.01, so the scaled brackets stay contiguous; the first one starts at 0.01.
          bracket.setLimiteInferior(
            prevBracket != null
              ? CfdiReportUtils.sumAmounts(prevBracket.getLimiteSuperior(), minimumLimit)
              : minimumLimit
          );
          bracket.setLimiteSuperior(newLimiteSuperior);
          bracket.setCuotaFija(newCuotaFija);
          prevBracket = bracket;
        }
      }
    }

    // Each employee with events is handled independently; all lookups below fall back to empty
    // lists or zero when the employee has no rows of that kind.
    for (var empleadoId : eventosByEmpleado.keySet()) {
      // Events sorted newest first, so index 0 is the latest status change and the last element is
      // the oldest.
      List<EventoSalarioDto> eventos = eventosByEmpleado.get(empleadoId).stream().sorted((dto1, dto2) -> dto2.getFecha().compareTo(dto1.getFecha())).collect(Collectors.toList());
      LocalDate fechaIngreso = null;
      LocalDate fechaBaja = null;
      int contratos = 0;
      // A newest event of Baja dated before January 1 means the employee left before the year
      // began: the employee is skipped and any stored row stays untouched.
      if ("Baja".equals(eventos.get(0).getTipoEvento())) {
        if (LocalDateUtils.lt(eventos.get(0).getFecha(), januaryFirst)) {
          continue;
        }
        fechaBaja = eventos.get(0).getFecha();
      }
      // Walks back through Alta events, counting each one as a contract until it reaches the first
      // Alta before January 1. Example for 2023 with Altas on 2019-03-01 and 2023-06-01: contratos
      // becomes 2 and fechaIngreso 2019-03-01.
      for (var evento : eventos) {
        if (!"Alta".equals(evento.getTipoEvento())) {
          continue;
        }
        contratos++;
        if (LocalDateUtils.lt(evento.getFecha(), januaryFirst)) {
          fechaIngreso = evento.getFecha();
          break;
        }
      }
      // With no Alta before the year, the entry date is the oldest event's date, whatever its
      // type.
      if (fechaIngreso == null) {
        fechaIngreso = eventos.get(eventos.size() - 1).getFecha();
      }

      // A null motivo means the employee qualifies; the first reason found wins and later checks
      // only run while it is still null.
      String motivo = null;

      if (!empleadoById.get(empleadoId).isCalculoAnual()) {
        motivo = "Se indicó no hacer el cálculo anual";
      }

      // Entry strictly after January 1 excludes the employee; entry on January 1 passes.
      // Otherwise, a Baja strictly before December 1 excludes them.
      if (motivo == null && LocalDateUtils.gt(fechaIngreso, januaryFirst)) {
        motivo = "Inicio de labores posteriores al 1 de enero";
      } else if (motivo == null && fechaBaja != null && LocalDateUtils.lt(fechaBaja, decemberFirst)) {
        motivo = "Término de labores antes del 1 de diciembre";
      }

      List<PercepcionConsultaDto> percepcionesEmp = percepcionesByEmpleado.containsKey(empleadoId) ?
        percepcionesByEmpleado.get(empleadoId) : Collections.emptyList();
      List<DeduccionConsultaDto> deduccionesEmp = deduccionesByEmpleado.containsKey(empleadoId) ?
        deduccionesByEmpleado.get(empleadoId) : Collections.emptyList();

      List<Triple<Integer, BigDecimal, LocalDate>> subsidyRowsEmp = subsidyRows.containsKey(empleadoId) ?
        subsidyRows.get(empleadoId) : Collections.emptyList();

      // Running totals for the employee; the three "Sig" and compensated values come from the
      // following-year and compensation queries rather than from the loops below.
      BigDecimal totalPercepciones = NumericUtils.ZERO;
      BigDecimal percepcionesExentas = NumericUtils.ZERO;
      BigDecimal deducciones = NumericUtils.ZERO;
      BigDecimal impuestoLocal = NumericUtils.ZERO;
      BigDecimal subsidioCorrespondido = NumericUtils.ZERO;
      BigDecimal subsidioEntregado = NumericUtils.ZERO;
      BigDecimal isrProvisional = NumericUtils.ZERO;
      BigDecimal isrProvisionalSig = priorYearIsrTotals.containsKey(empleadoId) ?
        priorYearIsrTotals.get(empleadoId) : NumericUtils.ZERO;
      BigDecimal isrReintegrado = NumericUtils.ZERO;
      BigDecimal isrReintegradoSig = savingsFundTotals.containsKey(empleadoId) ?
        savingsFundTotals.get(empleadoId) : NumericUtils.ZERO;
      BigDecimal isrCompensado = compensaciones.containsKey(empleadoId) ?
        compensaciones.get(empleadoId) : NumericUtils.ZERO;

      // Per-month breakdown keyed by zero-based month number as a string ("0" for January … "11"
      // for December), each holding short-keyed sums; "deter" and "ajuste" are added at the top
      // level later.
      JSONObject detalle = new JSONObject();

      for (PercepcionConsultaDto dto : percepcionesEmp) {
        // These four perception types are left out of every total and of the monthly detail.
        if (
          PerceptionTypeCatalog.operationProfitSharing.getName().equals(dto.getSatClave())
            || PerceptionTypeCatalog.operationMedicalReimbursement.getName().equals(dto.getSatClave())
            || PerceptionTypeCatalog.operationSavingsFund.getName().equals(dto.getSatClave())
            || PerceptionTypeCatalog.operationMajorMedicalInsurance.getName().equals(dto.getSatClave())) {
          continue;
        }
        // A payroll paid in March gives key "2".
        String mesKey = Integer.toString(dto.getNominaFechaPago().getMonthValue() - 1);
        // Month objects are created on first use, so months with no lines never appear in the
        // detail.
        JSONObject mesDetalle = detalle.has(mesKey) ? detalle.getJSONObject(mesKey) : null;
        if (mesDetalle == null) {
          detalle.put(mesKey, (mesDetalle = new JSONObject()));
        }

        BigDecimal importe = CfdiReportUtils.sumAmounts(dto.getImporteGravado(), dto.getImporteExento());
        // These two claves add to subsidioEntregado instead of to income.
        if (
          PerceptionTypeCatalog.employmentSubsidy.getName().equals(dto.getSatClave())
            || PerceptionTypeCatalog.operationAnnualBonus.getName().equals(dto.getSatClave())) {
          subsidioEntregado = CfdiReportUtils.sumAmounts(subsidioEntregado, importe);
          mesDetalle.put("subent", CfdiReportUtils.sumAmounts(mesDetalle.optBigDecimal("subent", NumericUtils.ZERO), importe));
        } else if (PerceptionTypeCatalog.operationSalary.getName().equals(dto.getSatClave())) {
          isrReintegrado = CfdiReportUtils.sumAmounts(isrReintegrado, importe);
          mesDetalle.put("isrreint", CfdiReportUtils.sumAmounts(mesDetalle.optBigDecimal("isrreint", NumericUtils.ZERO), importe));
        } else {
          totalPercepciones = CfdiReportUtils.sumAmounts(totalPercepciones, importe);
          mesDetalle.put("totper", CfdiReportUtils.sumAmounts(mesDetalle.optBigDecimal("totper", NumericUtils.ZERO), importe));

          if (NumericUtils.gtZero(dto.getImporteExento())) {
            percepcionesExentas = CfdiReportUtils.sumAmounts(percepcionesExentas, dto.getImporteExento());
            mesDetalle.put("perexe", CfdiReportUtils.sumAmounts(mesDetalle.optBigDecimal("perexe", NumericUtils.ZERO), dto.getImporteExento()));
          }
        }
      }

      // Deduction lines are sorted by clave into a bucket; deductions matching none of the
      // branches change no total and add nothing to the detail.
      for (DeduccionConsultaDto dto : deduccionesEmp) {
        String mesKey = Integer.toString(dto.getNominaFechaPago().getMonthValue() - 1);
        JSONObject mesDetalle = detalle.has(mesKey) ? detalle.getJSONObject(mesKey) : null;
        if (mesDetalle == null) {
          detalle.put(mesKey, (mesDetalle = new JSONObject()));
        }

        BigDecimal importe = CfdiReportUtils.sumAmounts(dto.getImporteGravado(), dto.getImporteExento());
        if (PayrollConceptCatalog.ISR.getName().equals(dto.getSatClave())) {
          isrProvisional = CfdiReportUtils.sumAmounts(isrProvisional, importe);
          mesDetalle.put("isrprov", CfdiReportUtils.sumAmounts(mesDetalle.optBigDecimal("isrprov", NumericUtils.ZERO), importe));
        } else if (PayrollConceptCatalog.LOCAL_TAXES.getName().equals(dto.getSatClave())) {
          impuestoLocal = CfdiReportUtils.sumAmounts(impuestoLocal, importe);
          mesDetalle.put("imploc", CfdiReportUtils.sumAmounts(mesDetalle.optBigDecimal("imploc", NumericUtils.ZERO), importe));
        } else if (PayrollConceptCatalog.EMPLOYMENT_SUBSIDY.getName().equals(dto.getSatClave())) {
          // Deducted employment subsidy lowers subsidioEntregado, while the monthly detail records
          // the deducted amount as a positive "subentnocor".
          subsidioEntregado = CfdiReportUtils.subtractAmounts(subsidioEntregado, importe);
          mesDetalle.put("subentnocor", CfdiReportUtils.sumAmounts(mesDetalle.optBigDecimal("subentnocor", NumericUtils.ZERO), importe));
        } else if (PayrollConceptCatalog.CAUSED_SUBSIDY.getName().equals(dto.getSatClave())) {
          // Deducted caused subsidy lowers subsidioCorrespondido; this may go negative for a
          // moment because the "SubEmpl" metadata is only added in the next loop.
          subsidioCorrespondido = CfdiReportUtils.subtractAmounts(subsidioCorrespondido, importe);
          mesDetalle.put("subquenocor", CfdiReportUtils.sumAmounts(mesDetalle.optBigDecimal("subquenocor", NumericUtils.ZERO), importe));
        } else if (configuredCodes.contains(dto.getSatClave())) {
          deducciones = CfdiReportUtils.sumAmounts(deducciones, importe);
          mesDetalle.put("ded", CfdiReportUtils.sumAmounts(mesDetalle.optBigDecimal("ded", NumericUtils.ZERO), importe));
        }
      }

      for (var row : subsidyRowsEmp) {
        String mesKey = Integer.toString(row.getRight().getMonthValue() - 1);
        JSONObject mesDetalle = detalle.has(mesKey) ? detalle.getJSONObject(mesKey) : null;
        if (mesDetalle == null) {
          detalle.put(mesKey, (mesDetalle = new JSONObject()));
        }
        subsidioCorrespondido = CfdiReportUtils.sumAmounts(subsidioCorrespondido, row.getMiddle());
        mesDetalle.put("subcor", CfdiReportUtils.sumAmounts(mesDetalle.optBigDecimal("subcor", NumericUtils.ZERO), row.getMiddle()));
      }

      // The income limit is checked only after the perception loop, against counted income
      // including exempt parts. Example: 410000 counted income with no earlier reason sets this
      // motivo.
      if (motivo == null && NumericUtils.gt(totalPercepciones, incomeLimit)) {
        motivo = "Obtuvo ingresos por más de 400 mil";
      }

      // Retained ISR is (in-year ISR plus following-year prior-year ISR) minus (in-year
      // isrReintegrado plus following-year savings fund). Example: 12000 + 500 - (300 + 200) =
      // 12000.
      BigDecimal isrRetenido = CfdiReportUtils.subtractAmounts(
        CfdiReportUtils.sumAmounts(isrProvisional, isrProvisionalSig),
        CfdiReportUtils.sumAmounts(isrReintegrado, isrReintegradoSig));

      // Taxable base is income minus exempt income, allowed deductions and local tax. Example:
      // 300000 - 20000 - 5000 - 1000 = 274000.
      BigDecimal baseGravable = CfdiReportUtils.subtractAmounts(totalPercepciones, percepcionesExentas, deducciones, impuestoLocal);
      BigDecimal isrAnual = NumericUtils.ZERO;
      BigDecimal isrNeto = NumericUtils.ZERO;
      BigDecimal isrCargo = NumericUtils.ZERO;
      BigDecimal isrFavor = NumericUtils.ZERO;

      // Tax figures are computed only for qualifying employees; excluded ones keep zeros and get
      // no "deter" entry.
      if (motivo == null) {
        BigDecimal[] results = computeAnnualIsr(isrTable, baseGravable, subsidioCorrespondido, subsidioEntregado, isrRetenido, detalle);
        baseGravable = results[0];
        isrAnual = results[1];
        isrNeto = results[2];
        isrCargo = results[3];
        isrFavor = results[4];
        // The cutoff date is saved inside "deter" so later recalculations of this row can prorate
        // the table again through prorateToCutoff.
        if (date != null && detalle.has("deter")) {
          detalle.getJSONObject("deter").put("fec_lim", date.format(LocalDateUtils.SimpleDateFormat));
        }
      }

      CalculoAnualNominaDto dto = calcByEmpleado.get(empleadoId);
      if (dto == null) {
        // New rows take their id from the shared sequence before insertion.
        int seqId = queryInt(Query.fromSequence(getDatabase().getDialect(), "cofac_sequence"));
        // A first-time row is written with every computed value and no adjustment.
        executeUpdate(
          Query.insert(getDatabase().getDialect(), "calculoanualnomina")
            .addValue("id", seqId)
            .addValue("empleado_id", empleadoId)
            .addValue("anio", year)
            .addValue("tipo", "A")
            .addValue("periodo", "Anual")
            .addValue("desde", yearStart)
            .addValue("hasta", yearEnd)
            .addValue("contratos", contratos)
            .addValue("fechaingreso", fechaIngreso)
            .addValue("fechabaja", fechaBaja)
            .addValue("calcular", motivo == null)
            .addValue("motivo", motivo)
            .addValue("totalpercepciones", totalPercepciones)
            .addValue("percepcionesexentas", percepcionesExentas)
            .addValue("deducciones", deducciones)
            .addValue("impuestolocal", impuestoLocal)
            .addValue("basegravable", baseGravable)
            .addValue("isranual", isrAnual)
            .addValue("subsidiocorrespondido", subsidioCorrespondido)
            .addValue("subsidioentregado", subsidioEntregado)
            .addValue("isrneto", isrNeto)
            .addValue("isrprovisional", isrProvisional)
            .addValue("isrprovisionalsig", isrProvisionalSig)
            .addValue("isrreintegrado", isrReintegrado)
            .addValue("isrreintegradosig", isrReintegradoSig)
            .addValue("isrretenido", isrRetenido)
            .addValue("isrcargo", isrCargo)
            .addValue("isrfavor", isrFavor)
            .addValue("isrcompensado", isrCompensado)
            .addValue("ajuste", null)
            .addValue("detallejson", detalle.toString()));
      } else {
        // Existing rows get an UPDATE that carries only the columns whose values differ from the
        // stored ones.
        Query updateQuery =
          Query.update(getDatabase().getDialect(), "calculoanualnomina");

        if (dto.getContratos() != contratos) {
          updateQuery.addValue("contratos", contratos);
        }

        if (Helper.isDiff(dto.getFechaIngreso(), fechaIngreso)) {
          updateQuery.addValue("fechaingreso", fechaIngreso);
        }

        if (Helper.isDiff(dto.getFechaBaja(), fechaBaja)) {
          updateQuery.addValue("fechabaja", fechaBaja);
        }

        if (dto.isCalcular() != (motivo == null)) {
          updateQuery.addValue("calcular", motivo == null);
        }

        if (Helper.isDiff(dto.getMotivo(), motivo)) {
          updateQuery.addValue("motivo", motivo);
        }

        if (Helper.isDiff(dto.getTotalPercepciones(), totalPercepciones)) {
          updateQuery.addValue("totalpercepciones", totalPercepciones);
        }

        if (Helper.isDiff(dto.getPercepcionesExentas(), percepcionesExentas)) {
          updateQuery.addValue("percepcionesexentas", percepcionesExentas);
        }

        if (Helper.isDiff(dto.getDeducciones(), deducciones)) {
          updateQuery.addValue("deducciones", deducciones);
        }

        if (Helper.isDiff(dto.getImpuestoLocal(), impuestoLocal)) {
          updateQuery.addValue("impuestolocal", impuestoLocal);
        }

        if (Helper.isDiff(dto.getBaseGravable(), baseGravable)) {
          updateQuery.addValue("basegravable", baseGravable);
        }

        if (Helper.isDiff(dto.getIsrAnual(), isrAnual)) {
          updateQuery.addValue("isranual", isrAnual);
        }

        if (Helper.isDiff(dto.getSubsidioCorrespondido(), subsidioCorrespondido)) {
          updateQuery.addValue("subsidiocorrespondido", subsidioCorrespondido);
        }

        if (Helper.isDiff(dto.getSubsidioEntregado(), subsidioEntregado)) {
          updateQuery.addValue("subsidioentregado", subsidioEntregado);
        }

        if (Helper.isDiff(dto.getIsrNeto(), isrNeto)) {
          updateQuery.addValue("isrneto", isrNeto);
        }

        if (Helper.isDiff(dto.getIsrProvisional(), isrProvisional)) {
          updateQuery.addValue("isrprovisional", isrProvisional);
        }

        if (Helper.isDiff(dto.getIsrProvisionalSig(), isrProvisionalSig)) {
          updateQuery.addValue("isrprovisionalsig", isrProvisionalSig);
        }

        if (Helper.isDiff(dto.getIsrReintegrado(), isrReintegrado)) {
          updateQuery.addValue("isrreintegrado", isrReintegrado);
        }

        if (Helper.isDiff(dto.getIsrReintegradoSig(), isrReintegradoSig)) {
          updateQuery.addValue("isrreintegradosig", isrReintegradoSig);
        }

        if (Helper.isDiff(dto.getIsrRetenido(), isrRetenido)) {
          updateQuery.addValue("isrretenido", isrRetenido);
        }

        if (Helper.isDiff(dto.getIsrCargo(), isrCargo)) {
          updateQuery.addValue("isrcargo", isrCargo);
        }

        if (Helper.isDiff(dto.getIsrFavor(), isrFavor)) {
          updateQuery.addValue("isrfavor", isrFavor);
        }

        if (Helper.isDiff(dto.getIsrCompensado(), isrCompensado)) {
          updateQuery.addValue("isrcompensado", isrCompensado);
        }

        // Any previous adjustment state is cleared, because the recomputed figures no longer match
        // what it was based on.
        if (dto.getAjuste() != null) {
          updateQuery.addValue("ajuste", null);
        }

        // The stored detail is parsed separately so its adjustment incidents can be cleaned up and
        // compared with the new detail.
        var periodoDetalle = new JSONObject(dto.getDetalleJson());

        // Each recorded adjustment incident is deleted; a key is removed only when its deletion
        // succeeds, so incidents that could not be deleted stay listed, and the "ajuste" key goes
        // away only once it is empty.
        if (periodoDetalle.has("ajuste")) {
          var ajusteDetalle = periodoDetalle.getJSONObject("ajuste");
          PayrollIncidentService incidentService = empresaContext.incidenciaNominaDao();
          // Iterates over a copy of the keys because entries are removed inside the loop.
          for (String key : new ArrayList<String>(ajusteDetalle.keySet())) {
            try {
              incidentService.deleteIncident(ajusteDetalle.getInt(key));
              ajusteDetalle.remove(key);
            } catch (Exception ignored) {
            }
          }
          if (ajusteDetalle.length() == 0) {
            periodoDetalle.remove("ajuste");
          }
        }
        // Remaining adjustment entries are copied into the new detail, through a string round
        // trip, so their incident ids are kept.
        if (periodoDetalle.has("ajuste")) {
          detalle.put("ajuste", new JSONObject(periodoDetalle.getJSONObject("ajuste").toString()));
        }

        // The new detail is written only when it differs from the cleaned stored detail.
        if (Helper.isDiff(periodoDetalle, detalle)) {
          updateQuery.addValue("detallejson", detalle.toString());
        }

        // An UPDATE with no changed columns is skipped entirely; otherwise it is limited to this
        // row's id.
        if (updateQuery.getValues().size() > 0) {
          executeUpdate(updateQuery.add(Restrictions.eq("id", dto.getId())));
        }
      }
    }
  }

  /**
   * Prorates the annual brackets to the days up to the cutoff date an earlier calculation of
   * this row stored, and returns that date, or null when none is stored.
   */
  private static LocalDate prorateToCutoff(JSONObject detalle, List<IsrAnualDto> isrTable) {
    // A null result means no stored cutoff, and the table is left as loaded.
    LocalDate date = null;
    if (detalle.has("deter") && detalle.getJSONObject("deter").has("fec_lim")) {
      // Prorate the annual brackets to the days up to the stored cutoff date.
      date = LocalDate.parse(detalle.getJSONObject("deter").getString("fec_lim"), LocalDateUtils.SimpleDateFormat);
      // The year comes from the stored date itself, and days are counted inclusively as in
      // calculateYearEnd, so a recalculation scales the table exactly as the original run did.
      LocalDate date1 = LocalDate.of(date.getYear(), Month.JANUARY, 1);
      long days = ChronoUnit.DAYS.between(date1, date) + 1;
      if (days < 365 && days > 0) {
        IsrAnualDto prevBracket = null;
        BigDecimal daysRatio = NumericUtils.newBg(days);
        BigDecimal daysInYear = NumericUtils.newBg(365);
        BigDecimal minimumLimit = NumericUtils.newBg(0.01d);
        // The caller's list is changed in place; the prorated brackets are what computeAnnualIsr
        // then searches.
        for (IsrAnualDto bracket : isrTable) {
          BigDecimal newLimiteSuperior = CfdiReportUtils.round2(NumericUtils.bgMuliply(NumericUtils.bgDivide(bracket.getLimiteSuperior(), daysInYear), daysRatio));
          BigDecimal newCuotaFija = CfdiReportUtils.round2(NumericUtils.bgMuliply(NumericUtils.bgDivide(bracket.getCuotaFija(), daysInYear), daysRatio));
          bracket.setLimiteInferior(
            prevBracket != null
              ? CfdiReportUtils.sumAmounts(prevBracket.getLimiteSuperior(), minimumLimit)
              : minimumLimit
          );
          bracket.setLimiteSuperior(newLimiteSuperior);
          bracket.setCuotaFija(newCuotaFija);
          prevBracket = bracket;
        }
      }
    }
    return date;
  }

  /**
   * Turns a row marked as not calculated into a calculated one, recomputing the tax from its
   * stored totals and its stored cutoff. It fails when the row is missing or already calculated.
   */
  @Override
  public void recalculateAnnual(int id) {
    CalculoAnualNominaDto dto = findOne(FilterBuilders.byId(id));
    Assert.notNull(dto, "No existe el registro de cálculo con el id proporcionado");
    Assert.isTrue(!dto.isCalcular(), "El empleado ya cuenta con el cálculo anual");
    JSONObject detalle = VentaJsonUtils.parseJsonOrEmpty(dto.getDetalleJson());
    List<IsrAnualDto> isrTable =
      globalContext.globalIsrAnualDao().listIsrAnual(
        CollectionUtils.toList(FilterFactory.eq("e.anio", dto.getAnio())),
        CollectionUtils.toList(Order.asc("e.limiteinferior")), -1, -1);

    // The cutoff is read and the table prorated before computeAnnualIsr runs, because that call
    // removes "deter" along with the fec_lim it holds; the date is put back right after.
    LocalDate date = prorateToCutoff(detalle, isrTable);
    // The base is recomputed from the stored components rather than read from the stored
    // basegravable, and the year's table is not checked for emptiness here, so findIsrBracket
    // throws when no bracket matches a positive base.
    BigDecimal[] results = computeAnnualIsr(isrTable, CfdiReportUtils.subtractAmounts(dto.getTotalPercepciones(), dto.getPercepcionesExentas(), dto.getDeducciones(), dto.getImpuestoLocal()), dto.getSubsidioCorrespondido(), dto.getSubsidioEntregado(), dto.getIsrRetenido(), detalle);
    // When the base is zero or negative no "deter" is produced, so the cutoff date is not kept.
    if (date != null && detalle.has("deter")) {
      detalle.getJSONObject("deter").put("fec_lim", date.format(LocalDateUtils.SimpleDateFormat));
    }
    // Only the flag, tax results and detail are written; basegravable and the stored totals stay
    // as they were.
    executeUpdate(
      Query.update(getDatabase().getDialect(), "calculoanualnomina")
        .addValue("calcular", true)
        .addValue("isranual", results[1])
        .addValue("isrneto", results[2])
        .addValue("isrcargo", results[3])
        .addValue("isrfavor", results[4])
        .addValue("detallejson", detalle.toString())
        .add(Restrictions.eq("id", dto.getId())));
  }

  /**
   * Marks a calculated row as not calculated and zeroes its annual ISR, charge and refund; isrneto
   * and the detail are left as they are.
   */
  @Override
  public void closeAnnual(int id) {
    CalculoAnualNominaDto dto = findOne(FilterBuilders.byId(id));
    Assert.notNull(dto, "No existe el registro de cálculo con el id proporcionado");
    Assert.isTrue(dto.isCalcular(), "El empleado no cuenta con el cálculo anual");
    executeUpdate(
      Query.update(getDatabase().getDialect(), "calculoanualnomina")
        .addValue("calcular", false)
        .addValue("isranual", NumericUtils.ZERO)
        .addValue("isrcargo", NumericUtils.ZERO)
        .addValue("isrfavor", NumericUtils.ZERO)
        .add(Restrictions.eq("id", dto.getId())));
  }

  /**
   * Replaces a calculated row's totals with supplied values and recomputes its tax, keeping the
   * stored cutoff proration.
   */
  @Override
  public void setAnnualTotals(int id, BigDecimal totalPercepciones, BigDecimal percepcionesExentas, BigDecimal deducciones, BigDecimal impuestoLocal, BigDecimal subsidioCorrespondido, BigDecimal subsidioEntregado, BigDecimal isrRetenido) {
    CalculoAnualNominaDto dto = findOne(FilterBuilders.byId(id));
    Assert.notNull(dto, "No existe el registro de cálculo con el id proporcionado");
    Assert.isTrue(dto.isCalcular(), "El empleado no cuenta con el cálculo anual");
    // Total income must be strictly positive; every other supplied amount only needs to be
    // non-negative.
    Assert.isTrue(NumericUtils.gtZero(totalPercepciones), "El total de percepciones debe ser mayor que cero");
    Assert.isTrue(NumericUtils.gteZero(percepcionesExentas), "Las percepciones exentas no deben ser negativas");
    Assert.isTrue(NumericUtils.gteZero(deducciones), "Las deducciones no deben ser negativas");
    Assert.isTrue(NumericUtils.gteZero(impuestoLocal), "El impuesto local no debe ser negativo");
    Assert.isTrue(NumericUtils.gteZero(subsidioCorrespondido), "El subsidio correspondido no debe ser negativo");
    Assert.isTrue(NumericUtils.gteZero(subsidioEntregado), "El subsidio entregado no debe ser negativo");
    Assert.isTrue(NumericUtils.gteZero(isrRetenido), "El isr retenido no debe ser nagativo");

    JSONObject detalle = VentaJsonUtils.parseJsonOrEmpty(dto.getDetalleJson());
    List<IsrAnualDto> isrTable =
      globalContext.globalIsrAnualDao().listIsrAnual(
        CollectionUtils.toList(FilterFactory.eq("e.anio", dto.getAnio())),
        CollectionUtils.toList(Order.asc("e.limiteinferior")), -1, -1);

    LocalDate date = prorateToCutoff(detalle, isrTable);

    // Base derived the same way as in calculateYearEnd. Example: 300000 - 20000 - 5000 - 1000 =
    // 274000.
    BigDecimal baseGravable = CfdiReportUtils.subtractAmounts(totalPercepciones, percepcionesExentas, deducciones, impuestoLocal);

    BigDecimal[] results = computeAnnualIsr(isrTable, baseGravable, subsidioCorrespondido, subsidioEntregado, isrRetenido, detalle);
    if (date != null && detalle.has("deter")) {
      detalle.getJSONObject("deter").put("fec_lim", date.format(LocalDateUtils.SimpleDateFormat));
    }

    // All supplied totals, the derived base and the new tax results are written in one update.
    executeUpdate(
      Query.update(getDatabase().getDialect(), "calculoanualnomina")
        .addValue("totalpercepciones", totalPercepciones)
        .addValue("percepcionesexentas", percepcionesExentas)
        .addValue("deducciones", deducciones)
        .addValue("impuestolocal", impuestoLocal)
        .addValue("basegravable", baseGravable)
        .addValue("isranual", results[1])
        .addValue("subsidiocorrespondido", subsidioCorrespondido)
        .addValue("subsidioentregado", subsidioEntregado)
        .addValue("isrneto", results[2])
        .addValue("isrretenido", isrRetenido)
        .addValue("isrcargo", results[3])
        .addValue("isrfavor", results[4])
        .addValue("detallejson", detalle.toString())
        .add(Restrictions.eq("id", dto.getId())));
  }

  /**
   * Returns {baseGravable, isrAnual, isrNeto, isrCargo, isrFavor} and rewrites detalle's "deter"
   * entry. Any old "deter" is removed first, so a zero or negative base leaves no determination
   * and all tax figures at zero.
   */
  private BigDecimal[] computeAnnualIsr(List<IsrAnualDto> isrTable, BigDecimal baseGravable, BigDecimal subsidioCorrespondido, BigDecimal subsidioEntregado, BigDecimal isrRetenido, JSONObject detalle) {
    BigDecimal isrAnual = NumericUtils.ZERO;
    BigDecimal isrNeto = NumericUtils.ZERO;
    BigDecimal isrCargo = NumericUtils.ZERO;
    BigDecimal isrFavor = NumericUtils.ZERO;
    detalle.remove("deter");
    if (NumericUtils.gtZero(baseGravable)) {
      IsrAnualDto bracket = findIsrBracket(isrTable, baseGravable);
      // TaxUtils computes the bracket breakdown; element 6 rounded to cents is the annual ISR, and
      // elements 2, 4 and 5 are stored in the detail under bas_exc, excedente and cuo_fij.
      BigDecimal[] parts = TaxUtils.computeIsrFromTable(bracket, baseGravable);
      isrAnual = NumericUtils.bgRound(parts[6], 2);

      JSONObject deter = new JSONObject();
      deter.put("lim_inf", bracket.getLimiteInferior());
      deter.put("lim_sup", bracket.getLimiteSuperior());
      deter.put("bas_exc", parts[2]);
      deter.put("por_exc", bracket.getPorcentajeExcedente());
      deter.put("excedente", parts[4]);
      deter.put("cuo_fij", parts[5]);
      deter.put("isr_anu", isrAnual);

      // Net ISR is the annual ISR minus the subsidy due, with a floor of zero: 5000 against a
      // subsidy of 6000 gives 0.
      isrNeto = NumericUtils.gt(isrAnual, subsidioCorrespondido) ?
        CfdiReportUtils.subtractAmounts(isrAnual, subsidioCorrespondido) : NumericUtils.ZERO;
      deter.put("isr_net", isrNeto);
      // A positive difference is a charge, otherwise a refund. Example: net 15000 and retained
      // 12000 give isr_car 3000; retained 16000 gives isr_fav 1000. An exact match records isr_fav
      // 0.
      BigDecimal difference = CfdiReportUtils.subtractAmounts(isrNeto, isrRetenido);
      if (NumericUtils.gtZero(difference)) {
        deter.put("isr_car", (isrCargo = difference));
      } else {
        deter.put("isr_fav", (isrFavor = difference.abs()));
      }
      detalle.put("deter", deter);
    }

    return new BigDecimal[]{baseGravable, isrAnual, isrNeto, isrCargo, isrFavor};
  }

  /**
   * Discards a whole year's calculation. Rows with an adjustment are unlocked first, which deletes
   * their "Descontar" or "Reintegrar" incidents while the detail still lists them; then every row
   * of the year is deleted.
   */
  @Override
  public void reopenAnnual(int year) {
    Assert.isTrue(year >= 2014, "El año debe ser igual o mayor a 2014");
    Assert.isTrue(count(FilterBuilders.eq("e.anio", year)) > 0, "El cálculo no ha sido realizado");
    for (CalculoAnualNominaDto dto : findPage(FilterBuilders.eq("e.anio", year), null, -1, -1)) {
      if (dto.getAjuste() != null) {
        unlockAnnual(dto.getId());
      }
    }
    executeUpdate(
      Query.delete(getDatabase().getDialect(), "calculoanualnomina")
        .add(Restrictions.eq("anio", year)));
  }

  /**
   * Schedules recovery of an ISR charge as one deduction incident per payroll period. The row must
   * have no adjustment yet and a positive isrCargo, and every amount must be positive.
   */
  @Override
  public void applyAnnualAdjustments(int id, Map<Integer, BigDecimal> periodos, boolean currentYear) {
    Assert.isTrue(id > 0, "El id es inválido");
    Assert.notEmpty(periodos, "El listado de periodos es inválido");
    for (var periodo : periodos.keySet()) {
      BigDecimal monto = periodos.get(periodo);
      Assert.isTrue(monto != null && NumericUtils.gtZero(monto), "El monto a asignar en un periodo es inválido");
    }

    CalculoAnualNominaDto dto = findOne(FilterBuilders.byId(id));
    Assert.isNull(dto.getAjuste(), "El cálculo ya fué ajustado");
    Assert.isTrue(NumericUtils.gtZero(dto.getIsrCargo()), "El empleado no tiene ISR a cargo: " + dto.getEmpleado());

    // Periods are processed in ascending order, so incidents are created in period order.
    List<Integer> periods = periodos.keySet().stream().sorted((integer, integer2) -> integer.compareTo(integer2)).collect(Collectors.toList());

    PayrollIncidentService incidentService = empresaContext.incidenciaNominaDao();
    int anio = dto.getAnio();
    // Current-year recovery uses clave "207" in the same year. Otherwise the incidents go to the
    // following year under PRIOR_YEAR_ISR_WITHHELD, the clave calculateYearEnd sums from
    // following-year payrolls into isrProvisionalSig.
    String concepto = "207";
    if (!currentYear) {
      anio++;
      concepto = PayrollConceptCatalog.PRIOR_YEAR_ISR_WITHHELD.getName();
    }

    // An existing "ajuste" object is reused, so new incident ids join any entries left over from a
    // recalculation.
    JSONObject detalle = new JSONObject(dto.getDetalleJson());
    JSONObject ajusteDetalle;
    if (detalle.has("ajuste")) {
      ajusteDetalle = detalle.getJSONObject("ajuste");
    } else {
      detalle.put("ajuste", (ajusteDetalle = new JSONObject()));
    }


    for (int periodo : periods) {
      BigDecimal monto = periodos.get(periodo);
      IncidenciaNominaDto incidencia = new IncidenciaNominaDto();

      incidencia.setEmpleadoId(dto.getEmpleadoId());
      incidencia.setConcepto(concepto);
      incidencia.setConceptoTipo("Deduccion");
      incidencia.setAnio(anio);
      incidencia.setPeriodo(periodo);
      incidencia.setValor(monto);

      // Each saved incident's id is recorded under its period number so unlockAnnual and
      // calculateYearEnd can delete it later. If a save throws, incidents already saved remain and
      // the row is not updated.
      int incidentId = incidentService.saveIncident(incidencia);
      ajusteDetalle.put(Integer.toString(periodo), incidentId);
    }

    // The "Descontar" state blocks further adjustments until unlockAnnual clears it.
    executeUpdate(
      Query.update(getDatabase().getDialect(), "calculoanualnomina")
        .addValue("ajuste", "Descontar")
        .addValue("detallejson", detalle.toString())
        .add(Restrictions.eq("id", dto.getId())));
  }

  /**
   * Schedules a refund of ISR in favor as one perception incident per period. The row must have no
   * adjustment and a positive isrFavor, and every amount must be positive.
   */
  @Override
  public void storeAnnualAdjustments(int id, Map<Integer, BigDecimal> periodos, boolean currentYear) {
    Assert.isTrue(id > 0, "El id es inválido");
    Assert.notEmpty(periodos, "El listado de periodos es inválido");
    for (var periodo : periodos.keySet()) {
      BigDecimal monto = periodos.get(periodo);
      Assert.isTrue(monto != null && NumericUtils.gtZero(monto), "El monto a asignar en un periodo es inválido");
    }

    CalculoAnualNominaDto dto = findOne(FilterBuilders.byId(id));
    Assert.isNull(dto.getAjuste(), "El cálculo ya fué ajustado");
    Assert.isTrue(NumericUtils.gtZero(dto.getIsrFavor()), "El empleado no tiene ISR a favor: " + dto.getEmpleado());

    List<Integer> periods = periodos.keySet().stream().sorted((integer, integer2) -> integer.compareTo(integer2)).collect(Collectors.toList());

    PayrollIncidentService incidentService = empresaContext.incidenciaNominaDao();
    int anio = dto.getAnio();
    // Current-year refunds use the clave calculateYearEnd counts into isrReintegrado;
    // following-year refunds use the savings-fund clave it sums into isrReintegradoSig.
    String concepto = PerceptionTypeCatalog.operationSalary.getName();
    if (!currentYear) {
      anio++;
      concepto = PerceptionTypeCatalog.operationSavingsFund.getName();
    }

    JSONObject detalle = new JSONObject(dto.getDetalleJson());
    JSONObject ajusteDetalle;
    if (detalle.has("ajuste")) {
      ajusteDetalle = detalle.getJSONObject("ajuste");
    } else {
      detalle.put("ajuste", (ajusteDetalle = new JSONObject()));
    }


    for (int periodo : periods) {
      BigDecimal monto = periodos.get(periodo);
      IncidenciaNominaDto incidencia = new IncidenciaNominaDto();

      incidencia.setEmpleadoId(dto.getEmpleadoId());
      incidencia.setConcepto(concepto);
      incidencia.setConceptoTipo("Percepcion");
      incidencia.setAnio(anio);
      incidencia.setPeriodo(periodo);
      incidencia.setValor(monto);

      // The incident id is stored per period exactly as in applyAnnualAdjustments, so unlocking
      // treats both kinds alike.
      int incidentId = incidentService.saveIncident(incidencia);
      ajusteDetalle.put(Integer.toString(periodo), incidentId);
    }

    // The "Reintegrar" state blocks further adjustments until it is unlocked.
    executeUpdate(
      Query.update(getDatabase().getDialect(), "calculoanualnomina")
        .addValue("ajuste", "Reintegrar")
        .addValue("detallejson", detalle.toString())
        .add(Restrictions.eq("id", dto.getId())));
  }

  /**
   * Marks a row with ISR in favor as handled by compensation; no incidents are created and the
   * detail is not touched.
   */
  @Override
  public void lockAnnual(int id) {
    Assert.isTrue(id > 0, "El id es inválido");
    CalculoAnualNominaDto dto = findOne(FilterBuilders.byId(id));
    Assert.isNull(dto.getAjuste(), "El cálculo ya fué ajustado");
    Assert.isTrue(NumericUtils.gtZero(dto.getIsrFavor()), "El empleado no tiene ISR a favor: " + dto.getEmpleado());

    executeUpdate(
      Query.update(getDatabase().getDialect(), "calculoanualnomina")
        .addValue("ajuste", "Compensar")
        .add(Restrictions.eq("id", dto.getId())));
  }

  /**
   * Clears any adjustment state in a single update. For "Descontar" and "Reintegrar" it first
   * deletes every recorded incident, ignoring failures, and drops the detail's "ajuste" key
   * regardless of those failures; for "Compensar" only the column is cleared.
   */
  @Override
  public void unlockAnnual(int id) {
    CalculoAnualNominaDto dto = findOne(FilterBuilders.byId(id));
    Assert.notNull(dto.getAjuste(), "El cálculo no ha sido ajustado");

    Query query = Query.update(getDatabase().getDialect(), "calculoanualnomina")
      .addValue("ajuste", null)
      .add(Restrictions.eq("id", dto.getId()));

    if (!"Compensar".equals(dto.getAjuste())) {
      JSONObject detalle = VentaJsonUtils.parseJsonOrEmpty(dto.getDetalleJson());
      JSONObject ajusteDetalle = detalle.getJSONObject("ajuste");
      PayrollIncidentService incidentService = empresaContext.incidenciaNominaDao();
      for (String key : ajusteDetalle.keySet()) {
        // The value under each period key is an incident id, as recorded by the adjustment
        // methods, and it is what gets deleted.
        int periodo = ajusteDetalle.getInt(key);
        try {
          incidentService.deleteIncident(periodo);
        } catch (Exception ignored) {
        }
      }
      detalle.remove("ajuste");
      query.addValue("detallejson", detalle.toString());
    }

    executeUpdate(query);
  }

  /**
   * Re-sums one employee's compensations with the same row rule calculateYearEnd uses and writes
   * isrcompensado only when the sum differs from the stored value.
   */
  @Override
  public void refreshCompensacion(int year, int empleadoId) {
    CalculoAnualNominaDto dto = findOne(CollectionUtils.toList(FilterFactory.eq("e.anio", year), FilterFactory.eq("e.empleado_id", empleadoId)));
    Assert.notNull(dto, "El cálculo anual no existe para el empleado");
    BigDecimal compensado = queryBigDecimal(Query.select(getDatabase().getDialect(), "compensacionnomina as e")
      .setProjection(Projections.sum("e.monto"))
      .add(Restrictions.eq("e.empleado_id", dto.getEmpleadoId()))
      .add(Restrictions.eq("e.anio", dto.getAnio()))
      .add(Restrictions.or(Restrictions.isNull("e.nomina_id"),
        Restrictions.in("i.status", new Object[]{"Vigente", "Pendiente"})))
      .leftJoin("ingreso as i", "i.nomina_id", "e.nomina_id"));

    if (Helper.isDiff(dto.getIsrCompensado(), compensado)) {
      executeUpdate(
        Query.update(getDatabase().getDialect(), "calculoanualnomina")
          .addValue("isrcompensado", compensado)
          .add(Restrictions.eq("id", dto.getId())));
    }
  }

  /**
   * Returns the first bracket whose inclusive lower and upper limits contain the amount, so the
   * list must be sorted ascending; an amount outside every bracket throws.
   */
  private IsrAnualDto findIsrBracket(List<IsrAnualDto> list, BigDecimal amount) {
    for (IsrAnualDto bracket : list) {
      if (NumericUtils.gte(amount, bracket.getLimiteInferior()) && NumericUtils.lte(amount, bracket.getLimiteSuperior())) {
        return bracket;
      }
    }
    throw new RuntimeException("No registro de isr encontrado para " + amount);
  }

  /**
   * Uses the same employee and person joins as findPage, so the same filters on the empl and p
   * aliases work for both.
   */
  @Override
  public int count(List<Filter> filters) {
    Query query = Query.select(getDatabase().getDialect(), "calculoanualnomina as e")
      .setProjection(Projections.createList()
        .add(Projections.count("e.*")))
      .leftJoin("empleadonomina as empl", "empl.id", "e.empleado_id")
      .leftJoin("persona as p", "p.id", "empl.persona_id");
    applyFilters(query, filters);
    return queryInt(query);
  }

  /**
   * Reads rows joined to their employee (number, periodicity) and person (name, RFC); this column
   * list is what CalculoAnualNominaRowMapper receives.
   */
  @Override
  public List<CalculoAnualNominaDto> findPage(List<Filter> filters, List<Order> orders, int pageSize, int pageNumber) {
    Query query = Query.select(getDatabase().getDialect(), "calculoanualnomina as e")
      .setProjection(Projections.createList()
        .add(Projections.property("e.id"))
        .add(Projections.property("empl.id", "empleadoId"))
        .add(Projections.property("p.nombre", "empleado"))
        .add(Projections.property("p.rfc", "rfc"))
        .add(Projections.property("empl.numero", "numero"))
        .add(Projections.property("empl.periodicidad", "periodicidad"))
        .add(Projections.property("e.anio"))
        .add(Projections.property("e.tipo"))
        .add(Projections.property("e.periodo"))
        .add(Projections.property("e.desde"))
        .add(Projections.property("e.hasta"))
        .add(Projections.property("e.contratos"))
        .add(Projections.property("e.fechaingreso"))
        .add(Projections.property("e.fechabaja"))
        .add(Projections.property("e.calcular"))
        .add(Projections.property("e.motivo"))
        .add(Projections.property("e.totalpercepciones"))
        .add(Projections.property("e.percepcionesexentas"))
        .add(Projections.property("e.deducciones"))
        .add(Projections.property("e.impuestolocal"))
        .add(Projections.property("e.basegravable"))
        .add(Projections.property("e.isranual"))
        .add(Projections.property("e.subsidiocorrespondido"))
        .add(Projections.property("e.subsidioentregado"))
        .add(Projections.property("e.isrneto"))
        .add(Projections.property("e.isrprovisional"))
        .add(Projections.property("e.isrprovisionalsig"))
        .add(Projections.property("e.isrreintegrado"))
        .add(Projections.property("e.isrreintegradosig"))
        .add(Projections.property("e.isrretenido"))
        .add(Projections.property("e.isrcargo"))
        .add(Projections.property("e.isrfavor"))
        .add(Projections.property("e.isrcompensado"))
        .add(Projections.property("e.ajuste"))
        .add(Projections.property("e.detallejson")))
      .leftJoin("empleadonomina as empl", "empl.id", "e.empleado_id")
      .leftJoin("persona as p", "p.id", "empl.persona_id")
      .setPageSize(pageSize)
      .setPageNumber(pageNumber);
    applyFilters(query, filters);
    applyOrders(query, orders);
    return queryList(query, new CalculoAnualNominaRowMapper());
  }

  /**
   * Returns the single matching row, or null when none matches.
   */
  public CalculoAnualNominaDto findOne(List<Filter> filters) {
    return singleOrNull(findPage(filters, null, -1, -1));
  }

  /**
   * Untyped entry point that forwards the list as filters to findOne.
   */
  public Object findObject(List list) {
    return findOne(list);
  }

  // Lets row-mapping lambdas propagate checked exceptions unchanged.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    // Generics are erased, so this cast does not check anything and the original throwable
    // propagates as it is; the method never returns, and its RuntimeException return type only
    // lets callers write "throw rethrow(x)".
    throw (T) thrown;
  }

}
