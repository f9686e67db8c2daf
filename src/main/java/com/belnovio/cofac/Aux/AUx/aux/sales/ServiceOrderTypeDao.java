/*
 * Maintains the tipoordenservicio catalog behind ServiceOrderTypeService, following the same
 * pattern as the agent catalog. Validation asserts a name and normalises serie and descripcion on
 * the caller's dto before any lookup. findServiceType, singleOrNull over an unpaged
 * listServiceTypes, backs the existence and duplicate-name checks of insert, update and delete.
 * New ids come from cofac_sequence, updates write only changed columns among the seven editable
 * ones, and deletion is refused while any ordenservicio row uses the type through tipo_id.
 */
package com.belnovio.cofac.Aux.AUx.aux.sales;

import com.belnovio.cofac.dao.BaseQueryDao;
import com.belnovio.cofac.mapper.ventas.TipoOrdenServicioRowMapper;
import com.belnovio.cofac.sales.ServiceOrderTypeService;
import com.belnovio.cofac.dto.empresa.ventas.TipoOrdenServicioDto;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.querier.Helper;
import com.belnovio.querier.Query;
import com.belnovio.querier.projection.Projections;
import com.belnovio.querier.restriction.Restrictions;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.util.Assert;

/**
 * Acceso a datos del catálogo de tipos de orden de servicio.
 */
public class ServiceOrderTypeDao extends BaseQueryDao implements ServiceOrderTypeService {

    /**
     * Mutates the passed dto, so the caller sees the trimmed values after the call.
     */
    private void validateServiceType(TipoOrdenServicioDto dto) {
        Assert.notNull(dto, "El dto es inválido");
        Assert.hasText(dto.getNombre(), "El nombre del agente es requerido");
        // trimToEmpty turns null into an empty string and strips surrounding whitespace, so " A1 "
        // is stored as "A1" and a missing serie as "", never null.
        dto.setSerie(StringUtils.trimToEmpty(dto.getSerie()));
        dto.setDescripcion(StringUtils.trimToEmpty(dto.getDescripcion()));
    }

    @Override
    public int insertServiceOrderType(TipoOrdenServicioDto dto) {
        validateServiceType(dto);
        // An id of 0 marks a new type; the stored id is always drawn from the sequence below.
        Assert.isTrue(dto.getId() == 0, "El id de la nueva caja no es cero");
        // Exact-match lookup on e.nombre after validation; any existing type with that name
        // rejects the insert.
        Assert.isNull(findServiceType(CollectionUtils.toList(FilterFactory.eq("e.nombre", dto.getNombre()))),
                "Ya existe un tipo de orden de servicio con el mismo nombre");
        // The sequence value is read first so it can be both inserted and returned.
        int id = queryInt(Query.fromSequence(getConnectionProvider().getDialect(), "cofac_sequence"));
        executeUpdate2(Query.insert(getConnectionProvider().getDialect(), "tipoordenservicio")
                .addValue("id", id)
                .addValue("nombre", dto.getNombre())
                .addValue("serie", dto.getSerie())
                .addValue("descripcion", dto.getDescripcion())
                .addValue("reparacion", dto.isReparacion())
                .addValue("desglosarservicio", dto.isDesglosarServicio())
                .addValue("desglosarmaterial", dto.isDesglosarMaterial())
                .addValue("deshabilitado", dto.isDeshabilitado()));
        return id;
    }

    @Override
    public void updateServiceOrderType(TipoOrdenServicioDto dto) {
        validateServiceType(dto);
        Assert.isTrue(dto.getId() > 0, "El id de la caja es cero");
        // Loads the stored row so each field can be compared and only differences written.
        TipoOrdenServicioDto current = findServiceType(CollectionUtils.toList(FilterFactory.eq("e.id", dto.getId())));
        Assert.notNull(current, "No existe un tipo de orden se servicio con el id proporcionado");
        // The duplicate-name lookup runs only when the name changes; otherwise it would find this
        // same type and reject an unchanged save.
        if (Helper.isDiff(current.getNombre(), dto.getNombre())) {
            Assert.isNull(findServiceType(CollectionUtils.toList(FilterFactory.eq("e.nombre", dto.getNombre()))),
                    "Ya existe un tipo de orde de servicio con el mismo nombre");
        }
        Query query = Query.update(getConnectionProvider().getDialect(), "tipoordenservicio");
        if (Helper.isDiff(current.getNombre(), dto.getNombre())) {
            query.addValue("nombre", dto.getNombre());
        }
        // Compares against the already trimmed value, so if the stored serie is "A1", an input of
        // " A1 " produces no change for this column.
        if (Helper.isDiff(current.getSerie(), dto.getSerie())) {
            query.addValue("serie", dto.getSerie());
        }
        if (Helper.isDiff(current.getDescripcion(), dto.getDescripcion())) {
            query.addValue("descripcion", dto.getDescripcion());
        }
        // The three flags and deshabilitado are compared one by one, so toggling only reparacion
        // writes only that column.
        if (Helper.isDiff(current.isReparacion(), dto.isReparacion())) {
            query.addValue("reparacion", dto.isReparacion());
        }
        if (Helper.isDiff(current.isDesglosarServicio(), dto.isDesglosarServicio())) {
            query.addValue("desglosarservicio", dto.isDesglosarServicio());
        }
        if (Helper.isDiff(current.isDesglosarMaterial(), dto.isDesglosarMaterial())) {
            query.addValue("desglosarmaterial", dto.isDesglosarMaterial());
        }
        if (Helper.isDiff(current.isDeshabilitado(), dto.isDeshabilitado())) {
            query.addValue("deshabilitado", dto.isDeshabilitado());
        }
        // When no field differs no statement is issued; the id restriction is added only when
        // there are values to set.
        if (query.getValues().size() > 0) {
            query.add(Restrictions.eq("id", dto.getId()));
            executeUpdate2(query);
        }
    }

    @Override
    public void removeServiceOrderType(int id) {
        Assert.isTrue(id > 0, "El id es cero");
        Assert.notNull(findServiceType(CollectionUtils.toList(FilterFactory.eq("e.id", id))),
                "No existe un tipo de orden se servicio con el id proporcionado");
        // Any service order with this tipo_id blocks the delete; the message directs the caller to
        // disable the type instead.
        Assert.isTrue(queryInt(Query.select(getConnectionProvider().getDialect(), "ordenservicio")
                        .setProjection(Projections.count("*"))
                        .add(Restrictions.eq("tipo_id", id))) == 0,
                "No se puede eliminar el tipo por que ya fue utilizado en órdenes de servicio, solo puede deshabilitarlo");
        executeUpdate2(Query.delete(getConnectionProvider().getDialect(), "tipoordenservicio")
                .add(Restrictions.eq("id", id)));
    }

    @Override
    public int countServiceTypes(List<Filter> filters) {
        Query query = Query.select(getConnectionProvider().getDialect(), "tipoordenservicio as e")
                .setProjection(Projections.count("e.id"));
        // Uses the same alias e as listServiceTypes, so one filter list gives a count that matches
        // the listing.
        applyFilters(query, filters);
        return queryInt(query);
    }

    @Override
    public List<TipoOrdenServicioDto> listServiceTypes(List<Filter> filters, List<Order> orders, int pageSize, int pageNumber) {
        Query query = Query.select(getConnectionProvider().getDialect(), "tipoordenservicio as e")
                .setProjection(Projections.createList()
                        .add(Projections.property("e.id"))
                        .add(Projections.property("e.nombre"))
                        .add(Projections.property("e.serie"))
                        .add(Projections.property("e.descripcion"))
                        .add(Projections.property("e.reparacion"))
                        .add(Projections.property("e.desglosarservicio"))
                        .add(Projections.property("e.desglosarmaterial"))
                        .add(Projections.property("e.deshabilitado")))
                .setPageSize(pageSize).setPageNumber(pageNumber);
        applyFilters(query, filters);
        applyOrders(query, orders);
        // TipoOrdenServicioRowMapper receives the eight columns in the projection order id,
        // nombre, serie, descripcion, reparacion, desglosarservicio, desglosarmaterial,
        // deshabilitado.
        return queryList(query, new TipoOrdenServicioRowMapper());
    }

    public TipoOrdenServicioDto findServiceType(List<Filter> filters) {
        // Passes no orders and -1 for page size and page number; all three write methods rely on
        // this lookup for their checks.
        return singleOrNull(listServiceTypes(filters, null, -1, -1));
    }

}
