/*
 * Saves, deletes, counts and pages through attendance-roll entries in the rolasistencia table,
 * each holding an employee, a date, a rest-day flag and hours. Both writes find the employee's
 * payroll period for the entry date and periodicity, looking in company data before global data.
 * They refuse the change when a cfdinomina row already links that employee to the period's payroll
 * calculation. All reads go through findPage, which joins empleadonomina and maps rows with
 * RolAsistenciaMapper; findFirst and the writes' own lookups reuse it. Queries are built with
 * Query and run through the inherited helpers queryInt, executeUpdate and queryList.
 */
package com.belnovio.cofac.nomina.calculo;

import com.belnovio.cofac.ingreso.QueryDaoSupport;
import com.belnovio.cofac.dto.empresa.nominas.RolAsistenciaDto;
import com.belnovio.cofac.spring.main.EmpresaDataContext;
import com.belnovio.cofac.spring.main.GlobalDataContext;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.querier.Helper;
import com.belnovio.querier.Query;
import com.belnovio.querier.projection.Projections;
import com.belnovio.querier.restriction.Restrictions;
import com.belnovio.cofac.mapper.nomina.RolAsistenciaMapper;
import com.belnovio.cofac.payroll2.AttendanceRollService;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.Assert;

public class AttendanceRollServiceImpl extends QueryDaoSupport implements AttendanceRollService {

    /**
     * Supplies the company-level DAOs used here for employees, payroll periods and payroll
     * calculations.
     */
    @Autowired
    private EmpresaDataContext empresaDataContext;

    /**
     * Supplies the global payroll-period DAO, consulted only when the company has no matching
     * period.
     */
    @Autowired
    private GlobalDataContext globalDataContext;

    /**
     * Returns the id of the stored row: the existing id when an entry for the same employee and
     * date is found, otherwise a new id. The receipt check runs only when checkCalculo is true. A
     * null dto, a non-positive employee id, a null date, an unknown employee or a date with no
     * period fails a Spring Assert, which throws IllegalArgumentException before anything is
     * written.
     */
    @Override
    public int insertAttendanceRoll(RolAsistenciaDto dto, boolean checkCalculo) {
        Assert.notNull(dto, "El dto es inválido");
        Assert.isTrue(dto.getEmpleadoId() > 0, "El id del empleado es inválido");
        Assert.notNull(dto.getFecha(), "La fecha es inválida");
        // The employee is loaded for its periodicity, which picks the period; a date can fall in
        // several periods of different periodicities.
        var empleado = empresaDataContext.empleadoNominaDao().findFirst(
                FilterFactory.toList(
                        FilterFactory.eq("e.id", dto.getEmpleadoId())
                )
        );
        Assert.notNull(empleado, "El empleado no existe con el id indicado en la incidencia de nómina");
        // The company period takes precedence; the global one is the fallback
        var periodo = empresaDataContext.periodoNominaDao().findFirst(
                FilterFactory.toList(
                        FilterFactory.lte("inicio", dto.getFecha()),
                        FilterFactory.gte("termino", dto.getFecha()),
                        FilterFactory.eq("periodicidad", empleado.getPeriodicidad())
                )
        );
        // When neither the company nor the global data covers the date for this periodicity, the
        // assert below stops the save.
        if (periodo == null) {
            periodo = globalDataContext.globalPeriodoNominaDao().findFirst(
                    FilterFactory.toList(
                            FilterFactory.lte("inicio", dto.getFecha()),
                            FilterFactory.gte("termino", dto.getFecha()),
                            FilterFactory.eq("periodicidad", empleado.getPeriodicidad())
                    )
            );
            Assert.notNull(periodo, "No se ha definido el periodo para la fecha proporcionada");
        }
        if (checkCalculo) {
            // Refuse changes once a payroll receipt exists for this employee in the period's calculation
            var calculo = empresaDataContext.calculoNominaDao().findFirst(
                    FilterFactory.toList(
                            FilterFactory.eq("e.anio", periodo.getAnio()),
                            FilterFactory.eq("e.periodo", periodo.getPeriodo()),
                            FilterFactory.eq("e.periodicidad", periodo.getPeriodicidad())
                    )
            );
            // With no calculation for the period there can be no receipt, so the save goes ahead
            // unchecked.
            if (calculo != null) {
                var q = Query.select(getQueryContext().getDialect(), "cfdinomina as e")
                        .setProjection(Projections.count("e.*"))
                        .add(Restrictions.eq("e.empleado_id", empleado.getId()))
                        .add(Restrictions.eq("e.calculo_id", calculo.getId()));
                // Any receipt count above zero for this employee and calculation aborts the save.
                Assert.isTrue(queryInt(q) == 0, "No se puede guardar el rol de asistencia por que el cálculo de nómina ya fue realizado");
            }
        }
        // An existing entry for the same employee and date is updated instead of inserted
        var existing = findFirst(FilterFactory.toList(
                        FilterFactory.eq("e.empleado_id", empleado.getId()),
                        FilterFactory.eq("e.fecha", dto.getFecha())
                )
        );
        if (existing != null) {
            var q = Query.update(getQueryContext().getDialect(), "rolasistencia");
            // Only changed columns go into the update. For example, existing hours 8 and rest flag
            // false, with incoming hours 8 and rest flag true, update just descanso.
            if (existing.isDescanso() != dto.isDescanso()) {
                q.addValue("descanso", dto.isDescanso());
            }
            if (Helper.isDiff(existing.getHoras(), dto.getHoras())) {
                q.addValue("horas", dto.getHoras());
            }
            // When nothing differs, no statement runs, but the existing id is still returned.
            if (q.getValues().size() > 0) {
                q.add(Restrictions.eq("id", existing.getId()));
                executeUpdate(q);
            }
            return existing.getId();
        }
        else {
            // The id is taken from the sequence before the insert so that the same value is
            // written and returned.
            var id = queryInt(Query.fromSequence(getQueryContext().getDialect(), "cofac_sequence"));
            executeUpdate(Query.insert(getQueryContext().getDialect(), "rolasistencia")
                    .addValue("id", id)
                    .addValue("empleado_id", empleado.getId())
                    .addValue("fecha", dto.getFecha())
                    .addValue("descanso", dto.isDescanso())
                    .addValue("horas", dto.getHoras()));
            return id;
        }
    }

    /**
     * Unlike the insert, the receipt check here always runs. A non-positive id or an id with no
     * row fails an assert before any lookup of period or calculation.
     */
    @Override
    public void removeAttendanceRoll(int id) {
        Assert.isTrue(id > 0, "El id es cero");
        var rol = findFirst(
                FilterFactory.toList(
                        FilterFactory.eq("e.id", id)
                )
        );
        Assert.notNull(rol, "No existe el rol de asistencia con el id proporcionado");
        var empleado = empresaDataContext.empleadoNominaDao().findFirst(
                FilterFactory.toList(
                        FilterFactory.eq("e.id", rol.getEmpleadoId())
                )
        );
        // Period resolution matches the insert: the company period first, then the global one,
        // using the stored entry's date and the employee's periodicity.
        var periodo = empresaDataContext.periodoNominaDao().findFirst(
                FilterFactory.toList(
                        FilterFactory.lte("inicio", rol.getFecha()),
                        FilterFactory.gte("termino", rol.getFecha()),
                        FilterFactory.eq("periodicidad", empleado.getPeriodicidad())
                )
        );
        if (periodo == null) {
            periodo = globalDataContext.globalPeriodoNominaDao().findFirst(
                    FilterFactory.toList(
                            FilterFactory.lte("inicio", rol.getFecha()),
                            FilterFactory.gte("termino", rol.getFecha()),
                            FilterFactory.eq("periodicidad", empleado.getPeriodicidad())
                    )
            );
            Assert.notNull(periodo, "No se ha definido el periodo para la fecha proporcionada");
        }
        var calculo = empresaDataContext.calculoNominaDao().findFirst(
                FilterFactory.toList(
                        FilterFactory.eq("e.anio", periodo.getAnio()),
                        FilterFactory.eq("e.periodo", periodo.getPeriodo()),
                        FilterFactory.eq("e.periodicidad", periodo.getPeriodicidad())
                )
        );
        // A delete is blocked only when a calculation exists for the period and already has a
        // receipt for this employee.
        if (calculo != null) {
            var q = Query.select(getQueryContext().getDialect(), "cfdinomina as e")
                    .setProjection(Projections.count("e.*"))
                    .add(Restrictions.eq("e.empleado_id", rol.getEmpleadoId()))
                    .add(Restrictions.eq("e.calculo_id", calculo.getId()));
            Assert.isTrue(queryInt(q) == 0, "No se puede eliminar el rol de asistencia por que el cálculo de nómina para el empleado ya fue realizado");
        }
        // The row is removed by id alone once every check has passed.
        var q = Query.delete(getQueryContext().getDialect(), "rolasistencia")
                .add(Restrictions.eq("id", id));
        executeUpdate(q);
    }

    /**
     * Joins empleadonomina in the same way as findPage, so the same filters, including ones on
     * empl columns, give a count that matches the pages.
     */
    @Override
    public int count(List<Filter> filters) {
        var query = Query.select(getQueryContext().getDialect(), "rolasistencia as e")
                .setProjection(Projections.count("e.id"))
                .leftJoin("empleadonomina as empl", "empl.id", "e.empleado_id");
        applyFilters(query, filters);
        return queryInt(query);
    }

    @Override
    public List<RolAsistenciaDto> findPage(List<Filter> filters, List<Order> orders, int pageSize, int pageNumber) {
        // The employee id is read from the joined table and aliased to empleadoId for the mapper.
        // The other columns come from the roll entry.
        var query = Query.select(getQueryContext().getDialect(), "rolasistencia as e")
                .setProjection(Projections.createList()
                        .add(Projections.property("e.id"))
                        .add(Projections.property("empl.id", "empleadoId"))
                        .add(Projections.property("e.fecha"))
                        .add(Projections.property("e.descanso"))
                        .add(Projections.property("e.horas"))
                )
                .leftJoin("empleadonomina as empl", "empl.id", "e.empleado_id")
                .setPageSize(pageSize)
                .setPageNumber(pageNumber);
        // Filters are applied before orders; the page size and number set above limit the rows
        // returned.
        applyFilters(query, filters);
        applyOrders(query, orders);
        return queryList(query, new RolAsistenciaMapper());
    }

    /**
     * Calls findPage with no orders and zero for both page size and page number, then reduces the
     * list to one entry or null through singleOrNull.
     */
    @Override
    public RolAsistenciaDto findFirst(List<Filter> filters) {
        return singleOrNull(findPage(filters, null, 0, 0));
    }
}
