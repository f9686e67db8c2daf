/*
 * Marks one vacation-premium payment row as paid in the current calculation. It writes the given
 * import and the calculation id onto that row through the context's JdbcTemplate. It then adds the
 * row's vacation id to the context's set, so the run keeps track of which vacation records
 * changed.
 */
package com.belnovio.cofac.nomina.calculo;

import com.belnovio.cofac.dto.empresa.nominas.PagoPrimaVacacionalDto;
import com.belnovio.cofac.spring.context.AppContext;
import com.belnovio.querier.Query;
import com.belnovio.querier.restriction.Restrictions;

import java.math.BigDecimal;

public class PagoPrimaVacacional extends Accion {

    AppContext db;

    PagoPrimaVacacionalDto pago;

    BigDecimal importe;

    public PagoPrimaVacacional(final AppContext db, final PagoPrimaVacacionalDto pago, final BigDecimal importe) {
        super();
        this.db = db;
        this.pago = pago;
        this.importe = importe;
    }

    public PagoPrimaVacacionalDto getPago() {
        return pago;
    }

    @Override
    public void accept(final ContextoNomina ctx) {
        // Only the row whose id matches the payment DTO is updated, and importepago comes from the
        // constructor argument, not from the DTO.
        final Query query = Query.update(db.getDataSource(), "pagoprimavacacional")
                .addValue("importepago", importe)
                .addValue("calculopago_id", ctx.getCalculo().getId())
                .add(Restrictions.eq("id", pago.getId()));
        ctx.getJdbcTemplate().update(query.getSql(), query.getArgs(), query.getTypes());
        // Recorded after the update. Duplicates collapse in the set, so several payments for one
        // vacation leave a single id.
        ctx.getIds().add(pago.getVacacionesId());
    }

}
