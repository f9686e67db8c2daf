/*
 * Creates, edits, deletes and reads payroll incidents stored in the incidencianomina table. Every
 * write resolves the concept from the global catalogue first and the company catalogue second,
 * then copies the concept's key, description, type and virtual flag onto the row. Single-incident
 * writes are refused when a cfdinomina row already exists for the employee and the payroll
 * calculation matching the incident's year, period and the employee's periodicity.
 * registerIncidents checks and caches a whole batch before inserting anything, and rejects the
 * batch if any calculonomina row exists for its period. Reads go through findPage, which joins
 * employee and person; findOne and find wrap it for single lookups.
 */
package com.belnovio.cofac.nomina.persistence;

import com.belnovio.cofac.dao.BaseQueryDao;
import com.belnovio.cofac.mapper.nomina.IncidenciaNominaRowMapper;
import com.belnovio.cofac.concepto.ConceptoNominaService;
import com.belnovio.cofac.payroll.PayrollEmployeeService;
import com.belnovio.cofac.payroll.PayrollIncidentService;
import com.belnovio.cofac.dto.common.ConceptoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.CalculoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.EmpleadoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.IncidenciaNominaDto;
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

public class IncidenciaNominaDao extends BaseQueryDao implements PayrollIncidentService {
	
	/**
	 * Supplies the global concept catalogue, which every concept lookup in this class consults
	 * before the company catalogue.
	 */
	@Autowired
	private GlobalDataContext globalData;
	
	/**
	 * Supplies the company-scoped DAOs for employees, concepts and payroll calculations.
	 */
	@Autowired
	private EmpresaDataContext empresaData;

	/**
	 * Inserts one manual incident and returns the id drawn from cofac_sequence; Spring's Assert
	 * throws IllegalArgumentException on any failed check, so nothing is written in that case.
	 */
	@Override
	public int saveIncident(IncidenciaNominaDto dto) {

		Assert.notNull(dto, "El dto es inválido");
		// A new incident must arrive with id 0 because the id always comes from the sequence; a
		// caller-supplied id is rejected rather than used.
		Assert.isTrue(dto.getId() == 0, "El id es inválido");

		EmpleadoNominaDto empleado = empresaData.empleadoNominaDao().findOne(
				CollectionUtils.toList(
						FilterFactory.eq("e.id", dto.getEmpleadoId())
						));
		Assert.notNull(empleado, "El empleado no existe con el id indicado en la incidencia de nómina");

		// One filter list on clave and tipo is built once and reused for both catalogue lookups.
		List filtros = CollectionUtils.toList(
				FilterFactory.eq("e.clave", dto.getConcepto()),
				FilterFactory.eq("e.tipo", dto.getConceptoTipo())
				);

		// The global catalogue wins: if the same clave and tipo exist in both catalogues, the
		// global entry is stored and the company one is never read.
		ConceptoNominaDto concepto = globalData.globalConceptoNominaDao().findOne(filtros);
		if(concepto == null){
			concepto = empresaData.conceptoNominaDao().findOne(filtros);
			Assert.notNull(concepto, "El concepto '" + dto.getConcepto()+"' con tipo '"+dto.getConceptoTipo()+"' no existe en el catálogo global ni en la empresa");
		}
		
		// The calculation is matched on the employee's stored periodicity, not on anything in the
		// dto, and is null when that period has not been calculated yet.
		CalculoNominaDto calculo = empresaData.calculoNominaDao().findOne(
				CollectionUtils.toList(
						FilterFactory.eq("e.anio",  dto.getAnio()),
						FilterFactory.eq("e.periodo",  dto.getPeriodo()),
						FilterFactory.eq("e.periodicidad",  empleado.getPeriodicidad())
						));

		// With no calculation there is nothing to protect; otherwise any cfdinomina row for this
		// employee and calculation, even one, blocks the insert.
		if(calculo != null){
			int prev = queryInt(
					Query.select(getConnectionProvider().getDialect(), "cfdinomina as e")
					.setProjection(Projections.count("e.*"))
					.add(Restrictions.eq("e.empleado_id", empleado.getId()))
					.add(Restrictions.eq("e.calculo_id", calculo.getId()))
					);
			Assert.isTrue(prev == 0, "No se puede crear la incidencia por que el cálculo de nómina ya fue realizado");
		}

		// The schema name is recorded as creator.
		Date creacion = new Date();
		String creador = getSchemaName();
		// The id is taken from the sequence before the insert so the same value can be written and
		// returned.
		int newId = queryInt( 
				Query.fromSequence(getConnectionProvider().getDialect(), "cofac_sequence")
				);

		// Concept columns come from the catalogue record rather than the dto, and automatica is
		// always FALSE for incidents created here.
		executeUpdate2( 
				Query.insert(getConnectionProvider().getDialect(), "incidencianomina")
				.addValue("id", newId)
				.addValue("creacion", creacion)
				.addValue("creador", creador)
				.addValue("empleado_id", dto.getEmpleadoId())
				.addValue("concepto", concepto.getClave())
				.addValue("conceptodescripcion", concepto.getDescripcion())
				.addValue("conceptotipo", concepto.getTipo())
				.addValue("conceptovirtual", concepto.isVirtual())
				.addValue("anio", dto.getAnio())
				.addValue("periodo", dto.getPeriodo())
				.addValue("valor", dto.getValor())
				.addValue("fecha", dto.getFecha())
				.addValue("automatica", Boolean.FALSE)
				);
		return newId;
	}

	/**
	 * Rewrites an existing incident, writing only the columns whose value differs from the stored
	 * row.
	 */
	@Override
	public void updateIncident( IncidenciaNominaDto dto) {

		Assert.notNull(dto, "El dto es inválido");
		// Checks the incident id, not the employee id.
		Assert.isTrue(dto.getId() > 0, "El id del empleado es cero");

		// The stored row is needed twice: to find the period it currently belongs to and to diff
		// each column against the new values.
		IncidenciaNominaDto actual = findOne(
				CollectionUtils.toList(
						FilterFactory.eq("e.id", dto.getId())
						));
		Assert.notNull(actual, "No existe la incidencia con el id proporcionado");

		EmpleadoNominaDto empleado = empresaData.empleadoNominaDao().findOne(
				CollectionUtils.toList(
						FilterFactory.eq("e.id", dto.getEmpleadoId())
						));
		Assert.notNull(empleado, "El empleado no existe con el id indicado en la incidencia de nómina");

		List filtros = CollectionUtils.toList(
				FilterFactory.eq("e.clave", dto.getConcepto()),
				FilterFactory.eq("e.tipo", dto.getConceptoTipo())
				);

		ConceptoNominaDto concepto = globalData.globalConceptoNominaDao().findOne(filtros);
		if(concepto == null){
			concepto = empresaData.conceptoNominaDao().findOne(filtros);
			Assert.notNull(concepto, "El concepto '" + dto.getConcepto()+"' con tipo '"+dto.getConceptoTipo()+"' no existe en el catálogo global ni en la empresa");
		}
		// Only updates require the concept to be capturable.
		Assert.isTrue(concepto.isCapturable(), "El concepto '" + dto.getConcepto()+"' con tipo '"+dto.getConceptoTipo()+"' no es capturable");

		// Validamos si el cálculo original ya fue utilizado
		EmpleadoNominaDto empleadoOriginal = empresaData.empleadoNominaDao().findOne(
				CollectionUtils.toList(
						FilterFactory.eq("e.id", actual.getEmpleadoId())
						));
		Assert.notNull(empleadoOriginal, "El empleado no existe con el id indicado en la incidencia de nómina");
		// Both the original and the destination period are protected. Example: moving an incident
		// from period 3 to period 4 fails if either the old employee is stamped in period 3's
		// calculation or the new employee is stamped in period 4's.
		CalculoNominaDto nominaOriginal = empresaData.calculoNominaDao().findOne(
				CollectionUtils.toList(
						FilterFactory.eq("e.anio",  actual.getAnio()),
						FilterFactory.eq("e.periodo",  actual.getPeriodo()),
						FilterFactory.eq("e.periodicidad",  empleadoOriginal.getPeriodicidad())
						));

		if(nominaOriginal != null){
			int prev = queryInt(
					Query.select(getConnectionProvider().getDialect(), "cfdinomina as e")
					.setProjection(Projections.count("e.*"))
					.add(Restrictions.eq("e.empleado_id", empleadoOriginal.getId()))
					.add(Restrictions.eq("e.calculo_id", nominaOriginal.getId()))
					);
			Assert.isTrue(prev == 0, "No se puede editar la incidencia por que el cálculo de nómina original ya fue realizado");			
		}

		// Validamos si el cálculo nuevo ya fue utilizado
		CalculoNominaDto nominaDestino = empresaData.calculoNominaDao().findOne(
				CollectionUtils.toList(
						FilterFactory.eq("e.anio",  dto.getAnio()),
						FilterFactory.eq("e.periodo",  dto.getPeriodo()),
						FilterFactory.eq("e.periodicidad",  empleado.getPeriodicidad())
						));

		// The destination check uses the new employee's periodicity, which may differ from the
		// original employee's.
		if(nominaDestino != null){
			int prev = queryInt(
					Query.select(getConnectionProvider().getDialect(), "cfdinomina as e")
					.setProjection(Projections.count("e.*"))
					.add(Restrictions.eq("e.empleado_id", empleado.getId()))
					.add(Restrictions.eq("e.calculo_id", nominaDestino.getId()))
					);
			Assert.isTrue(prev == 0, "No se puede editar la incidencia por que el cálculo de nómina destino ya fue realizado");			
		}

		// Columns are appended one by one below, each only when its value changed.
		Query query = Query.update(getConnectionProvider().getDialect(), "incidencianomina");

		// Plain ints are compared with != while object values go through Helper.isDiff.
		if(actual.getEmpleadoId() != dto.getEmpleadoId()){
			query.addValue("empleado_id", dto.getEmpleadoId());
		}
		// Concept columns are diffed against the catalogue values, so a description changed in the
		// catalogue since insertion is written back even when the dto names the same concept.
		if(Helper.isDiff(actual.getConcepto(), concepto.getClave())){
			query.addValue("concepto", concepto.getClave());
		}
		if(Helper.isDiff(actual.getConceptoDescripcion(), concepto.getDescripcion())){
			query.addValue("conceptodescripcion", concepto.getDescripcion());
		}
		if(Helper.isDiff(actual.getConceptoTipo(), concepto.getTipo())){
			query.addValue("conceptotipo", concepto.getTipo());
		}
		if(actual.isConceptoVirtual() != concepto.isVirtual()){
			query.addValue("conceptovirtual", concepto.isVirtual());
		}
		if(actual.getAnio() != dto.getAnio()){
			query.addValue("anio", dto.getAnio());
		}
		if(actual.getPeriodo() != dto.getPeriodo()){
			query.addValue("periodo", dto.getPeriodo());
		}
		if(Helper.isDiff(actual.getValor(), dto.getValor())){
			query.addValue("valor", dto.getValor());
		}
		if(Helper.isDiff(actual.getFecha(), dto.getFecha())){
			query.addValue("fecha", dto.getFecha());
		}
		// When nothing differs no statement runs at all; the id restriction is added only here,
		// right before execution.
		if(query.getValues().size() > 0){
			query.add(Restrictions.eq("id", dto.getId()));
			executeUpdate2(query);
		}
	}

	/**
	 * Deletes by id, taking employee and period from the stored row so the caller cannot steer the
	 * calculation check.
	 */
	@Override
	public void deleteIncident( int id) {
		Assert.isTrue(id > 0, "El id es cero");

		IncidenciaNominaDto incidencia = findOne(
				CollectionUtils.toList(
						FilterFactory.eq("e.id", id)
						));
		Assert.notNull(incidencia, "No existe la incidencia con el id proporcionado");

		EmpleadoNominaDto empleado = empresaData.empleadoNominaDao().findOne(
				CollectionUtils.toList(
						FilterFactory.eq("e.id", incidencia.getEmpleadoId())
						));
		Assert.notNull(empleado, "El empleado no existe con el id indicado en la incidencia de nómina");

		// Validamos si el cálculo original ya fue utilizado
		CalculoNominaDto calculo = empresaData.calculoNominaDao().findOne(
				CollectionUtils.toList(
						FilterFactory.eq("e.anio",  incidencia.getAnio()),
						FilterFactory.eq("e.periodo",  incidencia.getPeriodo()),
						FilterFactory.eq("e.periodicidad",  empleado.getPeriodicidad())
						));

		if(calculo != null){
			int prev = queryInt(
					Query.select(getConnectionProvider().getDialect(), "cfdinomina as e")
					.setProjection(Projections.count("e.*"))
					.add(Restrictions.eq("e.empleado_id", empleado.getId()))
					.add(Restrictions.eq("e.calculo_id", calculo.getId()))
					);
			Assert.isTrue(prev == 0, "No se puede eliminar la incidencia por que el cálculo de nómina para el empleado ya fue realizado");			
		}

		// The delete runs only after the stamped-calculation check has passed.
		executeUpdate2(
				Query.delete(getConnectionProvider().getDialect(), "incidencianomina")
				.add(Restrictions.eq("id", id))
				);

	}

	/**
	 * Imports a batch of incidents for one year, period and periodicity in two passes: the first
	 * validates every dto and caches employees and concepts, the second inserts. A failure in the
	 * first pass leaves the table untouched.
	 */
	@Override
	public void registerIncidents( int anio,  int periodo, String periodicidad, List<IncidenciaNominaDto> incidencias) {

		Assert.notEmpty(incidencias, "El listado de dtos es inválido");
		// The year must be at least 2015 and the period at least 1.
		Assert.isTrue(anio >= 2015 , "El año debe ser igual o mayor que el 2015");
		Assert.isTrue(periodo >=1 , "El periodo debe ser mayor que 1");
		Assert.hasText(periodicidad, "La periodicidad es inválida");

		// Caches keyed by employee id and by "clave::tipo" mean each distinct employee and concept
		// is queried only once per batch.
		Map<Integer, EmpleadoNominaDto> empleados = new HashMap<>();
		Map<String, ConceptoNominaDto> conceptos = new HashMap<>();
		
		PayrollEmployeeService personalNominaDao = empresaData.empleadoNominaDao();
		ConceptoNominaService globalConceptoDao = globalData.globalConceptoNominaDao();
		ConceptoNominaService conceptoNominaDao = empresaData.conceptoNominaDao();

		for(IncidenciaNominaDto dto : incidencias){

			Assert.isTrue(dto.getEmpleadoId() > 0, "El id del empleado es inválido");
			Assert.hasText(dto.getConcepto(), "El nombre del concepto es inválido");
			Assert.hasText(dto.getConceptoTipo(), "El tipo del concepto es inválido");
			Assert.notNull(dto.getValor(), "El valor de alguna incidencia es nulo");
			// Null is checked before the zero test so eqZero never receives a null value.
			Assert.isTrue(!NumericUtils.eqZero(dto.getValor()), "Alguna incidencia tiene valor cero");

			// Obtenemos el empleado
			if(!empleados.containsKey(dto.getEmpleadoId())){
				EmpleadoNominaDto empleado = personalNominaDao.findOne(
						CollectionUtils.toList(
								FilterFactory.eq("e.id", dto.getEmpleadoId())
								));
				if(empleado == null){
					throw new RuntimeException("El empleado no existe con id: " + dto.getEmpleadoId());
				}
				// Every employee must share the batch's periodicity; one mismatched employee
				// aborts the whole batch before any insert.
				if(!periodicidad.equals(empleado.getPeriodicidad())){
					throw new RuntimeException("El empleado '"+dto.getEmpleadoNumero()+"' no pertenece a la periocidiad indicada: " + periodicidad);
				}

				empleados.put(dto.getEmpleadoId(), empleado);
			}

			// Validamos que el concepto exista
			String conceptoDescripcion = dto.getConcepto() + "::" + dto.getConceptoTipo();
			// The composite key overwrites the caller's conceptoDescripcion on the dto itself; the
			// second pass reads it back from there. Example: clave "P001" with tipo "ORD" gives
			// "P001::ORD".
			dto.setConceptoDescripcion(conceptoDescripcion);
			if(!conceptos.containsKey(conceptoDescripcion)){
				List filtrosConcepto = CollectionUtils.toList(
						FilterFactory.eq("e.clave", dto.getConcepto()),
						FilterFactory.eq("e.tipo", dto.getConceptoTipo())
						);

				ConceptoNominaDto concepto = globalConceptoDao.findOne(filtrosConcepto);
				if(concepto == null){
					concepto = conceptoNominaDao.findOne(filtrosConcepto);
					Assert.notNull(concepto, "El concepto '" + dto.getConcepto()+"' con tipo '"+dto.getConceptoTipo()+"' no existe en el catálogo global ni en la empresa");
				}

				// Only a concept found in one of the catalogues is cached, since the company
				// lookup asserts non-null first.
				conceptos.put(conceptoDescripcion, concepto);
			}

		}

		// Verificamos que no exista el cálculo de nómina
		int prev = queryInt(
				Query.select(getConnectionProvider().getDialect(), "calculonomina as e")
				.setProjection(Projections.count("e.*"))
				.add(Restrictions.eq("e.anio", anio))
				.add(Restrictions.eq("e.periodo", periodo))
				.add(Restrictions.eq("e.periodicidad", periodicidad))
				);

		// Unlike the single-incident methods, any calculation row for the year, period and
		// periodicity blocks the import, whether or not these employees were stamped.
		Assert.isTrue(prev == 0, "No se puede realizar la importación por que el cálculo de nómina ya fue realizado");			

		// All rows of one batch share the same creation timestamp and creator.
		Date creacion = new Date();
		String creador = getSchemaName();
		// Each dto yields its own row with its own sequence id, repeated dtos included; year and
		// period come from the method arguments, not from the dtos.
		for(IncidenciaNominaDto dto : incidencias){

			int newId = queryInt( 
					Query.fromSequence(getConnectionProvider().getDialect(), "cofac_sequence")
					);

			// Both lookups always hit, because the first pass filled the caches for every dto.
			EmpleadoNominaDto empleado = empleados.get(dto.getEmpleadoId());
			ConceptoNominaDto concepto= conceptos.get(dto.getConceptoDescripcion());

			executeUpdate2( 
					Query.insert(getConnectionProvider().getDialect(), "incidencianomina")
					.addValue("id", newId)
					.addValue("creacion", creacion)
					.addValue("creador", creador)
					.addValue("empleado_id", empleado.getId())
					.addValue("concepto", concepto.getClave())
					.addValue("conceptodescripcion", concepto.getDescripcion())
					.addValue("conceptotipo", concepto.getTipo())
					.addValue("conceptovirtual", concepto.isVirtual())
					.addValue("anio", anio)
					.addValue("periodo", periodo)
					.addValue("valor", dto.getValor())
					.addValue("fecha", dto.getFecha())
					.addValue("automatica", Boolean.FALSE)
					);
		}

	}

	/**
	 * Uses the same joins as findPage, so filters on empl or p columns behave the same when
	 * counting and when paging.
	 */
	@Override
	public int count(List<Filter> filters) {

		Query query = Query.select(getConnectionProvider().getDialect(), "incidencianomina as e")
				.setProjection(Projections.count("e.id"))
				.leftJoin("empleadonomina as empl", "empl.id", "e.empleado_id")
				.leftJoin("persona as p", "p.id", "empl.persona_id");

		applyFilters(query, filters);

		return queryInt(query);
	}



	/**
	 * Aliased projections give the labels IncidenciaNominaRowMapper reads; empleado and persona
	 * fields come through left joins, so an incident stays listed even when its employee or person
	 * row is missing.
	 */
	@Override
	public List<IncidenciaNominaDto> findPage(List<Filter> filters, List<Order> orders, 
			int pageSize, int pageNumber) {

		Query query = Query.select(getConnectionProvider().getDialect(), "incidencianomina as e")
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

		// Filters and orders are applied after the joins so they can refer to the e, empl and p
		// aliases.
		applyFilters(query, filters);
		applyOrders(query, orders);

		return queryList(query, new IncidenciaNominaRowMapper());
	}

	/**
	 * Passes null orders and a zero page size and number to findPage and reduces the list through
	 * singleOrNull; callers in this class treat a null result as not found.
	 */
	public IncidenciaNominaDto findOne(List<Filter> filters) {
		return singleOrNull(
				findPage(filters, null,0,0));
	}

	/**
	 * Untyped entry point that forwards its raw filter list to findOne.
	 */
	public Object find(List filters) {
		return findOne(filters);
	}

}
