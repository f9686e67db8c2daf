/*
 * Recomputes the days paid for one vacation record from its payment rows and stores them on the
 * vacaciones row. It sums diaspago over pagovacaciones and over pagoprimavacacional, counting only
 * rows with a positive importepago. It then writes the two totals to diaspagados and
 * diaspagadosprima. The sums read the tables at run time, so payment updates made earlier in the
 * same run are counted.
 */
package com.belnovio.cofac.nomina.calculo;

import com.belnovio.cofac.spring.context.AppContext;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.querier.Query;
import com.belnovio.querier.projection.Projections;
import com.belnovio.querier.restriction.Restrictions;

import java.math.BigDecimal;

public class DiasPagadosVacaciones extends Accion {

    AppContext db;

    int vacacionesId;

    public DiasPagadosVacaciones(final AppContext db, final int vacacionesId) {
        super();
        this.db = db;
        this.vacacionesId = vacacionesId;
    }

    @Override
    public void accept(final ContextoNomina ctx) {
        // Only rows with importepago above zero count. Example: rows with 3 and 2 days and imports
        // of 500 and 0 give a total of 3.
        Query query = Query.select(db.getDataSource(), "pagovacaciones as e")
                .setProjection(Projections.sum("e.diaspago", "valor"))
                .add(Restrictions.eq("e.vacaciones_id", Integer.valueOf(vacacionesId)))
                .add(Restrictions.gt("e.importepago", NumericUtils.ZERO));
        final BigDecimal diasVacaciones = ctx.getJdbcTemplate().queryForObject(query.getSql(), query.getArgs(), query.getTypes(),
                BigDecimal.class);
        query = Query.select(db.getDataSource(), "pagoprimavacacional as e")
                .setProjection(Projections.sum("e.diaspago", "valor"))
                .add(Restrictions.eq("e.vacaciones_id", Integer.valueOf(vacacionesId)))
                .add(Restrictions.gt("e.importepago", NumericUtils.ZERO));
        final BigDecimal diasPrima = ctx.getJdbcTemplate().queryForObject(query.getSql(), query.getArgs(), query.getTypes(),
                BigDecimal.class);

        // SUM yields SQL NULL when no row matches, and both totals pass through
        // NumericUtils.safeBg before being written.
        query = Query.update(db.getDataSource(), "vacaciones")
                .addValue("diaspagados", NumericUtils.safeBg(diasVacaciones))
                .addValue("diaspagadosprima", NumericUtils.safeBg(diasPrima))
                .add(Restrictions.eq("id", vacacionesId));
        ctx.getJdbcTemplate().update(query.getSql(), query.getArgs(), query.getTypes());
    }

}
