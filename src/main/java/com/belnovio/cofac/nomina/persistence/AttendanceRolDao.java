/*
 * Saves, deletes and queries per-day attendance roster rows (table rolasistencia) for payroll
 * employees. Saving and deleting both find the payroll period that contains the roster date for
 * the employee's periodicity. They then refuse the change if a payroll calculation for that period
 * already has a cfdinomina row for the employee; saving runs this check only on request. Saving is
 * an upsert keyed by employee and date. findOne, count and findPage share one select shape joined
 * to empleadonomina, and the write paths use findOne to load the current row.
 */
package com.belnovio.cofac.nomina.persistence;

import com.belnovio.cofac.payroll.PayrollRolService;
import com.belnovio.cofac.dao.BaseQueryDao;
import com.belnovio.cofac.mapper.nomina.RolAsistenciaRowMapper;
import com.belnovio.cofac.dto.common.PeriodoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.CalculoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.EmpleadoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.RolAsistenciaDto;
import com.belnovio.cofac.spring.main.EmpresaDataContext;
import com.belnovio.cofac.spring.main.GlobalDataContext;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.querier.Helper;
import com.belnovio.querier.Query;
import com.belnovio.querier.projection.Projections;
import com.belnovio.querier.restriction.Restrictions;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.Assert;

public class AttendanceRolDao extends BaseQueryDao implements PayrollRolService {

	@Autowired
	private EmpresaDataContext empresaDataContext;
	
	@Autowired
	private GlobalDataContext globalDataContext;
	
	/**
	 * Returns the roster row id, whether the row already existed or was just created. Passing
	 * validatePayrollCalculo as false skips the calculation guard, so the row can change even
	 * after payroll for its period was run.
	 */
	@Override
	public int saveAttendanceRoster(RolAsistenciaDto dto, boolean validatePayrollCalculo) {
		Assert.notNull(dto, "El dto es inválido");
		Assert.isTrue(dto.getEmpleadoId() > 0, "El id del empleado es inválido");
		Assert.notNull(dto.getFecha(), "La fecha es inválida");
		EmpleadoNominaDto employee = empresaDataContext.empleadoNominaDao().findOne(
				CollectionUtils.toList(FilterFactory.eq("e.id", dto.getEmpleadoId())));
		Assert.notNull(employee, "El empleado no existe con el id indicado en la incidencia de nómina");

		// Company periods win; the global catalogue is queried only when no company period of the
		// employee's periodicity covers the date. The assertion sits inside the fallback, so the
		// save fails only when both lookups miss.
		PeriodoNominaDto period = empresaDataContext.periodoNominaDao().findOne(CollectionUtils.toList(
				FilterFactory.lte("e.inicio", dto.getFecha()), FilterFactory.gte("e.termino", dto.getFecha()),
				FilterFactory.eq("e.periodicidad", employee.getPeriodicidad())));
		if(period == null) {
			period = globalDataContext.globalPeriodoNominaDao().findOne(CollectionUtils.toList(
					FilterFactory.lte("e.inicio", dto.getFecha()), FilterFactory.gte("e.termino", dto.getFecha()),
					FilterFactory.eq("e.periodicidad", employee.getPeriodicidad())));
			
			Assert.notNull(period, "No se ha definido el periodo para la fecha proporcionada");
		}
		
		if(validatePayrollCalculo) {
			CalculoNominaDto calc = empresaDataContext.calculoNominaDao().findOne(
					CollectionUtils.toList(FilterFactory.eq("e.anio", period.getAnio()),
							FilterFactory.eq("e.periodo", period.getPeriodo()),
							FilterFactory.eq("e.periodicidad", period.getPeriodicidad())));
			if(calc != null) {
				// A calculation for the period does not block the save by itself; it blocks only
				// when a cfdinomina row links this employee to that calculation, so employees
				// outside that run can still be edited.
				int rowsAffected = queryInt(Query.select(getConnectionProvider().getDialect(),"cfdinomina as e")
						.setProjection(Projections.count("e.*"))
						.add(Restrictions.eq("e.empleado_id", employee.getId()))
						.add(Restrictions.eq("e.calculo_id", calc.getId())));
				Assert.isTrue(rowsAffected == 0 , "No se puede guardar el rol de asistencia por que el cálculo de nómina ya fue realizado");
			}
		}
		
		// The lookup by employee and date decides between update and insert, which is how this
		// method avoids creating a second row for the same employee and day.
		RolAsistenciaDto oldDto = this.findOne(CollectionUtils.toList(
				FilterFactory.eq("e.empleado_id", employee.getId()), FilterFactory.eq("e.fecha", dto.getFecha())));
		
		if(oldDto != null) {
			Query qry = Query.update(getConnectionProvider().getDialect(), "rolasistencia");
			// Only changed columns go into the update; for example, if only horas moves from 8 to
			// 6, the statement sets horas alone and leaves descanso untouched.
			if(oldDto.isDescanso() != dto.isDescanso()) {
				qry.addValue("descanso", dto.isDescanso());
			}
			
			if(Helper.isDiff(oldDto.getHoras(), dto.getHoras())) {
				qry.addValue("horas", dto.getHoras());
			}
			
			// When nothing changed no statement is sent, because the update would have no values
			// to set; the existing id is still returned.
			if(qry.getValues().size() > 0) {
				qry.add(Restrictions.eq("id", oldDto.getId()));
				this.executeUpdate2(qry);
			}
			
			return oldDto.getId();
		}
		else {
			//Insert the object
			int rosterId = this.queryInt(Query.fromSequence(getConnectionProvider().getDialect(), "cofac_sequence"));
			
			this.executeUpdate2(Query.insert(getConnectionProvider().getDialect(), "rolasistencia")
					.addValue("id", rosterId)
					.addValue("empleado_id", employee.getId())
					.addValue("fecha", dto.getFecha())
					.addValue("descanso", dto.isDescanso())
					.addValue("horas", dto.getHoras()));

			return rosterId;
		}
	}

	/**
	 * Unlike saving, deletion always applies the calculation guard. The employee is loaded only
	 * for its periodicity, which selects the period for the stored row's date.
	 */
	@Override
	public void deleteAttendanceRoster(int id) {
		Assert.isTrue(id > 0, "El id es cero");
		
		RolAsistenciaDto dto = this.findOne(CollectionUtils.toList(FilterFactory.eq("e.id", id)));
		Assert.notNull(dto, "No existe el rol de asistencia con el id proporcionado");

		EmpleadoNominaDto employee = empresaDataContext.empleadoNominaDao()
				.findOne(CollectionUtils.toList(FilterFactory.eq("e.id", dto.getEmpleadoId())));

		PeriodoNominaDto period = empresaDataContext.periodoNominaDao()
				.findOne(CollectionUtils.toList(FilterFactory.lte("e.inicio", dto.getFecha()),
						FilterFactory.gte("e.termino", dto.getFecha()),
						FilterFactory.eq("e.periodicidad", employee.getPeriodicidad())));
		
		if(period == null) {
			period = globalDataContext.globalPeriodoNominaDao()
					.findOne(CollectionUtils.toList(FilterFactory.lte("e.inicio", dto.getFecha()),
							FilterFactory.gte("e.termino", dto.getFecha()),
							FilterFactory.eq("e.periodicidad", employee.getPeriodicidad())));
			
			Assert.notNull(period, "No se ha definido el periodo para la fecha proporcionada");
		}
		

		CalculoNominaDto calc = empresaDataContext.calculoNominaDao().findOne(
				CollectionUtils.toList(FilterFactory.eq("e.anio", period.getAnio()),
						FilterFactory.eq("e.periodo", period.getPeriodo()),
						FilterFactory.eq("e.periodicidad", period.getPeriodicidad())));
		if(calc != null) {
			int rowsAffected = queryInt(Query.select(getConnectionProvider().getDialect(),"cfdinomina as e")
					.setProjection(Projections.count("e.*"))
					.add(Restrictions.eq("e.empleado_id", dto.getEmpleadoId()))
					.add(Restrictions.eq("e.calculo_id", calc.getId())));
			
			Assert.isTrue(rowsAffected == 0, "No se puede eliminar el rol de asistencia por que el cálculo de nómina para el empleado ya fue realizado");
		}

		this.executeUpdate2(Query.delete(getConnectionProvider().getDialect(), "rolasistencia").add(Restrictions.eq("id", id)));
	}
	
	@Override
	public int count(List<Filter> filters) {
		// Uses the same empleadonomina join as findPage, so filters that name empl columns behave
		// the same when counting and when listing.
		Query query = Query.select(getConnectionProvider().getDialect(), "rolasistencia as e")
				.setProjection(Projections.count("e.id")).leftJoin("empleadonomina as empl", "empl.id", "e.empleado_id");
		applyFilters(query, filters);
		return queryInt(query);
	}
	
	@Override
	public List<RolAsistenciaDto> findPage(List<Filter> filters, List<Order> orders, int pageSize, int pageNumber) {
		Query query = Query.select(getConnectionProvider().getDialect(), "rolasistencia as e")
				.setProjection(Projections.createList()
							.add(Projections.property("e.id"))
							.add(Projections.property("empl.id","empleadoId"))
							.add(Projections.property("e.fecha"))
							.add(Projections.property("e.descanso"))
							.add(Projections.property("e.horas")))
				.leftJoin("empleadonomina as empl", "empl.id", "e.empleado_id")
				.setPageSize(pageSize).setPageNumber(pageNumber);
		applyFilters(query, filters);
		applyOrders(query, orders);
		return queryList(query, new RolAsistenciaRowMapper());
	}
	
	/**
	 * saveAttendanceRoster and deleteAttendanceRoster read a null result as meaning that no
	 * matching roster row exists.
	 */
	public RolAsistenciaDto findOne(List<Filter> filters) {
		return this.singleOrNull(this.findPage(filters, null, 0, 0));
	}
	
	public Object findObject(List filters) {
		return findOne(filters);
	}
}
