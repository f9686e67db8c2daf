/*
 * Stores the fraccionarancelariasat catalog keyed by clave alone, with descripcion, umt and a
 * validity range from iniciovigencia to terminovigencia. saveAll bulk-inserts through a JDBC
 * batch, converting the validity dates with java.sql.Date.valueOf. save upserts a single entry,
 * comparing each non-key column with the stored row so that an unchanged entry causes no write.
 * deleteByKey, count and findPage follow the same Query builder pattern, and findOne backs the
 * lookup in save.
 */
package com.belnovio.cofac.satcatalog;

import com.belnovio.cofac.dao.BaseQueryDao;
import com.belnovio.cofac.cfdi.repository.FraccionArancelariaSatRepository;
import com.belnovio.cofac.dto.global.cfdi.FraccionArancelariaSatDto;
import com.belnovio.cofac.sat.catalog.rows.FraccionArancelariaSatMapper;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.querier.Helper;
import com.belnovio.querier.Query;
import com.belnovio.querier.projection.Projections;
import com.belnovio.querier.restriction.Restrictions;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;

import org.springframework.util.Assert;

public class FraccionArancelariaSatDao extends BaseQueryDao
        implements FraccionArancelariaSatRepository {


    /**
     * Insert-only and not checked against existing rows; the list is sent as a single batch. Only
     * terminoVigencia is guarded against null: a null one is passed to setDate as null, while
     * inicioVigencia goes straight to Date.valueOf and so must be present.
     */
    @Override
    public void saveAll(List<FraccionArancelariaSatDto> fracciones) {
        Assert.notEmpty(fracciones, "El listado de fracciones arancelarias es inválido");
        // The connection from getConnection is used but not closed here; try-with-resources
        // releases only the PreparedStatement.
        Connection connection = getConnection();
        try {
            try (PreparedStatement statement = connection.prepareStatement("insert into fraccionarancelariasat " +
                    "(clave, descripcion, umt, iniciovigencia, terminovigencia) " +
                    "values (?, ?, ?, ?, ?)")) {
                for (FraccionArancelariaSatDto dto : fracciones) {
                    statement.setString(1, dto.getClave());
                    statement.setString(2, dto.getDescripcion());
                    statement.setString(3, dto.getUmt());
                    statement.setDate(4, Date.valueOf(dto.getInicioVigencia()));
                    statement.setDate(5, dto.getTerminoVigencia() != null ?
                            Date.valueOf(dto.getTerminoVigencia()) : null);
                    statement.addBatch();
                }
                statement.executeBatch();
            }
        } catch (SQLException e) {
            // The SQLException is printed, then wrapped in an unchecked RuntimeException that
            // keeps it as the cause.
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    /**
     * Asserts that clave, descripcion and umt contain text; the validity dates are not checked, so
     * either may be null on insert.
     */
    @Override
    public void save(FraccionArancelariaSatDto dto) {
        Assert.notNull(dto, "El dto es inválido");
        Assert.hasText(dto.getClave(), "La clave es inválida");
        Assert.hasText(dto.getDescripcion(), "La descripcion es inválida");
        Assert.hasText(dto.getUmt(), "La UMT es inválida");
        FraccionArancelariaSatDto test = findOne(CollectionUtils.toList(
                FilterFactory.eq("e.clave", dto.getClave())
        ));
        // A new clave inserts all five columns, including both dates.
        if (test == null) {
            Query query = Query.insert("fraccionarancelariasat")
                    .addValue("clave", dto.getClave())
                    .addValue("descripcion", dto.getDescripcion())
                    .addValue("umt", dto.getUmt())
                    .addValue("iniciovigencia", dto.getInicioVigencia())
                    .addValue("terminovigencia", dto.getTerminoVigencia());
            executeUpdate(query);
        } else {
            // For an existing clave, each of the four non-key columns is added only when
            // Helper.isDiff reports a difference, so changing just terminovigencia sends an update
            // of that one column.
            Query query = Query.update("fraccionarancelariasat");
            if (Helper.isDiff(test.getDescripcion(), dto.getDescripcion())) {
                query.addValue("descripcion", dto.getDescripcion());
            }
            if (Helper.isDiff(test.getUmt(), dto.getUmt())) {
                query.addValue("umt", dto.getUmt());
            }
            if (Helper.isDiff(test.getInicioVigencia(), dto.getInicioVigencia())) {
                query.addValue("iniciovigencia", dto.getInicioVigencia());
            }
            if (Helper.isDiff(test.getTerminoVigencia(), dto.getTerminoVigencia())) {
                query.addValue("terminovigencia", dto.getTerminoVigencia());
            }
            // With no differences no statement runs; otherwise clave alone restricts the update.
            if (query.getValues().size() > 0) {
                query.add(Restrictions.eq("clave", dto.getClave()));
                executeUpdate(query);
            }
        }
    }

    /**
     * Deletes by clave without first checking that it exists, unlike save, which looks the row up.
     */
    @Override
    public void deleteByKey(String clave) {
        Assert.hasText(clave, "La clave es inválida");
        Query query = Query.delete("fraccionarancelariasat")
                .add(Restrictions.eq("clave", clave));
        executeUpdate(query);
    }

    /**
     * Counts all rows matching the filters.
     */
    @Override
    public int count(List<Filter> filters) {
        Query query = Query.select("fraccionarancelariasat as e")
                .setProjection(Projections.count("e.*"));
        applyFilters(query, filters);
        return queryInt(query);
    }

    /**
     * Projects the five columns for FraccionArancelariaSatMapper; filters and orders are applied
     * after paging is set.
     */
    @Override
    public List<FraccionArancelariaSatDto> findPage(List<Filter> filters, List<Order> orders,
                                                    int pageSize, int pageNumber) {
        Query query = Query.select("fraccionarancelariasat as e")
                .setProjection(Projections.createList()
                        .add(Projections.property("e.clave"))
                        .add(Projections.property("e.descripcion"))
                        .add(Projections.property("e.umt"))
                        .add(Projections.property("e.iniciovigencia"))
                        .add(Projections.property("e.terminovigencia"))
                )
                .setPageSize(pageSize)
                .setPageNumber(pageNumber);
        applyFilters(query, filters);
        applyOrders(query, orders);
        return queryList(query, new FraccionArancelariaSatMapper());
    }

    /**
     * Runs findPage with no orders and paging arguments of -1, then narrows the result with
     * singleOrNull.
     */
    public FraccionArancelariaSatDto findOne(List<Filter> filters) {
        return singleOrNull(findPage(filters, null, -1, -1));
    }
    /**
     * Passes a raw list straight through as the filter list.
     */
    public Object findAny(List list) {
        return findOne(list);
    }
}
