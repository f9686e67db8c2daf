/*
 * Writes the salary figures of one salary event onto one employee's payroll row when the action is
 * run. The employee and event are fixed at construction. The context supplies only the
 * JdbcTemplate that executes the update, and the AppContext data source is used just to build the
 * query.
 */
package com.belnovio.cofac.nomina.calculo;

import com.belnovio.cofac.dto.empresa.nominas.EmpleadoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.EventoSalarioDto;
import com.belnovio.cofac.spring.context.AppContext;
import com.belnovio.querier.Query;
import com.belnovio.querier.restriction.Restrictions;

public class ActualizarSalarioEmpleado extends Accion {

    AppContext db;

    EmpleadoNominaDto empleado;

    EventoSalarioDto evento;

    public ActualizarSalarioEmpleado(final AppContext db, final EmpleadoNominaDto empleado, final EventoSalarioDto evento) {
        super();
        this.db = db;
        this.empleado = empleado;
        this.evento = evento;
    }

    @Override
    public void accept(final ContextoNomina ctx) {
        // The UPDATE on empleadonomina sets daily, integrated daily and contribution-base salary
        // from the event, restricted by the employee's id.
        final Query query = Query.update(db.getDataSource(), "empleadonomina")
                .addValue("salariodiario", evento.getSalarioDiario())
                .addValue("salariodiariointegrado", evento.getSalarioDiarioIntegrado())
                .addValue("salariobasecotizacion", evento.getSalarioBaseCotizacion())
                .add(Restrictions.eq("id", empleado.getId()));
        ctx.getJdbcTemplate().update(query.getSql(), query.getArgs(), query.getTypes());
    }

}
