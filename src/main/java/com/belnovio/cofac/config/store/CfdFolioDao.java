/*
 * Stores and reads rows of the folioscfdemitido table, each holding the rfc, noAprobacion,
 * anoAprobacion, serie, folioInicial and folioFinal columns. Inserts run one row at a time and
 * call a callback after each one. Reads build select queries that project the same six columns and
 * map each row to a FoliosCfdEmitidoDto through CfdFolioRowMapper. count and findPage apply the
 * caller's filters the same way, and findOne and findOneAsObject reuse findPage and narrow its
 * result to a single row.
 */
package com.belnovio.cofac.config.store;

import com.belnovio.cofac.dao2.FoliosDao;
import com.belnovio.cofac.dao.BaseQueryDao;
import com.belnovio.cofac.service.rowmapper.CfdFolioRowMapper;
import com.belnovio.cofac.dto.global.FoliosCfdEmitidoDto;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.Order;
import com.belnovio.querier.Query;
import com.belnovio.querier.projection.Projections;
import com.belnovio.querier.restriction.Restrictions;

import java.util.List;

import org.apache.commons.collections.Closure;
import org.springframework.util.Assert;

public class CfdFolioDao extends BaseQueryDao implements FoliosDao {

    /**
     * Inserts the dtos in list order and calls the closure after each insert with the 1-based
     * number of rows written so far, so three dtos give it 1, 2 and 3. An empty list writes
     * nothing and never calls it. An exception from an insert stops the loop before the closure
     * sees that row.
     */
    @Override
    public void processFolios(List<FoliosCfdEmitidoDto> dtos, Closure closure) {

        for(int x=0; x<dtos.size(); x++) {
            FoliosCfdEmitidoDto dto = dtos.get(x);

            executeUpdate(Query.insert("folioscfdemitido")
                    .addValue("rfc", dto.getRfc())
                    .addValue("noAprobacion", dto.getNoAprobacion())
                    .addValue("anoAprobacion", dto.getAnoAprobacion())
                    .addValue("serie", dto.getSerie())
                    .addValue("folioInicial", dto.getFolioInicial())
                    .addValue("folioFinal", dto.getFolioFinal())
            );

            closure.execute(x + 1);
        }
    }

    @Override
    public int count(List<Filter> filters) {
        Query query = Query.select("folioscfdemitido")
                .setProjection(Projections.count("serie"));
        // Uses the same applyFilters call as findPage, so a count and its pages are narrowed by
        // identical conditions.
        applyFilters(query, filters);

        return queryInt(query);
    }

    @Override
    public List<FoliosCfdEmitidoDto> findPage(List<Filter> filters, List<Order> orders, int pagesize, int pagenumber) {
        final Query query = Query.select("folioscfdemitido")
                .setProjection(Projections.createList()
                        .add(Projections.property("rfc"))
                        .add(Projections.property("noAprobacion"))
                        .add(Projections.property("anoAprobacion"))
                        .add(Projections.property("serie"))
                        .add(Projections.property("folioInicial"))
                        .add(Projections.property("folioFinal"))
                )
                .setPageSize(pagesize)
                .setPageNumber(pagenumber);

        applyFilters(query, filters);
        applyOrders(query, orders);

        return queryList(query, new CfdFolioRowMapper());
    }

    /**
     * Throws IllegalArgumentException when the filters match no row or more than one, because
     * Assert.isTrue(false, ...) always throws. get(0) is therefore reached only when exactly one
     * row came back.
     */
    public FoliosCfdEmitidoDto findOne(List<Filter> filters) {
        List<FoliosCfdEmitidoDto> folios = findPage(filters, null, -1, -1);
        if (folios.size() == 0) {
            Assert.isTrue(false, "No existe la persona con los filtros especificados");
        } else if (folios.size() > 1) {
            Assert.isTrue(false, "Existe mas de una persona con los filtros especificados");
        }
        return folios.get(0);
    }

    /**
     * Matches rows on all four arguments at once, each by equality, with no paging or ordering
     * applied.
     */
    @Override
    public List<FoliosCfdEmitidoDto> findFolios(String rfcEmisor, int noAprobacion, int anosAprobacion, String serie) {
        return queryList(Query.select("folioscfdemitido")
                        .setProjection(Projections.createList()
                                .add(Projections.property("rfc"))
                                .add(Projections.property("noAprobacion"))
                                .add(Projections.property("anoAprobacion"))
                                .add(Projections.property("serie"))
                                .add(Projections.property("folioInicial"))
                                .add(Projections.property("folioFinal"))
                        )
                        .add(Restrictions.eq("rfc", rfcEmisor))
                        .add(Restrictions.eq("noAprobacion", noAprobacion))
                        .add(Restrictions.eq("anoAprobacion", anosAprobacion))
                        .add(Restrictions.eq("serie", serie))
                ,
                new CfdFolioRowMapper());
    }

    /**
     * Returns findOne's result as a plain Object, passing the raw list on to findOne unchanged.
     */
    public Object findOneAsObject(List filters) {
        return findOne(filters);
    }

}
