/*
 * Maintains the agenteventas catalog behind SalesAgentService. Insert, update and delete first run
 * Spring assertions, then call findAgent, which takes singleOrNull of an unpaged listAgents call,
 * to check that the target exists or that a name is still free. New ids come from the shared
 * cofac_sequence before the row is inserted. Updates write only the columns whose values changed.
 * Deletion is refused while any persona or ingreso row still references the agent through
 * agenteventas_id. countAgents and listAgents both query the table under the alias e, so one
 * filter list works for both.
 */
package com.belnovio.cofac.Aux.AUx.aux.sales;

import com.belnovio.cofac.dao.BaseQueryDao;
import com.belnovio.cofac.mapper.ventas.AgenteVentasRowMapper;
import com.belnovio.cofac.sales.SalesAgentService;
import com.belnovio.cofac.dto.empresa.ventas.AgenteVentasDto;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.querier.Helper;
import com.belnovio.querier.Query;
import com.belnovio.querier.projection.Projections;
import com.belnovio.querier.restriction.Restrictions;

import java.util.List;

import org.springframework.util.Assert;

/**
 * Acceso a datos del catálogo de agentes de ventas.
 */
public class SalesAgentDao extends BaseQueryDao implements SalesAgentService {

    /**
     * Spring's Assert throws IllegalArgumentException on failure, so an agent without a non-blank
     * name and alias stops here before any query runs.
     */
    private void validateAgent(AgenteVentasDto dto) {
        Assert.notNull(dto, "El dto es inválido");
        Assert.hasText(dto.getNombre(), "El nombre del agente es requerido");
        Assert.hasText(dto.getAlias(), "El alias del agente es requerido");
    }

    @Override
    public int insertSalesAgent(AgenteVentasDto dto) {
        validateAgent(dto);
        // An id of 0 marks a new agent; the stored id is always taken from the sequence below,
        // never from the caller.
        Assert.isTrue(dto.getId() == 0, "El id de la nueva caja no es cero");
        // Exact-match lookup on e.nombre; any existing row with that name rejects the insert.
        Assert.isNull(findAgent(CollectionUtils.toList(FilterFactory.eq("e.nombre", dto.getNombre()))),
                "Ya existe un agente de ventas con el mismo nombre");
        // Reading the sequence first lets the same value be written in the insert and returned to
        // the caller.
        int id = queryInt(Query.fromSequence(getConnectionProvider().getDialect(), "cofac_sequence"));
        executeUpdate2(Query.insert(getConnectionProvider().getDialect(), "agenteventas")
                .addValue("id", id)
                .addValue("nombre", dto.getNombre())
                .addValue("alias", dto.getAlias())
                .addValue("deshabilitado", dto.isDeshabilitado()));
        return id;
    }

    @Override
    public void updateSalesAgent(AgenteVentasDto dto) {
        validateAgent(dto);
        Assert.isTrue(dto.getId() > 0, "El id de la caja es cero");
        // Loads the stored row so each field can be compared against it and only real changes are
        // written.
        AgenteVentasDto current = findAgent(CollectionUtils.toList(FilterFactory.eq("e.id", dto.getId())));
        Assert.notNull(current, "No existe un agente con el id proporcionado");
        // The duplicate-name lookup runs only when the name changes; otherwise it would find this
        // same agent and reject an unchanged save.
        if (Helper.isDiff(current.getNombre(), dto.getNombre())) {
            Assert.isNull(findAgent(CollectionUtils.toList(FilterFactory.eq("e.nombre", dto.getNombre()))),
                    "Ya existe un agente de ventas con el mismo nombre");
        }
        Query query = Query.update(getConnectionProvider().getDialect(), "agenteventas");
        if (Helper.isDiff(current.getNombre(), dto.getNombre())) {
            query.addValue("nombre", dto.getNombre());
        }
        if (Helper.isDiff(current.getAlias(), dto.getAlias())) {
            query.addValue("alias", dto.getAlias());
        }
        if (Helper.isDiff(current.isDeshabilitado(), dto.isDeshabilitado())) {
            query.addValue("deshabilitado", dto.isDeshabilitado());
        }
        // When no field differs no statement is issued at all; the id restriction is added only
        // when there is something to set.
        if (query.getValues().size() > 0) {
            query.add(Restrictions.eq("id", dto.getId()));
            executeUpdate2(query);
        }
    }

    @Override
    public void removeSalesAgent(int id) {
        Assert.isTrue(id > 0, "El id es cero");
        Assert.notNull(findAgent(CollectionUtils.toList(FilterFactory.eq("e.id", id))),
                "No existe un agente con el id proporcionado");
        // Both reference counts must be zero before deleting; the messages direct the caller to
        // disable the agent instead.
        Assert.isTrue(queryInt(Query.select(getConnectionProvider().getDialect(), "persona")
                        .setProjection(Projections.count("*"))
                        .add(Restrictions.eq("agenteventas_id", id))) == 0,
                "No se puede eliminar el agente por que ya fué asignado en algunos clientes, solo puede deshabilitarlo");
        Assert.isTrue(queryInt(Query.select(getConnectionProvider().getDialect(), "ingreso")
                        .setProjection(Projections.count("*"))
                        .add(Restrictions.eq("agenteventas_id", id))) == 0,
                "No se puede eliminar el agente por que ya fué utilizado en algunos cfdis emitidos, solo puede deshabilitarlo");
        executeUpdate2(Query.delete(getConnectionProvider().getDialect(), "agenteventas")
                .add(Restrictions.eq("id", id)));
    }

    @Override
    public int countAgents(List<Filter> filters) {
        Query query = Query.select(getConnectionProvider().getDialect(), "agenteventas as e")
                .setProjection(Projections.count("e.id"));
        // Uses the same alias e as listAgents, so a filter list yields a count that matches the
        // listing.
        applyFilters(query, filters);
        return queryInt(query);
    }

    @Override
    public List<AgenteVentasDto> listAgents(List<Filter> filters, List<Order> orders, int pageSize, int pageNumber) {
        Query query = Query.select(getConnectionProvider().getDialect(), "agenteventas as e")
                .setProjection(Projections.createList()
                        .add(Projections.property("e.id"))
                        .add(Projections.property("e.nombre"))
                        .add(Projections.property("e.alias"))
                        .add(Projections.property("e.deshabilitado")))
                .setPageSize(pageSize).setPageNumber(pageNumber);
        applyFilters(query, filters);
        applyOrders(query, orders);
        // AgenteVentasRowMapper receives the four columns in the projection order id, nombre,
        // alias, deshabilitado.
        return queryList(query, new AgenteVentasRowMapper());
    }

    public AgenteVentasDto findAgent(List<Filter> filters) {
        // Passes no orders and -1 for page size and page number; every write method relies on this
        // lookup for its existence and name checks.
        return singleOrNull(listAgents(filters, null, -1, -1));
    }

}
