/*
 * Stores and reads rows of the articulo69 table, which are matched by RFC. saveAll upserts a
 * batch. For each entry it looks up an existing row by rfc through findOne, then either updates
 * only the columns whose value changed or inserts a new row with an id drawn from cofac_sequence.
 * findByPeriod and findPendingByPeriod collect the RFCs of persons linked to a company's ingreso
 * or egreso documents in a date range. They turn those RFCs into articulo69 ids and load the rows
 * through findPage, which shares its filter and order handling with count.
 */
package com.belnovio.cofac.dao.base.global;

import com.belnovio.cofac.dao.BaseQueryDao;
import com.belnovio.cofac.service.rowmapper.Articulo69RowMapper;
import com.belnovio.cofac.dto.global.Articulo69Dto;
import com.belnovio.cofac.util2.FilterBuilders;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.Order;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.DateUtils;
import com.belnovio.querier.Helper;
import com.belnovio.querier.Query;
import com.belnovio.querier.projection.Projections;
import com.belnovio.querier.restriction.Restrictions;

import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.springframework.util.Assert;

/**
 * A DAO for the entity Articulo69.
 */
public class Articulo69Dao extends BaseQueryDao implements com.belnovio.cofac.dao2.Articulo69Dao {


    @Override
    public void saveAll(List<Articulo69Dto> entities) {
        // Spring's Assert.notEmpty throws IllegalArgumentException for a null or empty list, so an
        // empty batch fails instead of doing nothing.
        Assert.notEmpty(entities);

        for (Articulo69Dto entity : entities) {
            // The lookup uses rfc alone, and whether findOne returns a row decides between the
            // update path and the insert path.
            Articulo69Dto prev = findOne(FilterBuilders.eq("e.rfc", entity.getRfc()));
            if (prev != null) {
                Query query = Query.update("articulo69");
                // A column is added to the update only when Helper.isDiff reports that the stored
                // and new values differ. rfc and nombre are never compared here, so an existing
                // row keeps its stored values for both.
                if (Helper.isDiff(prev.getSituacion(), entity.getSituacion())) query.addValue("situacion", entity.getSituacion());
                if (Helper.isDiff(prev.getNumeroFechaOficioGlobalPresuncion(), entity.getNumeroFechaOficioGlobalPresuncion())) query.addValue("numerofechaoficioglobalpresuncion", entity.getNumeroFechaOficioGlobalPresuncion());
                if (Helper.isDiff(prev.getPublicacionSatPresuntos(), entity.getPublicacionSatPresuntos())) query.addValue("publicacionsatpresuntos", entity.getPublicacionSatPresuntos());
                if (Helper.isDiff(prev.getPublicacionDofPresuntos(), entity.getPublicacionDofPresuntos())) query.addValue("publicaciondofpresuntos", entity.getPublicacionDofPresuntos());
                if (Helper.isDiff(prev.getNumeroFechaOficioGlobalDesvirtuados(), entity.getNumeroFechaOficioGlobalDesvirtuados())) query.addValue("numerofechaoficioglobaldesvirtuados", entity.getNumeroFechaOficioGlobalDesvirtuados());
                if (Helper.isDiff(prev.getPublicacionSatDesvirtuados(), entity.getPublicacionSatDesvirtuados())) query.addValue("publicacionsatdesvirtuados", entity.getPublicacionSatDesvirtuados());
                if (Helper.isDiff(prev.getPublicacionDofDesvirtuados(), entity.getPublicacionDofDesvirtuados())) query.addValue("publicaciondofdesvirtuados", entity.getPublicacionDofDesvirtuados());
                if (Helper.isDiff(prev.getNumeroFechaOficioGlobalDefinitivos(), entity.getNumeroFechaOficioGlobalDefinitivos())) query.addValue("numerofechaoficioglobaldefinitivos", entity.getNumeroFechaOficioGlobalDefinitivos());
                if (Helper.isDiff(prev.getPublicacionSatDefinitivos(), entity.getPublicacionSatDefinitivos())) query.addValue("publicacionsatdefinitivos", entity.getPublicacionSatDefinitivos());
                if (Helper.isDiff(prev.getPublicacionDofDefinitivos(), entity.getPublicacionDofDefinitivos())) query.addValue("publicaciondofdefinitivos", entity.getPublicacionDofDefinitivos());
                if (Helper.isDiff(prev.getNumeroFechaOficioGlobalSentenciaFavorable(), entity.getNumeroFechaOficioGlobalSentenciaFavorable())) query.addValue("numerofechaoficioglobalsentenciafavorable", entity.getNumeroFechaOficioGlobalSentenciaFavorable());
                if (Helper.isDiff(prev.getPublicacionSatSentenciaFavorable(), entity.getPublicacionSatSentenciaFavorable())) query.addValue("publicacionsatsentenciafavorable", entity.getPublicacionSatSentenciaFavorable());
                if (Helper.isDiff(prev.getPublicacionDofSentenciaFavorable(), entity.getPublicacionDofSentenciaFavorable())) query.addValue("publicaciondofsentenciafavorable", entity.getPublicacionDofSentenciaFavorable());
                // When no column changed, the update is skipped, so an unchanged entry costs one
                // select and no write. The id restriction limits the write to the row that was
                // found.
                if (query.getValues().size() > 0) {
                    query.add(Restrictions.eq("id", prev.getId()));
                    executeUpdate2(query);
                }
            }
            else {
                // New ids come from cofac_sequence, the same sequence VersionedCrudDao.nextId
                // reads.
                int id = queryInt(Query.fromSequence("cofac_sequence"));
                // The insert writes every column, including nombre, which the update path never
                // touches.
                executeUpdate2(
                    Query.insert("articulo69")
                        .addValue("id", id)
                        .addValue("rfc", entity.getRfc())
                        .addValue("nombre", entity.getNombre())
                        .addValue("situacion", entity.getSituacion())
                        .addValue("numerofechaoficioglobalpresuncion", entity.getNumeroFechaOficioGlobalPresuncion())
                        .addValue("publicacionsatpresuntos", entity.getPublicacionSatPresuntos())
                        .addValue("publicaciondofpresuntos", entity.getPublicacionDofPresuntos())
                        .addValue("numerofechaoficioglobaldesvirtuados", entity.getNumeroFechaOficioGlobalDesvirtuados())
                        .addValue("publicacionsatdesvirtuados", entity.getPublicacionSatDesvirtuados())
                        .addValue("publicaciondofdesvirtuados", entity.getPublicacionDofDesvirtuados())
                        .addValue("numerofechaoficioglobaldefinitivos", entity.getNumeroFechaOficioGlobalDefinitivos())
                        .addValue("publicacionsatdefinitivos", entity.getPublicacionSatDefinitivos())
                        .addValue("publicaciondofdefinitivos", entity.getPublicacionDofDefinitivos())
                        .addValue("numerofechaoficioglobalsentenciafavorable", entity.getNumeroFechaOficioGlobalSentenciaFavorable())
                        .addValue("publicacionsatsentenciafavorable", entity.getPublicacionSatSentenciaFavorable())
                        .addValue("publicaciondofsentenciafavorable", entity.getPublicacionDofSentenciaFavorable())
                );
            }
        }
    }

    @Override
    public List<Articulo69Dto> findByPeriod(int companyId, Date desde, Date hasta) {
        Assert.notNull(desde, "La fecha desde es inválida");
        Assert.notNull(hasta, "La fecha hasta es inválida");
        // DateUtils.lt requires desde to be strictly before hasta, so equal dates are rejected
        // along with reversed ones.
        Assert.isTrue(DateUtils.lt(desde, hasta), "La fecha desde debe ser menor que la fecha hasta");

        // The subquery lists the distinct RFCs of persons attached to the company's ingreso rows
        // whose fechaexpedicion falls in the range. SQL between includes both ends, and the two ?
        // placeholders take desde and hasta in that order.
        StringBuilder sql = new StringBuilder();
        sql.append("select distinct p.rfc from ");
        // Query.buildEmpresaSchema gives the company's own schema, so ingreso and persona are read
        // per company while articulo69 is read from public.
        sql.append(Query.buildEmpresaSchema(companyId));
        sql.append(".ingreso as e");
        sql.append(" left join ");
        sql.append(Query.buildEmpresaSchema(companyId));
        sql.append(".persona p on p.id = e.persona_id");
        sql.append(" where e.fechaexpedicion between ? and ?");
        // Fetches only the ids of articulo69 rows whose rfc equals one of the subquery's RFCs. An
        // ingreso with no matching persona yields a null rfc from the left join, and a null
        // matches no row.
        List<Integer> ingresoIds = queryIntegers(Query
            .select("public", "articulo69 as a")
            .setProjection(Projections.property("a.id"))
            .add(Restrictions.sql("a.rfc = any (" + sql + ")", desde, hasta))
        );
        // The full rows are loaded in a second query by id, ordered by rfc and unpaged. An empty
        // id list returns early without running that query.
        if (ingresoIds.size() > 0) {
            return findPage(
                FilterBuilders.eq("e.id", ingresoIds),
                CollectionUtils.toList(Order.asc("e.rfc")),
                -1, -1
            );
        }

        return Collections.emptyList();
    }

    @Override
    public List<Articulo69Dto> findPendingByPeriod(int companyId, Date desde, Date hasta) {
        Assert.notNull(desde, "La fecha desde es inválida");
        Assert.notNull(hasta, "La fecha hasta es inválida");
        Assert.isTrue(DateUtils.lt(desde, hasta), "La fecha desde debe ser menor que la fecha hasta");

        StringBuilder sql = new StringBuilder();
        sql.append("select distinct p.rfc from ");
        sql.append(Query.buildEmpresaSchema(companyId));
        // Follows the same flow as findByPeriod, but the subquery reads the company's egreso rows.
        // The list named ingresoIds here holds articulo69 ids.
        sql.append(".egreso as e");
        sql.append(" left join ");
        sql.append(Query.buildEmpresaSchema(companyId));
        sql.append(".persona p on p.id = e.persona_id");
        sql.append(" where e.fechaexpedicion between ? and ?");
        List<Integer> ingresoIds = queryIntegers(Query
            .select("public", "articulo69 as a")
            .setProjection(Projections.property("a.id"))
            .add(Restrictions.sql("a.rfc = any (" + sql + ")", desde, hasta))
        );
        if (ingresoIds.size() > 0) {
            return findPage(
                FilterBuilders.eq("e.id", ingresoIds),
                CollectionUtils.toList(Order.asc("e.rfc")),
                -1, -1
            );
        }

        return Collections.emptyList();
    }

    @Override
    public int count(List<Filter> filters) {
        // Counts the articulo69 rows that match the filters; filter names use the e alias, the
        // same alias findPage uses.
        Query query = Query.select("articulo69 as e")
            .setProjection(Projections.count("e.id"));
        applyFilters(query, filters);
        return queryInt(query);
    }

    @Override
    public List<Articulo69Dto> findPage(List<Filter> filters, List<Order> orders, int pageSize, int pageNumber) {
        // Sixteen columns are selected. A column added here reaches the DTO only if
        // Articulo69RowMapper reads it.
        Query query = Query.select("articulo69 as e")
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

            .setPageSize(pageSize)
            .setPageNumber(pageNumber);
        applyFilters(query, filters);
        applyOrders(query, orders);
        return queryList(query, new Articulo69RowMapper());
    }

    public Articulo69Dto findOne(List<Filter> filters) {
        // Passes 0 for both page size and page number and hands the resulting list to the base
        // class's singleOrNull.
        return singleOrNull(findPage(filters, null, 0, 0));
    }

    /**
     * Untyped entry point that forwards a raw list to findOne.
     */
    public Object findOneObject(List filters) {
        return findOne(filters);
    }


}
