/*
 * Records overtime hours per employee and date in the tiempoextra table, and reads them back
 * joined with empleadonomina. Before a write or removal, it resolves the payroll period covering
 * the entry's date for the employee's periodicity, looking first in the company periods and then
 * in the global ones. It then finds the payroll calculation for that period. If a cfdinomina row
 * exists for the employee and that calculation, the change is refused. Inserting for an employee
 * and date already on file updates the stored hours instead of adding a row.
 */
package com.belnovio.cofac.nomina.calculo;

import com.belnovio.cofac.ingreso.QueryDaoSupport;
import com.belnovio.cofac.dto.common.PeriodoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.CalculoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.EmpleadoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.TiempoExtraDto;
import com.belnovio.cofac.mapper.nomina.TiempoExtraMapper;
import com.belnovio.cofac.payroll2.OvertimeService;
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

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.Assert;

public class TiempoExtraServiceImpl extends QueryDaoSupport implements OvertimeService {

    @Override
    public int insertOvertime(TiempoExtraDto dto) {
        Assert.notNull(dto, "El dto es inválido");
        Assert.isTrue(dto.getEmpleadoId() > 0, "El id del empleado es inválido");
        Assert.notNull(dto.getFecha(), "La fecha es inválida");
        // The hours are checked for null before gteZero is called on them.
        Assert.isTrue(dto.getHoras() != null, "Las horas deben ser mayor que cero");
        Assert.isTrue(NumericUtils.gteZero(dto.getHoras()), "Las horas deben ser mayor que cero");
        // The employee is loaded to confirm it exists and to get its periodicity, which selects
        // the period. Later filters use the loaded employee's id rather than the dto's.
        EmpleadoNominaDto empleadoNominaDto = empresaDataContext.empleadoNominaDao().search(FilterFactory.toList(FilterFactory.eq("e.id", dto.getEmpleadoId())));
        Assert.notNull(empleadoNominaDto, "El empleado no existe con el id indicado en la incidencia de nómina");
        // Periods match when inicio is at or before the date and termino at or after it, so a date
        // falling on either boundary day belongs to the period. Company periods take precedence,
        // and the global table is only a fallback.
        PeriodoNominaDto nominaDto = empresaDataContext.periodoNominaDao().search(FilterFactory.toList(FilterFactory.lte("inicio", dto.getFecha()), FilterFactory.gte("termino", dto.getFecha()), FilterFactory.eq("periodicidad", empleadoNominaDto.getPeriodicidad())));
        if (nominaDto == null) {
            nominaDto = globalDataContext.globalPeriodoNominaDao().search(FilterFactory.toList(FilterFactory.lte("inicio", dto.getFecha()), FilterFactory.gte("termino", dto.getFecha()), FilterFactory.eq("periodicidad", empleadoNominaDto.getPeriodicidad())));
            Assert.notNull(nominaDto, "No se ha definido el periodo para la fecha proporcionada");
        }
        // The calculation is keyed by the period's anio, periodo and periodicidad. When no
        // calculation exists yet, there is nothing to block.
        CalculoNominaDto calculoNominaDto = empresaDataContext.calculoNominaDao().search(FilterFactory.toList(FilterFactory.eq("e.anio", nominaDto.getAnio()), FilterFactory.eq("e.periodo", nominaDto.getPeriodo()), FilterFactory.eq("e.periodicidad", nominaDto.getPeriodicidad())));
        // Changes are refused once a payroll receipt exists for the employee in that calculation
        if (calculoNominaDto != null) {
            Assert.isTrue(this.queryInt(Query.select(this.getQueryContext().getDialect(), "cfdinomina as e").setProjection(Projections.count("e.*")).add(Restrictions.eq("e.empleado_id", empleadoNominaDto.getId())).add(Restrictions.eq("e.calculo_id", calculoNominaDto.getId()))) == 0, "No se puede guardar la tiempoextra por que el cálculo de nómina ya fue realizado");
        }
        // An entry for the same employee and date is updated instead of duplicated
        TiempoExtraDto found = findFirst(FilterFactory.toList(FilterFactory.eq("e.empleado_id", empleadoNominaDto.getId()), FilterFactory.eq("e.fecha", dto.getFecha())));
        // Example: with 2 hours stored for an employee and date, sending 3 rewrites horas and
        // returns the stored id. Sending 2 again writes nothing and returns the same id.
        if (found != null) {
            if (Helper.isDiff(found.getHoras(), dto.getHoras())) {
                this.executeUpdate(Query.update(this.getQueryContext().getDialect(), "tiempoextra").addValue("horas", dto.getHoras()).add(Restrictions.eq("id", found.getId())));
            }
            return found.getId();
        }
        // New entries take their id from cofac_sequence, and that same id is returned.
        int nextId = queryInt(Query.fromSequence(this.getQueryContext().getDialect(), "cofac_sequence"));
        this.executeUpdate(Query.insert(this.getQueryContext().getDialect(), "tiempoextra").addValue("id", nextId).addValue("empleado_id", empleadoNominaDto.getId()).addValue("fecha", dto.getFecha()).addValue("horas", dto.getHoras()));
        return nextId;
    }

    @Override
    public void removeOvertime(int tiempoExtraId) {
        Assert.isTrue(tiempoExtraId > 0, "El id es cero");
        // The stored entry, not caller input, supplies the employee id and date used for the
        // period and calculation checks.
        TiempoExtraDto tiempoExtraDto = findFirst(FilterFactory.toList(FilterFactory.eq("e.id", tiempoExtraId)));
        Assert.notNull(tiempoExtraDto, "No existe la tiempoextra con el id proporcionado");
        EmpleadoNominaDto empleadoNominaDto2 = empresaDataContext.empleadoNominaDao().search(FilterFactory.toList(FilterFactory.eq("e.id", tiempoExtraDto.getEmpleadoId())));
        // This is the same period lookup as in insertOvertime: company periods first, then global
        // ones, failing if neither covers the date.
        PeriodoNominaDto nominaDto = empresaDataContext.periodoNominaDao().search(FilterFactory.toList(FilterFactory.lte("inicio", tiempoExtraDto.getFecha()), FilterFactory.gte("termino", tiempoExtraDto.getFecha()), FilterFactory.eq("periodicidad", empleadoNominaDto2.getPeriodicidad())));
        if (nominaDto == null) {
            nominaDto = globalDataContext.globalPeriodoNominaDao().search(FilterFactory.toList(FilterFactory.lte("inicio", tiempoExtraDto.getFecha()), FilterFactory.gte("termino", tiempoExtraDto.getFecha()), FilterFactory.eq("periodicidad", empleadoNominaDto2.getPeriodicidad())));
            Assert.notNull(nominaDto, "No se ha definido el periodo para la fecha proporcionada");
        }
        CalculoNominaDto calculoNominaDto = empresaDataContext.calculoNominaDao().search(FilterFactory.toList(FilterFactory.eq("e.anio", nominaDto.getAnio()), FilterFactory.eq("e.periodo", nominaDto.getPeriodo()), FilterFactory.eq("e.periodicidad", nominaDto.getPeriodicidad())));
        if (calculoNominaDto != null) {
            // This is the same receipt check as on insert, so an entry cannot be removed once its
            // employee has a receipt for that calculation.
            Assert.isTrue(this.queryInt(Query.select(this.getQueryContext().getDialect(), "cfdinomina as e").setProjection(Projections.count("e.*")).add(Restrictions.eq("e.empleado_id", tiempoExtraDto.getEmpleadoId())).add(Restrictions.eq("e.calculo_id", calculoNominaDto.getId()))) == 0, "No se puede eliminar la tiempoextra por que el cálculo de nómina para el empleado ya fue realizado");
        }
        executeUpdate(Query.delete(this.getQueryContext().getDialect(), "tiempoextra").add(Restrictions.eq("id", tiempoExtraId)));
    }

    @Override
    public int count(List<Filter> filters) {
        // The left join on empleadonomina as empl lets filters refer to employee columns through
        // the empl prefix while tiempoextra rows are counted.
        Query query = Query.select(this.getQueryContext().getDialect(), "tiempoextra as e").setProjection(Projections.count("e.id")).leftJoin("empleadonomina as empl", "empl.id", "e.empleado_id");
        applyFilters(query, filters);
        return queryInt(query);
    }

    @Override
    public List<TiempoExtraDto> findPage(List<Filter> filters, List<Order> orders, int pageSize, int pageNumber) {
        // empleadoId is read from the joined empl.id rather than from e.empleado_id. The page size
        // and page number go straight to the query.
        Query query = Query.select(this.getQueryContext().getDialect(), "tiempoextra as e").setProjection(Projections.createList().add(Projections.property("e.id")).add(Projections.property("empl.id", "empleadoId")).add(Projections.property("e.fecha")).add(Projections.property("e.horas"))).leftJoin("empleadonomina as empl", "empl.id", "e.empleado_id").setPageSize(pageSize).setPageNumber(pageNumber);
        applyFilters(query, filters);
        applyOrders(query, orders);
        return queryList(query, new TiempoExtraMapper());
    }

    /**
     * Uses the same findPage call with no orders and page size and page number 0, reduced by
     * singleOrNull. insertOvertime relies on it for the employee and date match.
     */
    public TiempoExtraDto findFirst(List<Filter> filters) {
        return singleOrNull(findPage(filters, null, 0, 0));
    }

    /**
     * Forwards the interface's untyped search to findFirst.
     */
    @Override
    public Object search(List filters) {
        return findFirst(filters);
    }

    /**
     * Supplies the company-level DAOs for employees, periods and calculations.
     */
    @Autowired
    private EmpresaDataContext empresaDataContext;

    /**
     * Used only for the fallback lookup of global payroll periods.
     */
    @Autowired
    private GlobalDataContext globalDataContext;

}
