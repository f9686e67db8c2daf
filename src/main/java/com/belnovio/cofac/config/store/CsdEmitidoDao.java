/*
 * Reads and writes rows of the csdemitido table, which has the columns serie, desde, hasta, rfc
 * and status, using query builders inherited from BaseQueryDao. insertAll writes one row per dto
 * and reports progress to a closure. count, findPage and findBySerie read rows through filters,
 * paging or a serie restriction. findOne and findOneUntyped reuse findPage with no orders or
 * paging and require exactly one match.
 */
package com.belnovio.cofac.config.store;

import com.belnovio.cofac.dao.BaseQueryDao;
import com.belnovio.cofac.service.rowmapper.CsdEmitidoMapper;
import com.belnovio.cofac.dto.global.CsdEmitidoDto;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.Order;
import com.belnovio.querier.Query;
import com.belnovio.querier.projection.Projections;
import com.belnovio.querier.restriction.Restrictions;

import java.util.List;

import org.apache.commons.collections.Closure;
import org.springframework.util.Assert;

public class CsdEmitidoDao extends BaseQueryDao implements com.belnovio.cofac.dao.api.global.CsdEmitidoDao {

    @Override
    public void insertAll(List<CsdEmitidoDto> dtos, Closure closure) {
        // Each dto is inserted with its own statement, in list order; an empty list inserts
        // nothing and never calls the closure.
        for (int i = 0; i < dtos.size(); i++) {
            CsdEmitidoDto dto = dtos.get(i);
            // Only the five dto columns are written, so the row has no id column set here.
            executeUpdate2(Query.insert("csdemitido")
                    .addValue("serie", dto.getSerie())
                    .addValue("desde", dto.getDesde())
                    .addValue("hasta", dto.getHasta())
                    .addValue("rfc", dto.getRfc())
                    .addValue("status", dto.getStatus()));
            // The closure gets the count inserted so far, 1-based: for three dtos it sees 1, 2, 3.
            closure.execute(i + 1);
        }
    }

    @Override
    public int count(List<Filter> filters) {
        Query query = Query.select("csdemitido").setProjection(Projections.count("serie"));
        // count and findPage apply the same filter list to the same table, so a count matches the
        // rows that paging walks through.
        applyFilters(query, filters);
        return queryInt(query);
    }

    @Override
    public List<CsdEmitidoDto> findPage(List<Filter> filters, List<Order> orders, int pageSize, int pageNumber) {
        Query query = Query.select("csdemitido").setProjection(Projections.createList()
                        .add(Projections.property("serie"))
                        .add(Projections.property("desde"))
                        .add(Projections.property("hasta"))
                        .add(Projections.property("rfc"))
                        .add(Projections.property("status")))
                .setPageSize(pageSize).setPageNumber(pageNumber);
        applyFilters(query, filters);
        // findOne passes null orders, so whatever applyOrders does with null decides the row order
        // of that call.
        applyOrders(query, orders);
        return queryList(query, new CsdEmitidoMapper());
    }

    public CsdEmitidoDto findOne(List<Filter> filters) {
        // The pageSize and pageNumber of -1 are handed straight to setPageSize and setPageNumber
        // in findPage.
        List<CsdEmitidoDto> result = findPage(filters, null, -1, -1);
        // Assert.isTrue(false, ...) throws IllegalArgumentException on zero or several matches, so
        // get(0) only runs with exactly one row.
        if (result.size() == 0)
            Assert.isTrue(false, "No existe la persona con los filtros especificados");
        else if (result.size() > 1)
            Assert.isTrue(false, "Existe mas de una persona con los filtros especificados");
        return result.get(0);
    }

    @Override
    public CsdEmitidoDto findBySerie(String s) {
        // This reads the same five columns with the same mapper as findPage but through queryOne,
        // so a serie lookup skips findOne's exactly-one check.
        return queryOne(Query.select("csdemitido").setProjection(Projections.createList()
                        .add(Projections.property("serie"))
                        .add(Projections.property("desde"))
                        .add(Projections.property("hasta"))
                        .add(Projections.property("rfc"))
                        .add(Projections.property("status")))
                .add(Restrictions.eq("serie", s)), new CsdEmitidoMapper());
    }

    /**
     * Untyped entry point that delegates to findOne, so the same exactly-one rule applies.
     */

    public Object findOneUntyped(List filters) {
        // The raw list reaches findOne unchecked, so its elements are not checked as Filter
        // objects here.
        return findOne(filters);
    }
}
