/*
 * Creates, edits, deletes and bulk-imports payroll incidences in the incidencianomina table, and
 * searches and counts them joined to their employee and person. Every write first resolves the
 * employee and then the concept, looking the concept up by clave and tipo in the global catalog
 * and then in the company catalog. The concept's clave, description, type and virtual flag are
 * copied from the catalog row into the incidence. Single-row writes are refused when the employee
 * already has a cfdinomina row for the payroll calculation matching the year, period and employee
 * periodicity. The bulk import is refused when any calculation exists for that year, period and
 * periodicity.
 */
package com.belnovio.cofac.nomina.calculo;

import com.belnovio.cofac.data.api.common.ConceptoNominaDao;
import com.belnovio.cofac.payroll2.EmpleadoNominaApi;
import com.belnovio.cofac.data.api.empresa.nominas.IncidenciaNominaApi;
import com.belnovio.cofac.ingreso.QueryDaoSupport;
import com.belnovio.cofac.mapper.nomina.IncidenciaNominaMapper;
import com.belnovio.cofac.dto.common.ConceptoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.CalculoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.EmpleadoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.IncidenciaNominaDto;
import com.belnovio.cofac.spring.main.EmpresaDataContext;
import com.belnovio.cofac.spring.main.GlobalDataContext;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.querier.Helper;
import com.belnovio.querier.Query;
import com.belnovio.querier.projection.Projections;
import com.belnovio.querier.restriction.Restrictions;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.Assert;

public class PayrollIncidenceService extends QueryDaoSupport implements IncidenciaNominaApi {

  @Autowired
  private GlobalDataContext globalData;

  @Autowired
  private EmpresaDataContext empresaData;

  /**
   * Requires an unsaved dto (id 0) and returns the new id taken from cofac_sequence; nothing is
   * written unless every lookup and guard passes.
   */
  @Override
  public int insertIncidence(IncidenciaNominaDto dto) {
    Assert.notNull(dto, "El dto es inv\u00e1lido");
    Assert.isTrue(dto.getId() == 0, "El id es inv\u00e1lido");
    EmpleadoNominaDto employee = empresaData.empleadoNominaDao()
        .findOne(FilterFactory.toList(FilterFactory.eq("e.id", dto.getEmpleadoId())));
    Assert.notNull(employee, "El empleado no existe con el id indicado en la incidencia de n\u00f3mina");
    // The global catalog is queried first, so a global concept shadows a company concept with the
    // same clave and tipo; the company catalog is only a fallback.
    List list = FilterFactory.toList(FilterFactory.eq("e.clave", dto.getConcepto()),
        FilterFactory.eq("e.tipo", dto.getConceptoTipo()));
    ConceptoNominaDto concept = globalData.globalConceptoNominaDao().findOne(list);
    if (concept == null) {
      concept = empresaData.conceptoNominaDao().findOne(list);
      Assert.notNull(concept,
          "El concepto '" + dto.getConcepto() + "' con tipo '" + dto.getConceptoTipo() +
              "' no existe en el cat\u00e1logo global ni en la empresa");
    }
    // The calculation is matched by the dto's year and period plus the employee's periodicity;
    // when no calculation exists yet the insert is allowed without further checks.
    CalculoNominaDto calculo = empresaData.calculoNominaDao()
        .findOne(FilterFactory.toList(FilterFactory.eq("e.anio", dto.getAnio()),
            FilterFactory.eq("e.periodo", dto.getPeriodo()),
            FilterFactory.eq("e.periodicidad", employee.getPeriodicidad())));
    if (calculo != null) {
      // Any cfdinomina row for this employee in that calculation blocks the insert; for example a
      // count of 1 fails the assertion below with an IllegalArgumentException.
      int count =
          this.queryInt(Query.select(this.getQueryContext().getDialect(), "cfdinomina as e")
              .setProjection(Projections.count("e.*")).add(Restrictions.eq("e.empleado_id", employee.getId()))
              .add(Restrictions.eq("e.calculo_id", calculo.getId())));
      Assert.isTrue(count == 0,
          "No se puede crear la incidencia por que el c\u00e1lculo de n\u00f3mina ya fue realizado");
    }

    Date date = new Date();
    String creator = this.getTenant();
    int id = this.queryInt(Query.fromSequence(this.getQueryContext().getDialect(), "cofac_sequence"));

    // Description, type and virtual flag come from the catalog concept, not the dto, and manual
    // inserts are always stored with automatica set to false.
    this
        .executeUpdate(Query.insert(this.getQueryContext().getDialect(), "incidencianomina").addValue("id", id)
            .addValue("creacion", date).addValue("creador", creator)
            .addValue("empleado_id", dto.getEmpleadoId()).addValue("concepto", concept.getClave())
            .addValue("conceptodescripcion", concept.getDescripcion())
            .addValue("conceptotipo", concept.getTipo()).addValue("conceptovirtual", concept.isVirtual())
            .addValue("anio", dto.getAnio()).addValue("periodo", dto.getPeriodo())
            .addValue("valor", dto.getValor()).addValue("fecha", dto.getFecha())
            .addValue("automatica", false));
    return id;
  }

  /**
   * Reloads the stored incidence, revalidates employee and concept, requires the concept to be
   * capturable, checks both the calculation the incidence leaves and the one it moves into, and
   * then writes only the columns that differ.
   */
  @Override
  public void updateIncidence(IncidenciaNominaDto dto) {
    Assert.notNull(dto, "El dto es inv\u00e1lido");
    Assert.isTrue(dto.getId() > 0, "El id del empleado es cero");
    IncidenciaNominaDto current = this.findIncidence(FilterFactory.toList(FilterFactory.eq("e.id", dto.getId())));
    Assert.notNull(current, "No existe la incidencia con el id proporcionado");
    EmpleadoNominaDto employee = empresaData.empleadoNominaDao()
        .findOne(FilterFactory.toList(FilterFactory.eq("e.id", dto.getEmpleadoId())));
    Assert.notNull(employee, "El empleado no existe con el id indicado en la incidencia de n\u00f3mina");
    List list = FilterFactory.toList(FilterFactory.eq("e.clave", dto.getConcepto()),
        FilterFactory.eq("e.tipo", dto.getConceptoTipo()));
    ConceptoNominaDto concept = globalData.globalConceptoNominaDao().findOne(list);
    if (concept == null) {
      concept = empresaData.conceptoNominaDao().findOne(list);
      Assert.notNull(concept,
          "El concepto '" + dto.getConcepto() + "' con tipo '" + dto.getConceptoTipo() +
              "' no existe en el cat\u00e1logo global ni en la empresa");
    }
    Assert.isTrue(concept.isCapturable(), "El concepto '" + dto.getConcepto() + "' con tipo '" + dto.getConceptoTipo() + "' no es capturable");

    // Reuses the new employee when the employee id is unchanged; otherwise loads the stored one,
    // and if that record is missing the new employee's periodicity is used to find the original
    // calculation.
    EmpleadoNominaDto originalEmployee = current.getEmpleadoId() == employee.getId() ? employee
        : empresaData.empleadoNominaDao()
            .findOne(FilterFactory.toList(FilterFactory.eq("e.id", current.getEmpleadoId())));
    CalculoNominaDto originalCalc = empresaData.calculoNominaDao()
        .findOne(FilterFactory.toList(FilterFactory.eq("e.anio", current.getAnio()),
            FilterFactory.eq("e.periodo", current.getPeriodo()),
            FilterFactory.eq("e.periodicidad",
                originalEmployee != null ? originalEmployee.getPeriodicidad() : employee.getPeriodicidad())));
    // Counts against the stored employee id, so an incidence cannot be moved out of a calculation
    // that already produced a cfdinomina row for that employee.
    if (originalCalc != null) {
      int count = this.queryInt(Query.select(this.getQueryContext().getDialect(), "cfdinomina as e")
          .setProjection(Projections.count("e.*"))
          .add(Restrictions.eq("e.empleado_id", current.getEmpleadoId()))
          .add(Restrictions.eq("e.calculo_id", originalCalc.getId())));
      Assert.isTrue(count == 0,
          "No se puede editar la incidencia por que el c\u00e1lculo de n\u00f3mina original ya fue realizado");
    }

    // The destination calculation uses the dto's year and period with the new employee's
    // periodicity, so an incidence cannot be moved into an already produced calculation either.
    CalculoNominaDto targetCalc = empresaData.calculoNominaDao()
        .findOne(FilterFactory.toList(FilterFactory.eq("e.anio", dto.getAnio()),
            FilterFactory.eq("e.periodo", dto.getPeriodo()),
            FilterFactory.eq("e.periodicidad", employee.getPeriodicidad())));
    if (targetCalc != null) {
      int count = this.queryInt(Query.select(this.getQueryContext().getDialect(), "cfdinomina as e")
          .setProjection(Projections.count("e.*"))
          .add(Restrictions.eq("e.empleado_id", employee.getId()))
          .add(Restrictions.eq("e.calculo_id", targetCalc.getId())));
      Assert.isTrue(count == 0,
          "No se puede editar la incidencia por que el c\u00e1lculo de n\u00f3mina destino ya fue realizado");
    }

    // Each column is added only when it differs from the stored row; object values go through
    // Helper.isDiff and the rest through direct comparison.
    Query query = Query.update(this.getQueryContext().getDialect(), "incidencianomina");
    if (current.getEmpleadoId() != dto.getEmpleadoId()) {
      query.addValue("empleado_id", dto.getEmpleadoId());
    }
    // Concept columns are compared with the catalog row, so a changed catalog description is
    // written even when the dto keeps the same concept.
    if (Helper.isDiff(current.getConcepto(), concept.getClave())) {

      query.addValue("concepto", concept.getClave());
    }
    if (Helper.isDiff(current.getConceptoDescripcion(), concept.getDescripcion())) {

      query.addValue("conceptodescripcion", concept.getDescripcion());
    }
    if (Helper.isDiff(current.getConceptoTipo(), concept.getTipo())) {

      query.addValue("conceptotipo", concept.getTipo());
    }
    if (current.isConceptoVirtual() != concept.isVirtual()) {

      query.addValue("conceptovirtual", concept.isVirtual());
    }
    if (current.getAnio() != dto.getAnio()) {

      query.addValue("anio", dto.getAnio());
    }
    if (current.getPeriodo() != dto.getPeriodo()) {

      query.addValue("periodo", dto.getPeriodo());
    }
    if (Helper.isDiff(current.getValor(), dto.getValor())) {

      query.addValue("valor", dto.getValor());
    }
    if (Helper.isDiff(current.getFecha(), dto.getFecha())) {

      query.addValue("fecha", dto.getFecha());
    }
    // When nothing differs no statement is executed; the id restriction is attached only to a
    // statement that will actually run.
    if (query.getValues().size() > 0) {

      query.add(Restrictions.eq("id", dto.getId()));
      this.executeUpdate(query);
    }

  }

  /**
   * Applies the same closed-calculation guard as insert, using the stored incidence's year and
   * period with its employee's periodicity.
   */
  @Override
  public void removeIncidence(int id) {
    Assert.isTrue(id > 0, "El id es cero");
    IncidenciaNominaDto incidence = this.findIncidence(FilterFactory.toList(FilterFactory.eq("e.id", id)));
    Assert.notNull(incidence, "No existe la incidencia con el id proporcionado");

    EmpleadoNominaDto employee = empresaData.empleadoNominaDao().findOne(FilterFactory
        .toList(
            FilterFactory.eq("e.id", incidence.getEmpleadoId())));
    Assert.notNull(employee, "El empleado no existe con el id indicado en la incidencia de n\u00f3mina");
    CalculoNominaDto calculo =
        empresaData.calculoNominaDao().findOne(FilterFactory.toList(FilterFactory.eq("e.anio", incidence.getAnio()),
            FilterFactory.eq("e.periodo", incidence.getPeriodo()),
            FilterFactory.eq("e.periodicidad", employee.getPeriodicidad())));
    if (calculo != null) {
      int count =
          this.queryInt(Query.select(this.getQueryContext().getDialect(), "cfdinomina as e")
              .setProjection(Projections.count("e.*"))
              .add(Restrictions.eq("e.empleado_id", employee.getId()))
              .add(Restrictions.eq("e.calculo_id", calculo.getId())));
      Assert.isTrue(count == 0,
          "No se puede eliminar la incidencia por que el c\u00e1lculo de n\u00f3mina para el empleado ya fue realizado");
    }

    this.executeUpdate(Query.delete(this.getQueryContext().getDialect(), "incidencianomina").add(Restrictions.eq("id", id)));
  }

  /**
   * Works in two passes: the first validates every dto and resolves employees and concepts, and
   * the second inserts; a bad row therefore fails before any row is inserted.
   */
  @Override
  public void applyIncidences(int year, int period, String periodicity, List<IncidenciaNominaDto> incidences) {
    Assert.notEmpty(incidences, "El listado de dtos es inv\u00e1lido");
    // Year must be at least 2015 and period at least 1, so for example period 0 or year 2014 is
    // rejected before any lookup.
    Assert.isTrue(year >= 2015, "El a\u00f1o debe ser igual o mayor que el 2015");
    Assert.isTrue(period >= 1, "El periodo debe ser mayor que 1");
    Assert.hasText(periodicity, "La periodicidad es inv\u00e1lida");

    // Caches keyed by employee id and by concept key, so 100 rows for 3 employees and 2 concepts
    // need only 3 employee lookups and 2 concept resolutions.
    Map employees = new HashMap(), concepts = new HashMap();
    EmpleadoNominaApi empleadoDao = empresaData.empleadoNominaDao();
    ConceptoNominaDao globalConceptoDao = globalData.globalConceptoNominaDao(), conceptoDao =
        empresaData.conceptoNominaDao();
    for (IncidenciaNominaDto dto : incidences) {
      Assert.isTrue(dto.getEmpleadoId() > 0, "El id del empleado es inv\u00e1lido");
      Assert.hasText(dto.getConcepto(), "El nombre del concepto es inv\u00e1lido");
      Assert.hasText(dto.getConceptoTipo(), "El tipo del concepto es inv\u00e1lido");
      Assert.notNull(dto.getValor(), "El valor de alguna incidencia es nulo");
      // Null and zero values are both rejected, so every imported incidence carries a nonzero
      // amount.
      Assert.isTrue(!NumericUtils.eqZero(dto.getValor()), "Alguna incidencia tiene valor cero");

      if (!employees.containsKey(dto.getEmpleadoId())) {
        EmpleadoNominaDto employee = empleadoDao.findOne(FilterFactory.toList(FilterFactory.eq("e.id", dto.getEmpleadoId())));
        if (employee == null) {
          throw new RuntimeException("El empleado no existe con id: " + dto.getEmpleadoId());
        }
        // Every employee must have exactly the periodicity passed in; the message shows the dto's
        // employee number rather than its id.
        if (!periodicity.equals(employee.getPeriodicidad())) {
          throw new RuntimeException("El empleado '" + dto.getEmpleadoNumero() +
              "' no pertenece a la periocidiad indicada: " + periodicity);
        }
        employees.put(dto.getEmpleadoId(), employee);
      }
      // the description temporarily holds the concept lookup key for the insert loop
      String key = dto.getConcepto() + "::" + dto.getConceptoTipo();
      dto.setConceptoDescripcion(key);
      if (!concepts.containsKey(key)) {

        List filters = FilterFactory.toList(FilterFactory.eq("e.clave",
            dto.getConcepto()),
            FilterFactory.eq("e.tipo", dto.getConceptoTipo()));
        ConceptoNominaDto concept = globalConceptoDao.findOne(filters);
        if (concept == null) {
          concept = conceptoDao.findOne(filters);
          Assert.notNull(concept,
              "El concepto '" + dto.getConcepto() + "' con tipo '" + dto.getConceptoTipo() + "' no existe en el cat\u00e1logo global ni en la empresa");
        }
        concepts.put(key, concept);
      }
    }
    // Unlike the per-employee cfdinomina check used by the single-row methods, any calculonomina
    // row for this year, period and periodicity blocks the whole import.
    int count = this.queryInt(Query.select(this.getQueryContext().getDialect(), "calculonomina as e")
        .setProjection(Projections.count("e.*")).add(Restrictions.eq("e.anio", year))
        .add(Restrictions.eq("e.periodo", period))
        .add(Restrictions.eq("e.periodicidad", periodicity)));
    Assert.isTrue(count == 0, "No se puede realizar la importaci\u00f3n por que el c\u00e1lculo de n\u00f3mina ya fue realizado");

    Date date = new Date();
    String creator = this.getTenant();
    // Each row gets its own sequence id, but all rows share one timestamp and creator, and year
    // and period come from the method arguments, not from each dto.
    for (IncidenciaNominaDto dto : incidences) {
      int id = this.queryInt(Query.fromSequence(this.getQueryContext().getDialect(), "cofac_sequence"));
      EmpleadoNominaDto employee = (EmpleadoNominaDto) employees.get(dto.getEmpleadoId());
      // The key stored in the description during the first pass selects the cached catalog
      // concept; the stored description then comes from that concept.
      ConceptoNominaDto concept = (ConceptoNominaDto) concepts.get(dto.getConceptoDescripcion());

      this
          .executeUpdate(Query.insert(this.getQueryContext().getDialect(), "incidencianomina").addValue("id", id)
              .addValue("creacion", date).addValue("creador", creator)
              .addValue("empleado_id", employee.getId()).addValue("concepto", concept.getClave())
              .addValue("conceptodescripcion", concept.getDescripcion())
              .addValue("conceptotipo", concept.getTipo()).addValue("conceptovirtual", concept.isVirtual())
              .addValue("anio", year).addValue("periodo", period)
              .addValue("valor", dto.getValor()).addValue("fecha", dto.getFecha())
              .addValue("automatica", false));
    }
  }

  /**
   * Uses the same two left joins as searchIncidences, so filters on the empl and p aliases behave
   * the same when counting and searching.
   */
  @Override
  public int countIncidences(List<Filter> filters) {
    Query query = Query.select(this.getQueryContext().getDialect(), "incidencianomina as e").setProjection(Projections.count("e.id"))
        .leftJoin("empleadonomina as empl", "empl.id", "e.empleado_id")
        .leftJoin("persona as p", "p.id", "empl.persona_id");
    this.applyFilters(query, filters);
    return this.queryInt(query);
  }

  @Override
  public List<IncidenciaNominaDto> searchIncidences(List<Filter> filters, List<Order> orders, int pageSize, int pageNumber) {
    // Aliased projections such as empleadoId and personaNombre expose joined employee and person
    // columns for IncidenciaNominaMapper.
    Query query = Query.select(this.getQueryContext().getDialect(), "incidencianomina as e")
        .setProjection(Projections.createList()
            .add(Projections.property("e.id"))
            .add(Projections.property("e.creacion"))
            .add(Projections.property("e.creador"))
            .add(Projections.property("empl.id", "empleadoId"))
            .add(Projections.property("empl.numero", "empleadoNumero"))
            .add(Projections.property("empl.periodicidad", "empleadoPeriodicidad"))
            .add(Projections.property("p.id", "personaId"))
            .add(Projections.property("p.nombre", "personaNombre"))
            .add(Projections.property("e.concepto"))
            .add(Projections.property("e.conceptodescripcion"))
            .add(Projections.property("e.conceptotipo"))
            .add(Projections.property("e.conceptovirtual"))
            .add(Projections.property("e.anio"))
            .add(Projections.property("e.periodo"))
            .add(Projections.property("e.valor"))
            .add(Projections.property("e.fecha"))
            .add(Projections.property("e.automatica"))
        )
        .leftJoin("empleadonomina as empl", "empl.id", "e.empleado_id")
        .leftJoin("persona as p", "p.id", "empl.persona_id")
        .setPageSize(pageSize)
        .setPageNumber(pageNumber);
    // Filters and orders are applied after paging is set; findIncidence passes null orders and 0
    // for both page arguments.
    this.applyFilters(query, filters);
    this.applyOrders(query, orders);
    return this.queryList(query, new IncidenciaNominaMapper());
  }

  /**
   * Returns the single matching incidence via singleOrNull, or null when the filters match
   * nothing.
   */
  public IncidenciaNominaDto findIncidence(List<Filter> filters) {
    List list = this.searchIncidences(filters, null, 0, 0);
    return (IncidenciaNominaDto) this.singleOrNull(list);
  }

  /**
   * Generic lookup entry point that delegates to findIncidence with the given filter list.
   */
  @Override
  public Object findOne(List list) {
    return this.findIncidence(list);
  }
}
