/*
 * Marks one vacation payment row as paid by the current calculation, setting its import and
 * calculation id. It also records the owning vacation id in the context. It mirrors
 * PagoPrimaVacacional but targets the pagovacaciones table.
 */
package com.belnovio.cofac.nomina.calculo;

import com.belnovio.cofac.dto.empresa.nominas.PagoVacacionesDto;
import com.belnovio.cofac.spring.context.AppContext;
import com.belnovio.querier.Query;
import com.belnovio.querier.restriction.Restrictions;

import java.math.BigDecimal;

public class PagoVacaciones extends Accion {

    AppContext db;

    PagoVacacionesDto pago;

    BigDecimal importe;

    public PagoVacaciones(final AppContext db, final PagoVacacionesDto pago, final BigDecimal importe) {
        super();
        this.db = db;
        this.pago = pago;
        this.importe = importe;
    }

    public PagoVacacionesDto getPago() {
        return pago;
    }

    @Override
    public void accept(final ContextoNomina ctx) {
        final Query query = Query.update(db.getDataSource(), "pagovacaciones")
                .addValue("importepago", importe)
                .addValue("calculopago_id", ctx.getCalculo().getId())
                .add(Restrictions.eq("id", pago.getId()));
        ctx.getJdbcTemplate().update(query.getSql(), query.getArgs(), query.getTypes());
        // The same set receives ids from premium payments, so a vacation touched by both kinds of
        // payment appears once.
        ctx.getIds().add(pago.getVacacionesId());
    }

}
