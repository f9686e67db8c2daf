/*
 * Stores one row per generated CFDI uuid in cfdigenerado and answers per-uuid questions about it.
 * saveIfNew counts existing rows for the uuid and inserts only when none exist, and it triggers
 * the scheduler from GlobalDataContext only after that insert. isTrs, exists and getEmpresaId each
 * check that the uuid has text and then query a single column filtered by uuid. findPage maps rows
 * by column name in a lambda, and findFirst, findByFilters and count build on the same "e"-aliased
 * query.
 */
package com.belnovio.cofac.dao.impl;

import com.belnovio.cofac.dao.api.global.CfdiGeneradoDao;
import com.belnovio.cofac.ingreso.QueryDaoSupport;
import com.belnovio.cofac.dto.global.CfdiGeneradoDto;
import com.belnovio.cofac.spring.main.GlobalDataContext;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.Order;
import com.belnovio.querier.Query;
import com.belnovio.querier.projection.Projections;
import com.belnovio.querier.restriction.Restrictions;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.Assert;

public class CfdiGeneradoDaoImpl extends QueryDaoSupport implements CfdiGeneradoDao {

    /**
     * Gives access to the scheduler that saveIfNew starts after each new insert.
     */
    @Autowired
    GlobalDataContext context;

    /**
     * A dto whose uuid already has a row is silently ignored. In that case nothing is written and
     * the scheduler is not triggered.
     */
    @Override
    public void saveIfNew(CfdiGeneradoDto dto) {
        int count = queryInt(Query.select("cfdigenerado").setProjection(Projections.count("uuid"))
                .add(Restrictions.eq("uuid", dto.getUuid())));
        if (count == 0) {
            executeUpdate(Query.insert("cfdigenerado")
                    .addValue("uuid", dto.getUuid())
                    .addValue("empresa_id", dto.getEmpresaId())
                    .addValue("rfcemisor", dto.getRfcEmisor())
                    .addValue("nombreemisor", dto.getNombreEmisor())
                    .addValue("rfcreceptor", dto.getRfcReceptor())
                    .addValue("nombrereceptor", dto.getNombreReceptor())
                    .addValue("fechaemision", dto.getFechaEmision())
                    .addValue("fechacertificacion", dto.getFechaCertificacion())
                    .addValue("total", dto.getTotal())
                    .addValue("efecto", dto.getEfecto())
                    .addValue("status", dto.getStatus())
                    .addValue("notificado", dto.getNotificado())
                    .addValue("nomina", dto.isNomina())
                    .addValue("trs", dto.isTrs())
            );
            // Runs only on the insert path, so re-saving a known uuid never triggers a scheduling
            // pass.
            context.scheduler().schedule();
        }
    }

    @Override
    public boolean isTrs(String uuid) {
        // Spring's Assert.hasText rejects null, empty and whitespace-only uuids.
        Assert.hasText(uuid, "El UUID es inválido");

        Boolean result = queryOne(
                Query.select("cfdigenerado as e")
                        .setProjection(Projections.property("e.trs"))
                        .add(Restrictions.eq("e.uuid", uuid)),
                new TrsResultExtractor(this)
        );
        // A null from the extractor counts as true, so only an explicit false yields false.
        return result == null || result.booleanValue();
    }

    @Override
    public boolean exists(String uuid) {
        Assert.hasText(uuid, "El UUID es inválido");
        // Counts rows with the uuid, and any count above zero means it exists.
        int count = queryInt(Query.select("cfdigenerado as e")
                .setProjection(Projections.count("e.*"))
                .add(Restrictions.eq("e.uuid", uuid)));
        return (count > 0);
    }

    @Override
    public int getEmpresaId(String uuid) {
        Assert.hasText(uuid, "El UUID es inválido");
        // Reads the empresa_id of the uuid's row through queryInt.
        int result = queryInt(Query.select("cfdigenerado as e")
                .setProjection(Projections.property("e.empresa_id"))
                .add(Restrictions.eq("e.uuid", uuid)));
        return result;
    }

    @Override
    public int count(List<Filter> filters) {
        // Counts the filtered rows, using the same "e" alias that findPage uses.
        Query q = Query.select("cfdigenerado as e")
                .setProjection(Projections.count("e.id"));
        applyFilters(q, filters);
        return queryInt(q);
    }

    @Override
    public List<CfdiGeneradoDto> findPage(List<Filter> filters, List<Order> orders, int limit, int offset) {
        // limit becomes the page size and offset the page number, as in the other DAOs.
        Query q = Query.select("cfdigenerado as e")
                .setProjection(Projections.createList()
                        .add(Projections.property("e.uuid"))
                        .add(Projections.property("e.empresa_id"))
                        .add(Projections.property("e.rfcemisor"))
                        .add(Projections.property("e.nombreemisor"))
                        .add(Projections.property("e.rfcreceptor"))
                        .add(Projections.property("e.nombrereceptor"))
                        .add(Projections.property("e.fechaemision"))
                        .add(Projections.property("e.fechacertificacion"))
                        .add(Projections.property("e.total"))
                        .add(Projections.property("e.efecto"))
                        .add(Projections.property("e.status"))
                        .add(Projections.property("e.notificado"))
                        .add(Projections.property("e.nomina"))
                        .add(Projections.property("e.trs")))
                .setPageSize(limit)
                .setPageNumber(offset);
        applyFilters(q, filters);
        applyOrders(q, orders);
        // Each row is mapped by column name, so the projected names above must match the labels
        // read here.
        return queryList(q, (rs, index) -> {
            try {
                CfdiGeneradoDto row = new CfdiGeneradoDto();
                row.setUuid(rs.getString("uuid"));
                row.setEmpresaId(rs.getInt("empresa_id"));
                row.setRfcEmisor(rs.getString("rfcemisor"));
                row.setNombreEmisor(rs.getString("nombreemisor"));
                row.setRfcReceptor(rs.getString("rfcreceptor"));
                row.setNombreReceptor(rs.getString("nombrereceptor"));
                // fechaemision, fechacertificacion and notificado are read as timestamps, which
                // keeps both date and time.
                row.setFechaEmision(rs.getTimestamp("fechaemision"));
                row.setFechaCertificacion(rs.getTimestamp("fechacertificacion"));
                row.setTotal(rs.getBigDecimal("total"));
                row.setEfecto(rs.getString("efecto"));
                row.setStatus(rs.getString("status"));
                row.setNotificado(rs.getTimestamp("notificado"));
                // JDBC getBoolean returns false for an SQL NULL, so a missing nomina or trs value
                // maps to false.
                row.setNomina(rs.getBoolean("nomina"));
                row.setTrs(rs.getBoolean("trs"));
                return row;
            } catch (Throwable e) {
                // Any throwable, checked ones included, leaves the mapper unchanged through
                // rethrow.
                throw rethrow(e);
            }
        });
    }

    /**
     * Requests page size 0 and page number 0 with no ordering, then reduces the result to one
     * element or null through singleOrNull.
     */
    public CfdiGeneradoDto findFirst(List<Filter> filters) {
        return singleOrNull(findPage(filters, null, 0, 0));
    }

    @Override
    public Object findByFilters(List args) {
        return findFirst(args);
    }

    // Rethrows any throwable without having to declare it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call site, so no throws clause is needed. The
        // cast is erased at runtime, so the original throwable propagates with its real type, and
        // the RuntimeException return type lets callers write "throw rethrow(e)".
        throw (T) thrown;
    }
}
