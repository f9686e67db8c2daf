/*
 * Records and removes daily attendance entries for payroll employees in the asistencia table, and
 * pages through them. Before writing, it finds the payroll period that covers the entry's date for
 * the employee's periodicity, trying the company's periods before the global ones. Delete always,
 * and register only when asked, then refuse the change when that period's payroll calculation
 * already has a cfdinomina row for the employee. register updates the row already held for that
 * employee and date, or inserts one. Reads share one query joined to empleadonomina, and findOne
 * and search reuse findPage.
 */
package com.belnovio.cofac.nomina.calculo;

import com.belnovio.cofac.ingreso.QueryDaoSupport;
import com.belnovio.cofac.mapper.nomina.AsistenciaMapper;
import com.belnovio.cofac.payroll2.AttendanceService;
import com.belnovio.cofac.dto.common.PeriodoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.AsistenciaDto;
import com.belnovio.cofac.dto.empresa.nominas.CalculoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.EmpleadoNominaDto;
import com.belnovio.cofac.spring.main.EmpresaDataContext;
import com.belnovio.cofac.spring.main.GlobalDataContext;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.Order;
import com.belnovio.querier.Helper;
import com.belnovio.querier.Query;
import com.belnovio.querier.projection.Projections;
import com.belnovio.querier.restriction.Restrictions;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.Assert;

import static com.belnovio.common.querier.FilterFactory.eq;
import static com.belnovio.common.querier.FilterFactory.gte;
import static com.belnovio.common.querier.FilterFactory.lte;
import static com.belnovio.common.querier.FilterFactory.toList;

public class AttendanceDao extends QueryDaoSupport implements AttendanceService {
    /**
     * Company-scoped data access, the source of employees, company payroll periods and payroll
     * calculations.
     */
    @Autowired
    private EmpresaDataContext companyData;
    /**
     * Fallback source for payroll periods when the company defines none covering the date.
     */
    @Autowired
    private GlobalDataContext globalData;

    /**
     * Returns the id of the attendance row for the dto's employee and date. Passing
     * validatePayroll as false skips the calculated-payroll check. Every failed check throws
     * IllegalArgumentException from Spring's Assert before anything is written.
     */
    @Override
    public int register(AsistenciaDto dto, boolean validatePayroll) {
        Assert.notNull(dto, "El dto es inválido");
        Assert.isTrue(dto.getEmpleadoId() > 0, "El id del empleado es inválido");
        Assert.notNull(dto.getFecha(), "La fecha es inválida");
        Assert.hasText(dto.getTipo(), "El tipo es inválido");
        // The employee is loaded by id to confirm it exists and to get its periodicity for the
        // period lookup.
        final EmpleadoNominaDto employee = companyData.empleadoNominaDao().search(toList(
                eq("e.id", dto.getEmpleadoId())
        ));
        Assert.notNull(employee, "El empleado no existe con el id indicado en la incidencia de nómina");
        // The period must contain the date, so inicio <= fecha <= termino. For example, a date on
        // day 10 matches a period running from day 1 to day 15 with the employee's periodicity.
        PeriodoNominaDto period = companyData.periodoNominaDao().search(toList(
                lte("inicio", dto.getFecha()),
                gte("termino", dto.getFecha()),
                eq("periodicidad", employee.getPeriodicidad())
        ));
        // The global table is consulted only when the company has no matching period. If neither
        // has one, registration fails.
        if (period == null) {
            period = globalData.globalPeriodoNominaDao().search(toList(
                    lte("inicio", dto.getFecha()),
                    gte("termino", dto.getFecha()),
                    eq("periodicidad", employee.getPeriodicidad())
            ));
            Assert.notNull(period, "No se ha definido el periodo para la fecha proporcionada");
        }
        if (validatePayroll) {
            // A calculation is matched by the period's anio, periodo and periodicidad. If none
            // exists, the entry is accepted without the count below.
            final CalculoNominaDto payrollCalc = companyData.calculoNominaDao().search(toList(
                    eq("e.anio", period.getAnio()),
                    eq("e.periodo", period.getPeriodo()),
                    eq("e.periodicidad", period.getPeriodicidad())
            ));
            if (payrollCalc != null) {
                // The count of cfdinomina rows for this employee and calculation must be zero. A
                // calculation that has rows only for other employees still lets this employee's
                // attendance change.
                Assert.isTrue(queryInt(Query.select(getQueryContext().getDialect(), "cfdinomina as e")
                        .setProjection(Projections.count("e.*"))
                        .add(Restrictions.eq("e.empleado_id", employee.getId()))
                        .add(Restrictions.eq("e.calculo_id", payrollCalc.getId()))
                ) == 0, "No se puede guardar la asistencia por que el cálculo de nómina ya fue realizado");
            }
        }
        // The lookup is by employee and date, not by the dto's id, so a dto carrying any id still
        // lands on the row for that day.
        AsistenciaDto existing = findOne(toList(
                eq("e.empleado_id", employee.getId()),
                eq("e.fecha", dto.getFecha())
        ));
        if (existing != null) {
            // Only a changed tipo triggers an update. With the same tipo nothing is written, and
            // the existing id is still returned.
            if (Helper.isDiff(existing.getTipo(), dto.getTipo())) {
                executeUpdate(Query.update(getQueryContext().getDialect(), "asistencia")
                        .addValue("tipo", dto.getTipo())
                        .add(Restrictions.eq("id", existing.getId()))
                );
            }
            return existing.getId();
        } else {
            // A new id is drawn from cofac_sequence before the insert, and that same id is written
            // and returned.
            final int id = queryInt(Query.fromSequence(getQueryContext().getDialect(), "cofac_sequence"));
            executeUpdate(Query.insert(getQueryContext().getDialect(), "asistencia")
                    .addValue("id", id)
                    .addValue("empleado_id", employee.getId())
                    .addValue("fecha", dto.getFecha())
                    .addValue("tipo", dto.getTipo())
            );
            return id;
        }
    }


    /**
     * Resolves the period from the stored row's date just as register does, but here the
     * cfdinomina check always runs.
     */
    @Override
    public void delete(int id) {
        // Ids must be positive; zero or negative fails before any query.
        Assert.isTrue(id > 0, "El id es cero");
        final AsistenciaDto attendance = findOne(toList(
                eq("e.id", id)
        ));
        Assert.notNull(attendance, "No existe la asistencia con el id proporcionado");
        final EmpleadoNominaDto employee = companyData.empleadoNominaDao().search(toList(
                eq("e.id", attendance.getEmpleadoId())
        ));
        PeriodoNominaDto period = companyData.periodoNominaDao().search(toList(
                lte("inicio", attendance.getFecha()),
                gte("termino", attendance.getFecha()),
                eq("periodicidad", employee.getPeriodicidad())
        ));
        if (period == null) {
            period = globalData.globalPeriodoNominaDao().search(toList(
                    lte("inicio", attendance.getFecha()),
                    gte("termino", attendance.getFecha()),
                    eq("periodicidad", employee.getPeriodicidad())
            ));
            Assert.notNull(period, "No se ha definido el periodo para la fecha proporcionada");
        }
        final CalculoNominaDto payrollCalc = companyData.calculoNominaDao().search(toList(
                eq("e.anio", period.getAnio()),
                eq("e.periodo", period.getPeriodo()),
                eq("e.periodicidad", period.getPeriodicidad())
        ));
        if (payrollCalc != null) {
            Assert.isTrue(queryInt(Query.select(getQueryContext().getDialect(), "cfdinomina as e")
                    .setProjection(Projections.count("e.*"))
                    .add(Restrictions.eq("e.empleado_id", attendance.getEmpleadoId()))
                    .add(Restrictions.eq("e.calculo_id", payrollCalc.getId()))
            ) == 0, "No se puede eliminar la asistencia por que el cálculo de nómina para el empleado ya fue realizado");
        }
        // Reached only after every assertion above has passed.
        executeUpdate(Query.delete(getQueryContext().getDialect(), "asistencia")
                .add(Restrictions.eq("id", id))
        );
    }

    /**
     * Counts with the same join as findPage, so filters naming empl columns work in both.
     */
    @Override
    public int count(List<Filter> filters) {
        final Query query = Query.select(getQueryContext().getDialect(), "asistencia as e")
                .setProjection(Projections.count("e.id"))
                .leftJoin("empleadonomina as empl", "empl.id", "e.empleado_id");
        applyFilters(query, filters);
        return queryInt(query);
    }

    @Override
    public List<AsistenciaDto> findPage(List<Filter> filters, List<Order> orders, int pageSize, int pageNumber) {
        // The employee id is read from the joined empleadonomina row under the label empleadoId,
        // and AsistenciaMapper turns each row into a dto.
        final Query query = Query.select(getQueryContext().getDialect(), "asistencia as e")
                .setProjection(Projections.createList()
                        .add(Projections.property("e.id"))
                        .add(Projections.property("empl.id", "empleadoId"))
                        .add(Projections.property("e.fecha"))
                        .add(Projections.property("e.tipo"))
                )
                .leftJoin("empleadonomina as empl", "empl.id", "e.empleado_id")
                .setPageSize(pageSize)
                .setPageNumber(pageNumber);
        applyFilters(query, filters);
        applyOrders(query, orders);
        return queryList(query, new AsistenciaMapper());
    }


    /**
     * Passes no orders and a zero page size and number, and hands the page to singleOrNull.
     * Callers in this class treat a null result as not found.
     */
    public AsistenciaDto findOne(List<Filter> filters) {
        return singleOrNull(findPage(filters, null, 0, 0));
    }

    /**
     * Untyped entry point from the service interface; the raw list is passed on as the filter
     * list.
     */
    @Override
    public Object search(List filters) {
        return findOne(filters);
    }
}
