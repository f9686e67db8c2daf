/*
 * Manages fixed payroll incidents: per-employee concept amounts that apply over a year and a range
 * of periods, stored in incidenciafijanomina. Single-row create and update check that the employee
 * and the concept exist; the concept is looked up in the global catalogue first and then in the
 * company catalogue, and it must be capturable. Its key, description, type and virtual flag are
 * copied into the incident row. The bulk import validates every input row against cached employee
 * and concept lookups, rejects the batch if any calculation exists in the target range, and only
 * then inserts. Cancellation is a soft state held in the cancelacion and cancelador columns:
 * removeFixedIncidents sets them, lockFixedIncidents clears them and updateFixedIncident refuses
 * rows that have them set.
 */
package com.belnovio.cofac.nomina.persistence;

import com.belnovio.cofac.concepto.ConceptoNominaService;
import com.belnovio.cofac.payroll.PayrollEmployeeService;
import com.belnovio.cofac.payroll.PayrollFixedIncidentDao;
import com.belnovio.cofac.dao.BaseQueryDao;
import com.belnovio.cofac.mapper.nomina.IncidenciaFijaNominaMapper;
import com.belnovio.cofac.dto.common.ConceptoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.EmpleadoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.IncidenciaFijaNominaDto;
import com.belnovio.cofac.spring.main.EmpresaDataContext;
import com.belnovio.cofac.spring.main.GlobalDataContext;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.util.CollectionUtils;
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

public class FixedIncidenceNominaDao extends BaseQueryDao implements PayrollFixedIncidentDao {

	@Autowired
	private GlobalDataContext globalDataContext;
	
	@Autowired
	private EmpresaDataContext empresaDataContext;
	
	/**
	 * Takes a DTO with id 0 and returns the new id. The employee lookup only proves the employee
	 * exists; empleado_id is written from the DTO. Every concept column is written from the
	 * catalogue entry, not from the DTO's text.
	 */
	@Override
	public int createFixedIncident(IncidenciaFijaNominaDto dto) {
		Assert.notNull(dto, "El dto es inválido");
		Assert.isTrue(dto.getId() == 0, "El id es inválido");

		EmpleadoNominaDto employee = empresaDataContext.empleadoNominaDao().findOne(CollectionUtils.toList(
				FilterFactory.eq("e.id", dto.getEmpleadoId())));
		Assert.notNull(employee, "El empleado no existe con el id indicado en la incidencia de nómina");

		List<Filter> filters = CollectionUtils.toList(
				FilterFactory.eq("e.clave", dto.getConcepto()),
				FilterFactory.eq("e.tipo", dto.getConceptoTipo()));
		// The same filter list is used for both catalogues, so a global concept with the same key
		// and type hides any company concept.
		ConceptoNominaDto concept = globalDataContext.globalConceptoNominaDao().findOne(filters);
		if(concept == null) {
			concept = empresaDataContext.conceptoNominaDao().findOne(filters);
			Assert.notNull(concept, "El concepto '" + dto.getConcepto() + "' con tipo '" + dto.getConceptoTipo() + "' no existe en el catálogo global ni en la empresa");
		}
		
		Assert.isTrue(concept.isCapturable(), "El concepto '" + dto.getConcepto() + "' con tipo '" + dto.getConceptoTipo() + "' no es capturable");
		
		//Insert the object
		Date creacion = new Date();
		String creador = this.getSchemaName();

		int incidentId = this.queryInt(Query.fromSequence(getConnectionProvider().getDialect(), "cofac_sequence"));
		this.executeUpdate2(Query.insert(getConnectionProvider().getDialect(), "incidenciafijanomina")
				.addValue("id", incidentId).addValue("creacion", creacion).addValue("creador", creador).addValue("empleado_id", dto.getEmpleadoId())
				.addValue("concepto", concept.getClave()).addValue("conceptodescripcion", concept.getDescripcion())
				.addValue("conceptotipo", concept.getTipo()).addValue("conceptovirtual", concept.isVirtual())
				.addValue("anio", dto.getAnio()).addValue("periodoinicial", dto.getPeriodoInicial())
				.addValue("periodofinal", dto.getPeriodoFinal()).addValue("valor", dto.getValor())
				.addValue("deshabilitada", dto.isDeshabilitada()).addValue("cancelacion", null)
				.addValue("cancelador", null));
		return incidentId;
	}
	
	@Override
	public void updateFixedIncident(IncidenciaFijaNominaDto dto) {
		Assert.notNull(dto, "El dto es inválido");
		Assert.isTrue(dto.getId() > 0, "El id del empleado es cero");
		
		IncidenciaFijaNominaDto previousDto = this.findOne(CollectionUtils.toList(FilterFactory.eq("e.id", dto.getId())));
		Assert.notNull(previousDto, "No existe la incidencia fija con el id proporcionado");
		// Once a row is cancelled it cannot be edited; it has to be reactivated through
		// lockFixedIncidents first.
		Assert.isNull(previousDto.getCancelacion(), "No se puede editar la incidencia fija por que ya fue cancelada");
		
		EmpleadoNominaDto employee = empresaDataContext.empleadoNominaDao().findOne(CollectionUtils.toList(
				FilterFactory.eq("e.id", dto.getEmpleadoId())));
		Assert.notNull(employee, "El empleado no existe con el id indicado en la incidencia de nómina");

		List<Filter> filters = CollectionUtils.toList(
				FilterFactory.eq("e.clave", dto.getConcepto()),
				FilterFactory.eq("e.tipo", dto.getConceptoTipo()));
		ConceptoNominaDto concept = globalDataContext.globalConceptoNominaDao().findOne(filters);
		if(concept == null) {
			concept = empresaDataContext.conceptoNominaDao().findOne(filters);
			Assert.notNull(concept, "El concepto '" + dto.getConcepto() + "' con tipo '" + dto.getConceptoTipo() + "' no existe en el catálogo global ni en la empresa");
		}
		
		Assert.isTrue(concept.isCapturable(), "El concepto '" + dto.getConcepto() + "' con tipo '" + dto.getConceptoTipo() + "' no es capturable");
		
		//Update the object
		Query qry = Query.update(getConnectionProvider().getDialect(), "incidenciafijanomina");
		
		if(previousDto.getEmpleadoId() != dto.getEmpleadoId()) {
			qry.addValue("empleado_id", dto.getEmpleadoId());
		}
		
		if(Helper.isDiff(previousDto.getConcepto(), concept.getClave())) {
			qry.addValue("concepto", concept.getClave());
		}
		
		if(Helper.isDiff(previousDto.getConceptoDescripcion(), concept.getDescripcion())) {
			qry.addValue("conceptodescripcion", concept.getDescripcion());
		}

		if(Helper.isDiff(previousDto.getConceptoTipo(), concept.getTipo())) {
			qry.addValue("conceptotipo", concept.getTipo());
		}
		
		if(previousDto.isConceptoVirtual() != concept.isVirtual()) {
			qry.addValue("conceptovirtual", concept.isVirtual());
		}
		
		// anio and both period bounds are compared as primitives, so a change in any one of them
		// adds only that column.
		if(previousDto.getAnio() != dto.getAnio()) {
			qry.addValue("anio", dto.getAnio());
		}
		
		if(previousDto.getPeriodoInicial() != dto.getPeriodoInicial()) {
			qry.addValue("periodoinicial", dto.getPeriodoInicial());
		}
		
		if(previousDto.getPeriodoFinal() != dto.getPeriodoFinal()) {
			qry.addValue("periodofinal", dto.getPeriodoFinal());
		}

		if(Helper.isDiff(previousDto.getValor(), dto.getValor())) {
			qry.addValue("valor", dto.getValor());
		}
		
		if(previousDto.isDeshabilitada() != dto.isDeshabilitada()) {
			qry.addValue("deshabilitada", dto.isDeshabilitada());
		}
		
		// The id restriction is added only when there is something to set, so an unchanged DTO
		// sends no statement at all.
		if(qry.getValues().size() > 0 ) {
			qry.add(Restrictions.eq("id", dto.getId()));
			this.executeUpdate2(qry);
		}
	}
	
	@Override
	public void deleteFixedIncident(int id) {
		Assert.isTrue(id > 0, "El id es cero");
		
		IncidenciaFijaNominaDto previousDto = this.findOne(CollectionUtils.toList(FilterFactory.eq("e.id", id)));
		Assert.notNull(previousDto, "No existe la incidencia fija con el id proporcionado");
		
		EmpleadoNominaDto employee = empresaDataContext.empleadoNominaDao().findOne(CollectionUtils.toList(
				FilterFactory.eq("e.id", previousDto.getEmpleadoId())));
		Assert.notNull(employee, "El empleado no existe con el id indicado en la incidencia de nómina");
		
		executeUpdate2(Query.delete(getConnectionProvider().getDialect(), "incidenciafijanomina").add(Restrictions.eq("id", id)));
	}
	
	@Override
	public void applyFixedIncidents(int anio, int bimestreInicial, int bimestreFinal, String periodicidad, List<IncidenciaFijaNominaDto> incidents) {
		// The input must be non-empty, anio must be at least 2015, and the period range must
		// satisfy 1 <= initial <= final. Periodicity must contain text.
		Assert.notEmpty(incidents, "El listado de dtos es inválido");
		Assert.isTrue(anio >= 2015, "El año debe ser igual o mayor que el 2015");
		Assert.isTrue(bimestreInicial >= 1, "El periodo inicial debe ser mayor que 1");
		Assert.isTrue(bimestreFinal >= bimestreInicial, "El periodo final debe ser igual o mayor que el periodo inicial");
		Assert.hasText(periodicidad, "La periodicidad es inválida");
		
		// The caches mean each distinct employee id and each distinct concept key/type pair is
		// looked up only once, however many incidents repeat them.
		Map<Integer, EmpleadoNominaDto> employees = new HashMap<Integer, EmpleadoNominaDto>();
		Map<String, ConceptoNominaDto> conceptos = new HashMap<String, ConceptoNominaDto>();
		
		PayrollEmployeeService employeeService = empresaDataContext.empleadoNominaDao();
		ConceptoNominaService conceptoService1 = globalDataContext.globalConceptoNominaDao();
		ConceptoNominaService conceptoService2 = empresaDataContext.conceptoNominaDao();
		
		for(IncidenciaFijaNominaDto incident : incidents) {
			Assert.isTrue(incident.getEmpleadoId() > 0, "El id del empleado es inválido");
			Assert.hasText(incident.getConcepto(), "El nombre del concepto es inválido");
			Assert.hasText(incident.getConceptoTipo(), "El tipo del concepto es inválido");
			Assert.notNull(incident.getValor(), "El valor de alguna incidencia es nulo");
			// A null value and a value equal to zero are both rejected, so each imported incident
			// carries a nonzero amount.
			Assert.isTrue(!NumericUtils.eqZero(incident.getValor()), "Alguna incidencia tiene valor cero");
			
			if(!employees.containsKey(incident.getEmpleadoId())) {
				EmpleadoNominaDto emp = employeeService.findOne(CollectionUtils.toList(FilterFactory.eq("e.id", incident.getEmpleadoId())));
				if(emp == null) {
					throw new RuntimeException("El empleado no existe con id: " + incident.getEmpleadoId());
				}
				
				// Periodicity is checked only the first time an employee id is seen; later rows
				// for that employee reuse the cached result.
				if(!periodicidad.equals(emp.getPeriodicidad())) {
					throw new RuntimeException("El empleado '" + incident.getEmpleadoNumero() + "' no pertenece a la periocidiad indicada: " + periodicidad);
				}
				employees.put(incident.getEmpleadoId(), emp);
			}
			
			// The concept key is kept in the description so the insert loop can look the concept up again
			String clave = incident.getConcepto() + "::" + incident.getConceptoTipo();
			// Because of this, the caller's DTOs come back with conceptoDescripcion overwritten by
			// the composite key; for concept P001 of type P it would hold "P001::P".
			incident.setConceptoDescripcion(clave);
			if (!conceptos.containsKey(clave)) {
				List<Filter> filters = CollectionUtils.toList(FilterFactory.eq("e.clave", incident.getConcepto()),
						FilterFactory.eq("e.tipo", incident.getConceptoTipo()));
				ConceptoNominaDto concepto = conceptoService1.findOne(filters);
				if (concepto == null) {
					concepto = conceptoService2.findOne(filters);
					Assert.notNull(concepto, "El concepto '" + incident.getConcepto() + "' con tipo '"
							+ incident.getConceptoTipo() + "' no existe en el catálogo global ni en la empresa");
				}

				Assert.isTrue(concepto.isCapturable(), "El concepto '" + incident.getConcepto() + "' con tipo '" + incident.getConceptoTipo() + "' no es capturable");
				conceptos.put(clave, concepto);
			}
		}
		
		// One matching calculonomina row of this periodicity and year, with a period in the range
		// from bimestreInicial to bimestreFinal, is enough to block the whole batch.
		int rowsAffected = queryInt(Query.select(getConnectionProvider().getDialect(), "calculonomina as e").setProjection(Projections.count("e.*")).add(
				Restrictions.eq("e.anio", anio)).add(Restrictions.bw("e.periodo", bimestreInicial, bimestreFinal)).add(
						Restrictions.eq("e.periodicidad", periodicidad)));
		
		Assert.isTrue(rowsAffected == 0, "No se puede realizar la importación por que algún cálculo de nómina en el rango ya fue generado");
		
		// One timestamp and one creator are shared by every row in the batch.
		Date creacion = new Date();
		String creador = this.getSchemaName();
		// Each insert takes anio and the period range from the method arguments, not from the
		// incident DTO, and always starts with deshabilitada false and no cancellation.
		for(IncidenciaFijaNominaDto incident : incidents) {
			int incidentId = this.queryInt(Query.fromSequence(getConnectionProvider().getDialect(), "cofac_sequence"));

			EmpleadoNominaDto emp = employees.get(incident.getEmpleadoId());
			// These lookups cannot miss, because the first pass put every employee id and
			// composite key into the maps.
			ConceptoNominaDto concepto = conceptos.get(incident.getConceptoDescripcion());
			
			this.executeUpdate2(Query.insert(getConnectionProvider().getDialect(), "incidenciafijanomina")
					.addValue("id", incidentId).addValue("creacion", creacion).addValue("creador", creador)
					.addValue("empleado_id", emp.getId()).addValue("concepto", concepto.getClave()).addValue("conceptodescripcion", concepto.getDescripcion())
					.addValue("conceptotipo", concepto.getTipo()).addValue("conceptovirtual", concepto.isVirtual())
					.addValue("anio", anio).addValue("periodoinicial", bimestreInicial).addValue("periodofinal", bimestreFinal)
					.addValue("valor", incident.getValor()).addValue("deshabilitada", false).addValue("cancelacion", null)
					.addValue("cancelador", null));
		}
	}
	
	@Override
	public void removeFixedIncidents(List<Integer> incidentsId) {
		Assert.notEmpty(incidentsId, "El listado de id's es inválido");
		
		Date cancelacion = new Date();
		String cancelador = getSchemaName();
		
		for(IncidenciaFijaNominaDto dto : this.findPage(CollectionUtils.toList(FilterFactory.in("e.id", incidentsId)), null, -1, -1)) {
			if(dto.getCancelacion() == null) {
				this.executeUpdate2(Query.update(getConnectionProvider().getDialect(), "incidenciafijanomina")
						.addValue("cancelacion", cancelacion).addValue("cancelador", cancelador)
						.add(Restrictions.eq("id", dto.getId())));
			}
		}
	}
	
	@Override
	public void lockFixedIncidents(List<Integer> incidentsId) {
		Assert.notEmpty(incidentsId, "El listado de id's es inválido");
		
		for(IncidenciaFijaNominaDto dto : this.findPage(CollectionUtils.toList(FilterFactory.in("e.id", incidentsId)), null, -1, -1)) {
			if(dto.getCancelacion() != null) {
				this.executeUpdate2(Query.update(getConnectionProvider().getDialect(), "incidenciafijanomina")
						.addValue("cancelacion", null).addValue("cancelador", null)
						.add(Restrictions.eq("id", dto.getId())));
			}
		}
	}
	
	@Override
	public int count(List<Filter> filters) {
		// Joins persona as well as empleadonomina, the same as findPage, so filters on p or empl
		// columns count the same rows that findPage lists.
		Query query = Query.select(getConnectionProvider().getDialect(),"incidenciafijanomina as e")
				.setProjection(
						Projections.count("e.id")
				)
				.leftJoin("empleadonomina as empl", "empl.id", "e.empleado_id")
				.leftJoin("persona as p", "p.id", "empl.persona_id")
				;
		applyFilters(query, filters);
		return queryInt(query);
	}
	
	@Override
	public List<IncidenciaFijaNominaDto> findPage(List<Filter> filters, List<Order> orders, int pageSize, int pageNumber) {
		// Employee and person columns come through left joins, so an incident row is still
		// returned when no matching employee or person row is found; those columns then come back
		// null.
		Query query = Query.select(getConnectionProvider().getDialect(), "incidenciafijanomina as e")
				.setProjection(
							Projections.createList()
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
							.add(Projections.property("e.periodoinicial"))
							.add(Projections.property("e.periodofinal"))
							.add(Projections.property("e.valor"))
							.add(Projections.property("e.deshabilitada"))
							.add(Projections.property("e.cancelacion"))
							.add(Projections.property("e.cancelador"))
						)
				.leftJoin("empleadonomina as empl", "empl.id", "e.empleado_id")
				.leftJoin("persona as p", "p.id", "empl.persona_id")
				.setPageSize(pageSize)
				.setPageNumber(pageNumber)
				;
		applyFilters(query, filters);
		applyOrders(query, orders);
		return queryList(query, new IncidenciaFijaNominaMapper());
	}
	
	/**
	 * updateFixedIncident and deleteFixedIncident assert on a null result to report a missing
	 * incident.
	 */
	public IncidenciaFijaNominaDto findOne(List<Filter> filters) {
		return this.singleOrNull(this.findPage(filters, null, 0, 0));
	}
	
	public Object findObject(List filters) {
		return findOne(filters);
	}
}
