/*
 * Stores the coloniasat catalog, whose rows are keyed by clave together with codigopostal. saveAll
 * bulk-loads rows through a raw JDBC batch on the connection from getConnection. save performs a
 * keyed upsert through the Query builder, inserting new pairs and rewriting only nombre for
 * existing ones. deleteByKey, count and findPage cover removal and filtered reads, and findOne
 * wraps findPage for the lookup that save depends on.
 */
package com.belnovio.cofac.satcatalog;

import com.belnovio.cofac.dao.BaseQueryDao;
import com.belnovio.cofac.cfdi.repository.ColoniaSatRepository;
import com.belnovio.cofac.dto.global.cfdi.ColoniaSatDto;
import com.belnovio.cofac.sat.catalog.rows.ColoniaSatMapper;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.querier.Helper;
import com.belnovio.querier.Query;
import com.belnovio.querier.projection.Projections;
import com.belnovio.querier.restriction.Restrictions;

import java.sql.SQLException;
import java.util.List;

import org.springframework.util.Assert;

public class ColoniaSatDao extends BaseQueryDao
        implements ColoniaSatRepository {


    /**
     * Insert-only: unlike save it does no lookup, so a clave and codigopostal pair that already
     * exists is sent again, and the outcome depends on the table's constraints. The whole list
     * goes out as one batch executed once; a null or empty list fails Spring's Assert before any
     * statement is prepared.
     */
    @Override
    public void saveAll(List<ColoniaSatDto> colonias) {
        Assert.notEmpty(colonias, "El listado de colonias es inválido");
        var connection = getConnection();
        try {
            // try-with-resources closes the statement; the connection itself is not closed here.
            try (var statement = connection.prepareStatement("insert into coloniasat " +
                    "(clave, codigopostal, nombre) " +
                    "values (?, ?, ?)")) {
                for (var dto : colonias) {
                    statement.setString(1, dto.getClave());
                    statement.setString(2, dto.getCodigoPostal());
                    statement.setString(3, dto.getNombre());
                    statement.addBatch();
                }
                statement.executeBatch();
            }
        } catch (SQLException e) {
            // A SQLException is printed and rethrown unchecked, so callers see a RuntimeException
            // with the original exception as its cause.
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    /**
     * All three fields must contain text. The pair of clave and codigopostal is the identity, so
     * the same clave under another postal code is a separate row.
     */
    @Override
    public void save(ColoniaSatDto dto) {
        Assert.notNull(dto, "El dto es inválido");
        Assert.hasText(dto.getClave(), "La clave es inválida");
        Assert.hasText(dto.getCodigoPostal(), "El estado es inválido");
        Assert.hasText(dto.getNombre(), "La descripción es inválida");
        final var test = findOne(CollectionUtils.toList(
                FilterFactory.eq("e.clave", dto.getClave()),
                FilterFactory.eq("e.codigopostal", dto.getCodigoPostal())
        ));
        if (test == null) {
            var query = Query.insert("coloniasat")
                    .addValue("clave", dto.getClave())
                    .addValue("codigopostal", dto.getCodigoPostal())
                    .addValue("nombre", dto.getNombre());
            executeUpdate(query);
        } else {
            var query = Query.update("coloniasat");
            // nombre is the only non-key column, so it is the only one ever updated; an identical
            // nombre leaves the update empty and nothing is executed.
            if (Helper.isDiff(test.getNombre(), dto.getNombre())) {
                query.addValue("nombre", dto.getNombre());
            }
            if (query.getValues().size() > 0) {
                query.add(Restrictions.eq("clave", dto.getClave()))
                        .add(Restrictions.eq("codigopostal", dto.getCodigoPostal()));
                executeUpdate(query);
            }
        }
    }

    /**
     * Deletes by the full pair with no prior lookup, so a missing pair raises no assertion.
     */
    @Override
    public void deleteByKey(String clave, String codigoPostal) {
        Assert.hasText(clave, "La clave es inválida");
        Assert.hasText(codigoPostal, "El código postal es inválido");
        var query = Query.delete("coloniasat")
                .add(Restrictions.eq("clave", clave))
                .add(Restrictions.eq("codigopostal", codigoPostal));
        executeUpdate(query);
    }

    /**
     * Counts all rows matching the filters.
     */
    @Override
    public int count(List<Filter> filters) {
        var query = Query.select("coloniasat as e")
                .setProjection(Projections.count("e.*"));
        applyFilters(query, filters);
        return queryInt(query);
    }

    @Override
    public List<ColoniaSatDto> findPage(List<Filter> filters, List<Order> orders,
                                        int pageSize, int pageNumber) {
        var query = Query.select("coloniasat as e")
                .setProjection(Projections.createList()
                        .add(Projections.property("e.clave"))
                        .add(Projections.property("e.codigopostal"))
                        .add(Projections.property("e.nombre"))
                )
                .setPageSize(pageSize)
                .setPageNumber(pageNumber);
        applyFilters(query, filters);
        applyOrders(query, orders);
        return queryList(query, new ColoniaSatMapper());
    }

    /**
     * Runs findPage with no orders and paging arguments of -1, then narrows the result with
     * singleOrNull.
     */
    public ColoniaSatDto findOne(List<Filter> filters) {
        return singleOrNull(findPage(filters, null, -1, -1));
    }
    public Object findAny(List list) {
        return findOne(list);
    }
}
