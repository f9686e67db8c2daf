/*
 * Records one attendance entry per employee and date in the asistencia table, and reads, counts
 * and deletes those entries. Saving and deleting both find the payroll period that contains the
 * entry's date. They look first in the company's periods through empresaContext and then in
 * globalContext's global periods. Either one is refused when a payroll receipt in cfdinomina
 * already exists for that employee under that period's calculation. findAsistencia and findOne go
 * through findPage, so every single-row lookup uses the same projection and join as the listing.
 */
package com.belnovio.cofac.nomina.persistence;

import com.belnovio.cofac.payroll.AttendanceService;
import com.belnovio.cofac.dao.BaseQueryDao;
import com.belnovio.cofac.mapper.nomina.AsistenciaRowMapper;
import com.belnovio.cofac.dto.common.PeriodoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.AsistenciaDto;
import com.belnovio.cofac.dto.empresa.nominas.CalculoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.EmpleadoNominaDto;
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

/**
 * Servicio que se encarga de asentar la asistencia de un empleado de nómina durante los diferentes
 * períodos de nómina.
 */
public class AsistenciaDao extends BaseQueryDao implements AttendanceService {
    /**
     * Gives access to the company-level DAOs for employees, payroll periods and payroll
     * calculations.
     */
    @Autowired
    private EmpresaDataContext empresaContext;
    /**
     * Source of the global payroll periods, used only when the company has none that covers a
     * date.
     */
    @Autowired
    private GlobalDataContext globalContext;

    /**
     * Upserts by employee and date: a second call for the same pair returns the first call's id
     * and rewrites only tipo. Each failed Spring Assert throws IllegalArgumentException before
     * anything is written. With checkCalculo false the calculation check is skipped, so an entry
     * can be written into a period whose payroll was already issued.
     */
    @Override
    public int saveAttendance(AsistenciaDto dto, boolean checkCalculo) {
        Assert.notNull(dto, "El dto es inválido");
        // Ids of zero or below are rejected here, before any query runs.
        Assert.isTrue(dto.getEmpleadoId() > 0, "El id del empleado es inválido");
        Assert.notNull(dto.getFecha(), "La fecha es inválida");
        Assert.hasText(dto.getTipo(), "El tipo es inválido");
        // The employee is loaded because its periodicity selects which period applies. Its id is
        // the one used for every later query and write.
        EmpleadoNominaDto empleado =
                empresaContext
                        .empleadoNominaDao()
                        .findOne(CollectionUtils.toList(
                                FilterFactory.eq("e.id", dto.getEmpleadoId())
                        ));

        Assert.notNull(
                empleado,
                "El empleado no existe con el id indicado en la incidencia de nómina"
        );

        // Finds the period whose inicio..termino range holds the date, with both ends inclusive,
        // for the employee's periodicity. For example, a date equal to termino still matches.
        PeriodoNominaDto periodo =
                empresaContext
                        .periodoNominaDao()
                        .findOne(CollectionUtils.toList(
                                FilterFactory.lte("e.inicio", dto.getFecha()),
                                FilterFactory.gte("e.termino", dto.getFecha()),
                                FilterFactory.eq("e.periodicidad", empleado.getPeriodicidad())
                        ));

        // Company periods take precedence; the global periods are read only when the company has
        // no matching period, and finding none there either aborts the save.
        if (periodo == null) {
            periodo =
                    globalContext
                            .globalPeriodoNominaDao()
                            .findOne(CollectionUtils.toList(
                                    FilterFactory.lte("e.inicio", dto.getFecha()),
                                    FilterFactory.gte("e.termino", dto.getFecha()),
                                    FilterFactory.eq("e.periodicidad", empleado.getPeriodicidad())
                            ));
            Assert.notNull(
                    periodo,
                    "No se ha definido el periodo para la fecha proporcionada"
            );
        }

        if (checkCalculo) {
            // A calculation is keyed by the period's year, number and periodicity, so one
            // calculation covers every employee of that periodicity.
            CalculoNominaDto calculo =
                    empresaContext
                            .calculoNominaDao()
                            .findOne(CollectionUtils.toList(
                                    FilterFactory.eq("e.anio", periodo.getAnio()),
                                    FilterFactory.eq("e.periodo", periodo.getPeriodo()),
                                    FilterFactory.eq("e.periodicidad", periodo.getPeriodicidad())
                            ));
            // A calculation alone doesn't block the save; only a receipt already generated for
            // this employee in it does. Employees left out of a run can therefore still be edited.
            if (calculo != null) {
                int totalNominas =
                        queryInt(
                                Query
                                        .select(getConnectionProvider().getConnection(), "cfdinomina as e")
                                        .setProjection(Projections.count("e.*"))
                                        .add(Restrictions.eq("e.empleado_id", empleado.getId()))
                                        .add(Restrictions.eq("e.calculo_id", calculo.getId()))
                        );
                Assert.isTrue(
                        totalNominas == 0,
                        "No se puede guardar la asistencia por que el cálculo de nómina ya fue realizado"
                );
            }
        }

        // Looks for an entry with the same employee and date, which makes that pair the entry's
        // natural key.
        AsistenciaDto existing =
                findAsistencia(CollectionUtils.toList(
                        FilterFactory.eq("e.empleado_id", empleado.getId()),
                        FilterFactory.eq("e.fecha", dto.getFecha())
                ));
        if (existing != null) {
            // The update runs only when Helper.isDiff reports a different tipo, so resaving an
            // identical entry issues no write.
            if (Helper.isDiff(existing.getTipo(), dto.getTipo())) {
                executeUpdate(Query
                        .update(getConnectionProvider().getConnection(), "asistencia")
                        .addValue("tipo", dto.getTipo())
                        .add(Restrictions.eq("id", existing.getId()))
                );
            }
            return existing.getId();
        } else {
            // A new id is drawn from cofac_sequence before the insert, because the insert supplies
            // the id column explicitly.
            int newId = queryInt(
                    Query.fromSequence(getConnectionProvider().getConnection(), "cofac_sequence")
            );
            executeUpdate(Query
                    .insert(getConnectionProvider().getConnection(), "asistencia")
                    .addValue("id", newId)
                    .addValue("empleado_id", empleado.getId())
                    .addValue("fecha", dto.getFecha())
                    .addValue("tipo", dto.getTipo())
            );
            return newId;
        }
    }

    /**
     * Unlike saveAttendance, deletion always runs the calculation check and has no flag to skip
     * it. The row is removed by id only after the period lookup and the receipt check both pass.
     */
    @Override
    public void deleteAttendance(int id) {
        Assert.isTrue(id > 0, "El id es cero");
        AsistenciaDto dto =
                findAsistencia(CollectionUtils.toList(
                        FilterFactory.eq("e.id", id)
                ));
        // The stored entry is loaded first because its employee and date decide which period and
        // calculation are checked.
        Assert.notNull(dto, "No existe la asistencia con el id proporcionado");
        EmpleadoNominaDto empleado =
                empresaContext
                        .empleadoNominaDao()
                        .findOne(CollectionUtils.toList(
                                FilterFactory.eq("e.id", dto.getEmpleadoId())
                        ));

        PeriodoNominaDto periodo =
                empresaContext
                        .periodoNominaDao()
                        .findOne(CollectionUtils.toList(
                                FilterFactory.lte("e.inicio", dto.getFecha()),
                                FilterFactory.gte("e.termino", dto.getFecha()),
                                FilterFactory.eq("e.periodicidad", empleado.getPeriodicidad())
                        ));

        if (periodo == null) {
            periodo =
                    globalContext
                            .globalPeriodoNominaDao()
                            .findOne(CollectionUtils.toList(
                                    FilterFactory.lte("e.inicio", dto.getFecha()),
                                    FilterFactory.gte("e.termino", dto.getFecha()),
                                    FilterFactory.eq("e.periodicidad", empleado.getPeriodicidad())
                            ));
            Assert.notNull(
                    periodo,
                    "No se ha definido el periodo para la fecha proporcionada"
            );
        }

        CalculoNominaDto calculo =
                empresaContext
                        .calculoNominaDao()
                        .findOne(CollectionUtils.toList(
                                FilterFactory.eq("e.anio", periodo.getAnio()),
                                FilterFactory.eq("e.periodo", periodo.getPeriodo()),
                                FilterFactory.eq("e.periodicidad", periodo.getPeriodicidad())
                        ));

        if (calculo != null) {
            // Counts receipts of the entry's employee in that calculation; any count above zero
            // aborts the delete.
            int totalNominas =
                    queryInt(
                            Query
                                    .select(getConnectionProvider().getConnection(), "cfdinomina as e")
                                    .setProjection(Projections.count("e.*"))
                                    .add(Restrictions.eq("e.empleado_id", dto.getEmpleadoId()))
                                    .add(Restrictions.eq("e.calculo_id", calculo.getId()))
                    );
            Assert.isTrue(
                    totalNominas == 0,
                    "No se puede eliminar la asistencia por que el cálculo de nómina para el empleado ya fue realizado"
            );
        }

        executeUpdate(
                Query
                        .delete(getConnectionProvider().getConnection(), "asistencia")
                        .add(Restrictions.eq("id", id))
        );
    }

    /**
     * Counts entries that match the filters. The left join lets "empl." columns appear in filters,
     * as in findPage, so a count agrees with its pages.
     */
    @Override
    public int count(List<Filter> filters) {
        Query query =
                Query
                        .select(getConnectionProvider().getConnection(), "asistencia as e")
                        .setProjection(Projections.count("e.id"))
                        .leftJoin("empleadonomina as empl", "empl.id", "e.empleado_id");
        applyFilters(query, filters);
        return queryInt(query);
    }

    @Override
    public List<AsistenciaDto> findPage(List<Filter> filters, List<Order> orders,
                                               int pageSize, int pageNumber) {
        // The join lets filters and orders refer to "empl." columns, the same ones
        // count accepts.
        Query query =
                Query
                        .select(getConnectionProvider().getConnection(), "asistencia as e")
                        .setProjection(Projections.createList()
                                .add(Projections.property("e.id"))
                                .add(Projections.property("empl.id", "empleadoId"))
                                .add(Projections.property("e.fecha"))
                                .add(Projections.property("e.tipo"))
                        ).leftJoin("empleadonomina as empl", "empl.id", "e.empleado_id")
                        .setPageSize(pageSize)
                        .setPageNumber(pageNumber);
        applyFilters(query, filters);
        applyOrders(query, orders);
        // Rows become AsistenciaDto through AsistenciaRowMapper, reading the four projected
        // columns id, empleadoId, fecha and tipo.
        return queryList(query, new AsistenciaRowMapper());
    }

    /**
     * Runs findPage with no orders and a page size and number of 0, and reduces the list through
     * singleOrNull; saveAttendance and deleteAttendance both test the result for null.
     */
    public AsistenciaDto findAsistencia(List<Filter> filters) {
        return singleOrNull(findPage(filters, null, 0, 0));
    }

    /**
     * Delegates to findAsistencia, so filters here must use the same aliases e and empl that
     * findPage defines.
     */
    @Override
    public AsistenciaDto findOne(List<Filter> list) {
        return findAsistencia(list);
    }
}
