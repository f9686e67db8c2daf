/*
 * Returns, in ascending order, the ids of empleadonomina rows in the connection provider's schema
 * whose extra column, cast to jsonb, has ignorar_isn_calculo_impuestos equal to the text 'true'.
 * Since ->> yields text, both a JSON boolean true and the string "true" match. A missing key gives
 * NULL and excludes the row.
 */
package com.belnovio.cofac.report.impuestos;

import com.belnovio.cofac.tax.TaxIdProvider;
import com.belnovio.cofac.dao.BaseQueryDao;
import com.belnovio.querier.Query;
import com.belnovio.querier.projection.Projections;
import com.belnovio.querier.restriction.Restrictions;

import java.util.List;

public class IsnExemptEmployeeQuery extends BaseQueryDao implements TaxIdProvider {

    @Override
    public List<Integer> listTaxIds() {
        return queryIntegers(Query.select(getConnectionProvider().getSchema(), "empleadonomina as e")
                .setProjection(Projections.property("e.id"))
                .add(Restrictions.sql(String.format("e.extra::jsonb->>'%s' = 'true'", "ignorar_isn_calculo_impuestos")))
                .sortAsc("e.id")
        );
    }
}
