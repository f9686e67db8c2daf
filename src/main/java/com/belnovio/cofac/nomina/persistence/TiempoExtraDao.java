/*
 * Stores overtime hours per employee and date in the tiempoextra table. Both createOvertime and
 * deleteOvertime first find the payroll period that contains the date for the employee's
 * periodicity, trying the company's periods before the global ones. They then look up the payroll
 * calculation for that year, period and periodicity, and refuse the change if a cfdinomina row
 * already links the employee to that calculation. createOvertime updates the row for an existing
 * employee and date or inserts a new one. count and findPage left-join empleadonomina as empl, and
 * findOne reduces findPage with singleOrNull.
 */
package com.belnovio.cofac.nomina.persistence;

import com.belnovio.cofac.mapper.nomina.TiempoExtraRowMapper;
import com.belnovio.cofac.dao.BaseQueryDao;
import com.belnovio.cofac.payroll.PayrollOvertimeDao;
import com.belnovio.cofac.dto.common.PeriodoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.CalculoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.EmpleadoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.TiempoExtraDto;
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

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.Assert;

public class TiempoExtraDao extends BaseQueryDao implements PayrollOvertimeDao {
    /**
     * Supplies the company-level DAOs for employees, periods and calculations.
     */
    @Autowired
    private EmpresaDataContext empresaContext;

    /**
     * Used only for the fallback period lookup when the company has no matching period.
     */
    @Autowired
    private GlobalDataContext globalContext;

    @Override
    public int createOvertime(TiempoExtraDto dto) {
        Assert.notNull(dto, "El dto es inválido");
        Assert.isTrue(dto.getEmpleadoId() > 0, "El id del empleado es inválido");
        Assert.notNull(dto.getFecha(), "La fecha es inválida");
        // A null horas value fails here, before any database lookup.
        Assert.isTrue(dto.getHoras() != null && NumericUtils.gteZero(dto.getHoras()),
                "Las horas deben ser mayor que cero");

        // The employee is loaded because its periodicity decides which periods apply.
        EmpleadoNominaDto empleado =
                empresaContext.empleadoNominaDao().findOne(CollectionUtils.toList(new Filter[]{FilterFactory.eq("e.id", dto.getEmpleadoId())}));
        Assert.notNull(empleado, "El empleado no existe con el id indicado en la incidencia de nómina");
        // The company's own period takes precedence; otherwise the global one is used
        PeriodoNominaDto periodo = empresaContext.periodoNominaDao().findOne(
                CollectionUtils.toList(new Filter[]{
                        FilterFactory.lte("e.inicio", dto.getFecha()),
                        FilterFactory.gte("e.termino", dto.getFecha()),
                        FilterFactory.eq("e.periodicidad", empleado.getPeriodicidad())}));
        // Both date bounds are inclusive, so with a period running from the 1st to the 15th, a
        // date on the 15th matches. The call fails only when the global lookup also finds nothing.
        if (periodo == null) {
            periodo = globalContext.globalPeriodoNominaDao().findOne(
                    CollectionUtils.toList(new Filter[]{
                            FilterFactory.lte("e.inicio", dto.getFecha()),
                            FilterFactory.gte("e.termino", dto.getFecha()),
                            FilterFactory.eq("e.periodicidad", empleado.getPeriodicidad())}));
            Assert.notNull(periodo, "No se ha definido el periodo para la fecha proporcionada");
        }
        // When no calculation exists for the period, the CFDI check is skipped and the write
        // proceeds.
        CalculoNominaDto calculo = empresaContext.calculoNominaDao().findOne(
                CollectionUtils.toList(new Filter[]{
                        FilterFactory.eq("e.anio", periodo.getAnio()),
                        FilterFactory.eq("e.periodo", periodo.getPeriodo()),
                        FilterFactory.eq("e.periodicidad", periodo.getPeriodicidad())}));
        // Overtime cannot change once the employee's payroll CFDI exists for the calculation
        if (calculo != null) {
            // The count covers only cfdinomina rows for this employee and this calculation, so
            // other employees in the same calculation can still change their overtime.
            Assert.isTrue(queryInt(Query.select(getConnectionProvider().getConnection(), "cfdinomina as e")
                            .setProjection(Projections.count("e.*"))
                            .add(Restrictions.eq("e.empleado_id", empleado.getId()))
                            .add(Restrictions.eq("e.calculo_id", calculo.getId()))) == 0,
                    "No se puede guardar la tiempoextra por que el cálculo de nómina ya fue realizado");
        }
        // Employee and date identify a record. For example, saving 2 hours and then 3 hours for
        // the same day first inserts id N, then sets horas to 3 on row N and returns N again.
        TiempoExtraDto existing = findOne(CollectionUtils.toList(new Filter[]{
                FilterFactory.eq("e.empleado_id", empleado.getId()),
                FilterFactory.eq("e.fecha", dto.getFecha())}));
        if (existing != null) {
            // The update runs only when the hours differ, so repeating the same value writes
            // nothing.
            if (Helper.isDiff(existing.getHoras(), dto.getHoras())) {
                executeUpdate(Query.update(getConnectionProvider().getConnection(), "tiempoextra")
                        .addValue("horas", dto.getHoras())
                        .add(Restrictions.eq("id", existing.getId())));
            }
            return existing.getId();
        }
        // New rows take their id from cofac_sequence, the same sequence the concept catalogue
        // uses.
        int id = queryInt(Query.fromSequence(getConnectionProvider().getConnection(), "cofac_sequence"));
        executeUpdate(Query.insert(getConnectionProvider().getConnection(), "tiempoextra")
                .addValue("id", id)
                .addValue("empleado_id", empleado.getId())
                .addValue("fecha", dto.getFecha())
                .addValue("horas", dto.getHoras()));
        return id;
    }

    @Override
    public void deleteOvertime(int id) {
        Assert.isTrue(id > 0, "El id es cero");
        // The period and calculation checks below use the stored row's employee and date, because
        // the caller supplies only the id.
        TiempoExtraDto tiempoExtra = findOne(CollectionUtils.toList(new Filter[]{FilterFactory.eq("e.id", id)}));
        Assert.notNull(tiempoExtra, "No existe la tiempoextra con el id proporcionado");
        EmpleadoNominaDto empleado =
                empresaContext.empleadoNominaDao().findOne(CollectionUtils.toList(new Filter[]{FilterFactory.eq("e.id", tiempoExtra.getEmpleadoId())}));
        // This repeats createOvertime's company-then-global period lookup, so the two copies must
        // stay in step.
        PeriodoNominaDto periodo = empresaContext.periodoNominaDao().findOne(
                CollectionUtils.toList(new Filter[]{
                        FilterFactory.lte("e.inicio", tiempoExtra.getFecha()),
                        FilterFactory.gte("e.termino", tiempoExtra.getFecha()),
                        FilterFactory.eq("e.periodicidad", empleado.getPeriodicidad())}));
        if (periodo == null) {
            periodo = globalContext.globalPeriodoNominaDao().findOne(
                    CollectionUtils.toList(new Filter[]{
                            FilterFactory.lte("e.inicio", tiempoExtra.getFecha()),
                            FilterFactory.gte("e.termino", tiempoExtra.getFecha()),
                            FilterFactory.eq("e.periodicidad", empleado.getPeriodicidad())}));
            Assert.notNull(periodo, "No se ha definido el periodo para la fecha proporcionada");
        }
        CalculoNominaDto calculo = empresaContext.calculoNominaDao().findOne(
                CollectionUtils.toList(new Filter[]{
                        FilterFactory.eq("e.anio", periodo.getAnio()),
                        FilterFactory.eq("e.periodo", periodo.getPeriodo()),
                        FilterFactory.eq("e.periodicidad", periodo.getPeriodicidad())}));
        if (calculo != null) {
            Assert.isTrue(queryInt(Query.select(getConnectionProvider().getConnection(), "cfdinomina as e")
                            .setProjection(Projections.count("e.*"))
                            .add(Restrictions.eq("e.empleado_id", tiempoExtra.getEmpleadoId()))
                            .add(Restrictions.eq("e.calculo_id", calculo.getId()))) == 0,
                    "No se puede eliminar la tiempoextra por que el cálculo de nómina para el empleado ya fue realizado");
        }
        // The row is deleted only after every check has passed; a failed assert leaves it in
        // place.
        executeUpdate(Query.delete(getConnectionProvider().getConnection(), "tiempoextra").add(Restrictions.eq("id", id)));
    }

    @Override
    public int count(List<Filter> filters) {
        // The join to empleadonomina matches the one in findPage, so filters on empl columns work
        // the same for totals and for pages.
        Query query = Query.select(getConnectionProvider().getConnection(), "tiempoextra as e")
                .setProjection(Projections.count("e.id"))
                .leftJoin("empleadonomina as empl", "empl.id", "e.empleado_id");
        applyFilters(query, filters);
        return queryInt(query);
    }

    @Override
    public List<TiempoExtraDto> findPage(List<Filter> filters, List<Order> orders, int pageSize, int pageNumber) {
        // empleadoId is read from empl.id through the join, not from e.empleado_id.
        Query query = Query.select(getConnectionProvider().getConnection(), "tiempoextra as e")
                .setProjection(
                        Projections.createList()
                                .add(Projections.property("e.id"))
                                .add(Projections.property("empl.id", "empleadoId"))
                                .add(Projections.property("e.fecha"))
                                .add(Projections.property("e.horas")))
                .leftJoin("empleadonomina as empl", "empl.id", "e.empleado_id")
                .setPageSize(pageSize)
                .setPageNumber(pageNumber);
        applyFilters(query, filters);
        applyOrders(query, orders);
        return queryList(query, new TiempoExtraRowMapper());
    }

    @Override
    public TiempoExtraDto findOne(List<Filter> filters) {
        // The zero page size and page number go to findPage unchanged. When nothing matches, the
        // result is null, which deleteOvertime turns into its not-found message.
        return singleOrNull(findPage(filters, null, 0, 0));
    }
}
