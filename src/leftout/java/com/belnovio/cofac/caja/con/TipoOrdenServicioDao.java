/*
 * Keeps service-order types in the tipoordenservicio table with the same steps as the sales-agent
 * store: validation, a name-uniqueness lookup through findOne, a key from cofac_sequence and
 * builder-made SQL. Besides nombre, each type carries serie, descripcion and the reparacion,
 * desglosarservicio, desglosarmaterial and deshabilitado flags. Update sends only changed columns,
 * and delete is refused once any ordenservicio row uses the type through tipo_id.
 */
package com.belnovio.cofac.caja.con;

import com.belnovio.cofac.backend.api.service.ventas.TipoOrdenServicioService;
import com.belnovio.cofac.ingreso.QueryDaoSupport;
import com.belnovio.cofac.dto.empresa.ventas.TipoOrdenServicioDto;
import com.belnovio.cofac.backend.mapper.row.ventas.TipoOrdenServicioRowMapper;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.querier.Helper;
import com.belnovio.querier.Query;
import com.belnovio.querier.projection.Projections;
import com.belnovio.querier.restriction.Restrictions;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.util.Assert;

public class TipoOrdenServicioDao
        extends QueryDaoSupport
        implements TipoOrdenServicioService {
    /**
     * Besides requiring a non-null dto with a non-blank nombre, this normalizes the caller's dto
     * in place: serie and descripcion are trimmed and null becomes empty, so "  A1 " is stored as
     * "A1" and a missing descripcion as an empty string.
     */
    private void validate(final TipoOrdenServicioDto dto) {
        Assert.notNull(dto, "El dto es inválido");
        Assert.hasText(dto.getNombre(), "El nombre del agente es requerido");
        dto.setSerie(StringUtils.trimToEmpty(dto.getSerie()));
        dto.setDescripcion(StringUtils.trimToEmpty(dto.getDescripcion()));
    }

    @Override
    public int insert(final TipoOrdenServicioDto dto) {
        validate(dto);
        // The id must be 0; the name check comes before the sequence read, so a duplicate does not
        // use up a key.
        Assert.isTrue(dto.getId() == 0, "El id de la nueva caja no es cero");
        final TipoOrdenServicioDto finded = findOne(FilterFactory
                .toList(FilterFactory.eq("e.nombre", dto.getNombre())));
        Assert.isNull(finded, "Ya existe un tipo de orden de servicio con el mismo nombre");
        final int id = queryInt(Query.fromSequence(getQueryContext().getDialect(), "cofac_sequence"));
        // serie and descripcion are never null here because validate replaced null with an empty
        // string.
        executeUpdate(Query.insert(getQueryContext().getDialect(), "tipoordenservicio")
                .addValue("id", id)
                .addValue("nombre", dto.getNombre())
                .addValue("serie", dto.getSerie())
                .addValue("descripcion", dto.getDescripcion())
                .addValue("reparacion", dto.isReparacion())
                .addValue("desglosarservicio", dto.isDesglosarServicio())
                .addValue("desglosarmaterial", dto.isDesglosarMaterial())
                .addValue("deshabilitado", dto.isDeshabilitado()));
        // The generated id is returned and is not set on the dto.
        return id;
    }

    @Override
    public void update(final TipoOrdenServicioDto dto) {
        validate(dto);
        Assert.isTrue(dto.getId() > 0, "El id de la caja es cero");
        final TipoOrdenServicioDto finded = findOne(FilterFactory.toList(FilterFactory.eq("e.id", dto.getId())));
        Assert.notNull(finded, "No existe un tipo de orden se servicio con el id proporcionado");
        // Uniqueness is rechecked only for a changed nombre, since an unchanged name would match
        // this row itself.
        if (Helper.isDiff(finded.getNombre(), dto.getNombre())) {
            final TipoOrdenServicioDto finded2 = findOne(FilterFactory.toList(FilterFactory.eq("e.nombre", dto.getNombre())));
            Assert.isNull(finded2, "Ya existe un tipo de orde de servicio con el mismo nombre");
        }
        // Each column joins the SET list only when isDiff reports a change against the stored row;
        // serie and descripcion are compared in their trimmed form produced by validate.
        final Query query = Query.update(getQueryContext().getDialect(), "tipoordenservicio");
        if (Helper.isDiff(finded.getNombre(), dto.getNombre())) {
            query.addValue("nombre", dto.getNombre());
        }
        if (Helper.isDiff(finded.getSerie(), dto.getSerie())) {
            query.addValue("serie", dto.getSerie());
        }
        if (Helper.isDiff(finded.getDescripcion(), dto.getDescripcion())) {
            query.addValue("descripcion", dto.getDescripcion());
        }
        if (Helper.isDiff(finded.isReparacion(), dto.isReparacion())) {
            query.addValue("reparacion", dto.isReparacion());
        }
        if (Helper.isDiff(finded.isDesglosarServicio(), dto.isDesglosarServicio())) {
            query.addValue("desglosarservicio", dto.isDesglosarServicio());
        }
        if (Helper.isDiff(finded.isDesglosarMaterial(), dto.isDesglosarMaterial())) {
            query.addValue("desglosarmaterial", dto.isDesglosarMaterial());
        }
        if (Helper.isDiff(finded.isDeshabilitado(), dto.isDeshabilitado())) {
            query.addValue("deshabilitado", dto.isDeshabilitado());
        }
        // With no changed column nothing is executed; otherwise the id restriction limits the
        // update to this row.
        if (query.getValues().size() > 0) {
            query.add(Restrictions.eq("id", dto.getId()));
            executeUpdate(query);
        }
    }

    @Override
    public void delete(final int id) {
        Assert.isTrue(id > 0, "El id es cero");
        final TipoOrdenServicioDto finded = findOne(FilterFactory.toList(FilterFactory.eq("e.id", id)));
        Assert.notNull(finded, "No existe un tipo de orden se servicio con el id proporcionado");
        // Any ordenservicio row with this tipo_id blocks deletion; setting deshabilitado through
        // update is the way to retire a type that is already in use.
        final int count = queryInt(Query.select(getQueryContext().getDialect(), "ordenservicio").setProjection(Projections.count("*"))
                .add(Restrictions.eq("tipo_id", id)));
        Assert.isTrue(
                count == 0, "No se puede eliminar el tipo por que ya fue utilizado en órdenes de servicio, solo puede deshabilitarlo");
        executeUpdate(Query.delete(getQueryContext().getDialect(), "tipoordenservicio").add(Restrictions.eq("id", id)));
    }

    @Override
    public int count(final List<Filter> filters) {
        // Uses alias e like search, so filters written for one fit the other.
        final Query query = Query
                .select(getQueryContext().getDialect(), "tipoordenservicio as e")
                .setProjection(Projections.count("e.id"));
        applyFilters(query, filters);
        return queryInt(query);
    }

    @Override
    public List<TipoOrdenServicioDto> search(
            final List<Filter> filters,
            final List<Order> orders,
            final int pageSize,
            final int pageNumber) {
        // Selects every column that insert writes, all under alias e, and passes the paging values
        // to the query unchanged before filters and orders are applied.
        final Query query = Query
                .select(getQueryContext().getDialect(), "tipoordenservicio as e")
                .setProjection(Projections
                        .createList()
                        .add(Projections.property("e.id"))
                        .add(Projections.property("e.nombre"))
                        .add(Projections.property("e.serie"))
                        .add(Projections.property("e.descripcion"))
                        .add(Projections.property("e.reparacion"))
                        .add(Projections.property("e.desglosarservicio"))
                        .add(Projections.property("e.desglosarmaterial"))
                        .add(Projections.property("e.deshabilitado")))
                .setPageSize(pageSize)
                .setPageNumber(pageNumber);
        applyFilters(query, filters);
        applyOrders(query, orders);
        return queryList(query, new TipoOrdenServicioRowMapper());
    }

    /**
     * Runs an unordered search with -1 for page size and number, then reduces the list with
     * singleOrNull; callers treat null as no matching type.
     */
    public TipoOrdenServicioDto findOne(final List<Filter> filters) {
        return singleOrNull(search(filters, null, -1, -1));
    }

}
