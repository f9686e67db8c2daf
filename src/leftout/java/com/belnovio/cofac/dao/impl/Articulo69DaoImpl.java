/*
 * Keeps a table of RFC records (situacion plus the presuncion, desvirtuados, definitivos and
 * sentencia favorable oficio and publication columns) and answers lookups on it. upsertAll matches
 * each incoming DTO by rfc through findFirst, then either issues an UPDATE holding only the
 * columns that changed or INSERTs a new row with a sequence id. The two date-range finders collect
 * the RFCs of persons on one company's ingreso or egreso rows, turn them into articulo69 ids, and
 * reload those rows through findPage. findPage and count share the alias "e", so callers' filters
 * and orders must name columns as "e.column".
 */
package com.belnovio.cofac.dao.impl;

import com.belnovio.cofac.dao.api.global.Articulo69Dao;
import com.belnovio.cofac.ingreso.QueryDaoSupport;
import com.belnovio.cofac.dao.mapper.global.Articulo69RowMapper;
import com.belnovio.cofac.dto.global.Articulo69Dto;
import com.belnovio.cofac.accounting2.FilterBuilder;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.Order;
import com.belnovio.common.util.DateUtils;
import com.belnovio.querier.Helper;
import com.belnovio.querier.Query;
import com.belnovio.querier.projection.Projections;
import com.belnovio.querier.restriction.Restrictions;

import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.springframework.util.Assert;

public class Articulo69DaoImpl extends QueryDaoSupport implements Articulo69Dao {

    /**
     * Spring's Assert.notEmpty rejects a null or empty list with IllegalArgumentException before
     * any query runs. Entries are handled one at a time in list order, and each one issues its own
     * lookup plus at most one write.
     */
    @Override
    public void upsertAll(List<Articulo69Dto> list) {
        Assert.notEmpty(list);
        for (Articulo69Dto dto : list) {
            // A null result means no row has this rfc yet, which sends the entry to the insert
            // branch.
            Articulo69Dto a = findFirst(FilterBuilder.filter("e.rfc", dto.getRfc()));
            if (a != null) {
                // The UPDATE starts with no values, and each changed column is added below, so
                // unchanged columns are never rewritten.
                Query update = Query.update("articulo69");
                // Each column is compared through Helper.isDiff. rfc and nombre are not compared
                // here, so an existing row keeps the nombre it was inserted with.
                if (Helper.isDiff(a.getSituacion(), dto.getSituacion()))
                    update.addValue("situacion", dto.getSituacion());

                if (Helper.isDiff(a.getNumeroFechaOficioGlobalPresuncion(), dto.getNumeroFechaOficioGlobalPresuncion()))
                    update.addValue("numerofechaoficioglobalpresuncion", dto.getNumeroFechaOficioGlobalPresuncion());

                if (Helper.isDiff(a.getPublicacionSatPresuntos(), dto.getPublicacionSatPresuntos()))
                    update.addValue("publicacionsatpresuntos", dto.getPublicacionSatPresuntos());

                if (Helper.isDiff(a.getPublicacionDofPresuntos(), dto.getPublicacionDofPresuntos()))
                    update.addValue("publicaciondofpresuntos", dto.getPublicacionDofPresuntos());

                if (Helper.isDiff(a.getNumeroFechaOficioGlobalDesvirtuados(), dto.getNumeroFechaOficioGlobalDesvirtuados()))
                    update.addValue("numerofechaoficioglobaldesvirtuados", dto.getNumeroFechaOficioGlobalDesvirtuados());

                if (Helper.isDiff(a.getPublicacionSatDesvirtuados(), dto.getPublicacionSatDesvirtuados()))
                    update.addValue("publicacionsatdesvirtuados", dto.getPublicacionSatDesvirtuados());

                if (Helper.isDiff(a.getPublicacionDofDesvirtuados(), dto.getPublicacionDofDesvirtuados()))
                    update.addValue("publicaciondofdesvirtuados", dto.getPublicacionDofDesvirtuados());

                if (Helper.isDiff(a.getNumeroFechaOficioGlobalDefinitivos(), dto.getNumeroFechaOficioGlobalDefinitivos()))
                    update.addValue("numerofechaoficioglobaldefinitivos", dto.getNumeroFechaOficioGlobalDefinitivos());

                if (Helper.isDiff(a.getPublicacionSatDefinitivos(), dto.getPublicacionSatDefinitivos()))
                    update.addValue("publicacionsatdefinitivos", dto.getPublicacionSatDefinitivos());

                if (Helper.isDiff(a.getPublicacionDofDefinitivos(), dto.getPublicacionDofDefinitivos()))
                    update.addValue("publicaciondofdefinitivos", dto.getPublicacionDofDefinitivos());

                if (Helper.isDiff(a.getNumeroFechaOficioGlobalSentenciaFavorable(), dto.getNumeroFechaOficioGlobalSentenciaFavorable()))
                    update.addValue("numerofechaoficioglobalsentenciafavorable", dto.getNumeroFechaOficioGlobalSentenciaFavorable());

                if (Helper.isDiff(a.getPublicacionSatSentenciaFavorable(), dto.getPublicacionSatSentenciaFavorable()))
                    update.addValue("publicacionsatsentenciafavorable", dto.getPublicacionSatSentenciaFavorable());

                if (Helper.isDiff(a.getPublicacionDofSentenciaFavorable(), dto.getPublicacionDofSentenciaFavorable()))
                    update.addValue("publicaciondofsentenciafavorable", dto.getPublicacionDofSentenciaFavorable());

                // When no column differs, no statement is sent. The id restriction is added only
                // at this point, and it limits the write to the single row found by rfc.
                if (update.getValues().size() > 0) {
                    update.add(Restrictions.eq("id", a.getId()));
                    executeUpdate(update);
                }
            } else {
                // The insert supplies its own id, so a value is drawn from cofac_sequence before
                // the insert is built.
                int id = queryInt(Query.fromSequence("cofac_sequence"));
                // The insert writes all sixteen columns, including nombre, which the update branch
                // never touches.
                executeUpdate(Query.insert("articulo69")
                        .addValue("id", id)
                        .addValue("rfc", dto.getRfc())
                        .addValue("nombre", dto.getNombre())
                        .addValue("situacion", dto.getSituacion())
                        .addValue("numerofechaoficioglobalpresuncion", dto.getNumeroFechaOficioGlobalPresuncion())
                        .addValue("publicacionsatpresuntos", dto.getPublicacionSatPresuntos())
                        .addValue("publicaciondofpresuntos", dto.getPublicacionDofPresuntos())
                        .addValue("numerofechaoficioglobaldesvirtuados", dto.getNumeroFechaOficioGlobalDesvirtuados())
                        .addValue("publicacionsatdesvirtuados", dto.getPublicacionSatDesvirtuados())
                        .addValue("publicaciondofdesvirtuados", dto.getPublicacionDofDesvirtuados())
                        .addValue("numerofechaoficioglobaldefinitivos", dto.getNumeroFechaOficioGlobalDefinitivos())
                        .addValue("publicacionsatdefinitivos", dto.getPublicacionSatDefinitivos())
                        .addValue("publicaciondofdefinitivos", dto.getPublicacionDofDefinitivos())
                        .addValue("numerofechaoficioglobalsentenciafavorable", dto.getNumeroFechaOficioGlobalSentenciaFavorable())
                        .addValue("publicacionsatsentenciafavorable", dto.getPublicacionSatSentenciaFavorable())
                        .addValue("publicaciondofsentenciafavorable", dto.getPublicacionDofSentenciaFavorable())
                );
            }
        }
    }

    /**
     * Returns the articulo69 rows whose rfc belongs to a person on one of the company's ingreso
     * rows issued in the range, sorted by rfc.
     */
    @Override
    public List<Articulo69Dto> findByIngresoBetween(int empresaId, Date desde, Date hasta) {
        Assert.notNull(desde, "La fecha desde es inválida");
        Assert.notNull(hasta, "La fecha hasta es inválida");
        // Rejects a range unless DateUtils.lt(desde, hasta) holds, so equal dates fail too.
        Assert.isTrue(DateUtils.lt(desde, hasta), "La fecha desde debe ser menor que la fecha hasta");

        // Builds the subquery as raw SQL. The two ? placeholders are left open and bound later,
        // together with the outer query.
        StringBuilder rfcQuery = new StringBuilder();
        rfcQuery.append("select distinct p.rfc from ");
        // The schema name comes from Query.buildEmpresaSchema(empresaId), so ingreso and persona
        // are read from that company's schema while articulo69 is read from "public".
        rfcQuery.append(Query.buildEmpresaSchema(empresaId));
        rfcQuery.append(".ingreso as e");
        // Because of the left join, an ingreso row with no matching persona adds a null rfc to the
        // set. A null never satisfies "= any", so such rows add no match.
        rfcQuery.append(" left join ");
        rfcQuery.append(Query.buildEmpresaSchema(empresaId));
        rfcQuery.append(".persona p on p.id = e.persona_id");
        // SQL BETWEEN includes both ends, so rows dated exactly desde or exactly hasta count.
        rfcQuery.append(" where e.fechaexpedicion between ? and ?");
        // desde and hasta fill the two placeholders positionally, in that order.
        List<Integer> ids = queryIntegers(Query.select("public", "articulo69 as a")
                .setProjection(Projections.property("a.id"))
                .add(Restrictions.sql("a.rfc = any (" + rfcQuery + ")", new Object[]{desde, hasta})));
        // An empty id list skips the second query, and the caller gets the immutable
        // Collections.emptyList().
        if (ids.size() > 0) {
            // Reloads the full rows by id through findPage, sorted by rfc ascending, with -1
            // passed as both page size and page number.
            return findPage(FilterBuilder.filter("e.id", ids), Order.toList(Order.asc("e.rfc")), -1, -1);
        } else {
            return Collections.emptyList();
        }
    }

    /**
     * Works like findByIngresoBetween, with the same argument checks, empty-list return and
     * ordering. The only difference is that the RFCs come from the egreso table.
     */
    @Override
    public List<Articulo69Dto> findByEgresoBetween(int empresaId, Date desde, Date hasta) {
        Assert.notNull(desde, "La fecha desde es inválida");
        Assert.notNull(hasta, "La fecha hasta es inválida");
        Assert.isTrue(DateUtils.lt(desde, hasta), "La fecha desde debe ser menor que la fecha hasta");

        StringBuilder rfcQuery = new StringBuilder();
        rfcQuery.append("select distinct p.rfc from ");
        rfcQuery.append(Query.buildEmpresaSchema(empresaId));
        rfcQuery.append(".egreso as e");
        rfcQuery.append(" left join ");
        rfcQuery.append(Query.buildEmpresaSchema(empresaId));
        rfcQuery.append(".persona p on p.id = e.persona_id");
        rfcQuery.append(" where e.fechaexpedicion between ? and ?");
        List<Integer> ids = queryIntegers(Query.select("public", "articulo69 as a")
                .setProjection(Projections.property("a.id"))
                .add(Restrictions.sql("a.rfc = any (" + rfcQuery + ")", new Object[]{desde, hasta})));
        if (ids.size() > 0) {
            return findPage(FilterBuilder.filter("e.id", ids), Order.toList(Order.asc("e.rfc")), -1, -1);
        } else {
            return Collections.emptyList();
        }
    }

    /**
     * Counts matching rows by applying the same "e"-aliased filters that findPage accepts.
     */
    @Override
    public int count(List<Filter> filters) {
        Query q = Query.select("articulo69 as e")
                .setProjection(Projections.count("e.id"));
        applyFilters(q, filters);
        return queryInt(q);
    }

    @Override
    public List<Articulo69Dto> findPage(List<Filter> filters, List<Order> orders, int limit, int offset) {
        // The sixteen projected columns must keep the names Articulo69RowMapper reads. limit is
        // passed as the page size and offset as the page number.
        Query q = Query.select("articulo69 as e")
                .setProjection(Projections.createList()
                        .add(Projections.property("e.id"))
                        .add(Projections.property("e.rfc"))
                        .add(Projections.property("e.nombre"))
                        .add(Projections.property("e.situacion"))
                        .add(Projections.property("e.numerofechaoficioglobalpresuncion"))
                        .add(Projections.property("e.publicacionsatpresuntos"))
                        .add(Projections.property("e.publicaciondofpresuntos"))
                        .add(Projections.property("e.numerofechaoficioglobaldesvirtuados"))
                        .add(Projections.property("e.publicacionsatdesvirtuados"))
                        .add(Projections.property("e.publicaciondofdesvirtuados"))
                        .add(Projections.property("e.numerofechaoficioglobaldefinitivos"))
                        .add(Projections.property("e.publicacionsatdefinitivos"))
                        .add(Projections.property("e.publicaciondofdefinitivos"))
                        .add(Projections.property("e.numerofechaoficioglobalsentenciafavorable"))
                        .add(Projections.property("e.publicacionsatsentenciafavorable"))
                        .add(Projections.property("e.publicaciondofsentenciafavorable")))
                .setPageSize(limit)
                .setPageNumber(offset);
        // Filters are applied before orders on the same query. A null orders list is passed in by
        // findFirst.
        applyFilters(q, filters);
        applyOrders(q, orders);
        return queryList(q, new Articulo69RowMapper());
    }

    /**
     * Asks findPage for page size 0 and page number 0 with no ordering, and hands the list to
     * singleOrNull. upsertAll treats a null result as "no such rfc".
     */
    public Articulo69Dto findFirst(List<Filter> filters) {
        return singleOrNull(findPage(filters, null, 0, 0));
    }

    /**
     * The raw list is passed straight to findFirst as filters, so its elements must be Filter
     * instances.
     */
    @Override
    public Object findByFilters(List args) {
        return findFirst(args);
    }
}
