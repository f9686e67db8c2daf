/*
 * Stores sales agents in the agenteventas table through the query builder inherited from
 * QueryDaoSupport. Every write first reads through findOne, which runs search with the given
 * filters, so insert, update and delete share its column list and row mapping. Insert and update
 * reject a nombre already held by another row. Update writes only the columns that differ from the
 * stored row, and delete refuses while persona or ingreso rows still point at the agent.
 */
package com.belnovio.cofac.caja.con;

import com.belnovio.cofac.backend.api.service.ventas.AgenteVentasService;
import com.belnovio.cofac.ingreso.QueryDaoSupport;
import com.belnovio.cofac.dto.empresa.ventas.AgenteVentasDto;
import com.belnovio.cofac.backend.mapper.row.ventas.AgenteVentasRowMapper;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.querier.Helper;
import com.belnovio.querier.Query;
import com.belnovio.querier.projection.Projections;
import com.belnovio.querier.restriction.Restrictions;

import java.util.List;

import org.springframework.util.Assert;

public class AgenteVentasDao
        extends QueryDaoSupport
        implements AgenteVentasService {
    /**
     * Shared precondition of insert and update: a non-null dto whose nombre and alias each hold
     * non-whitespace text; otherwise Spring's Assert throws IllegalArgumentException with the
     * given message.
     */
    private void validate(final AgenteVentasDto dto) {
        Assert.notNull(dto, "El dto es inválido");
        Assert.hasText(dto.getNombre(), "El nombre del agente es requerido");
        Assert.hasText(dto.getAlias(), "El alias del agente es requerido");
    }

    @Override
    public int insert(final AgenteVentasDto dto) {
        validate(dto);
        // A new agent must arrive with id 0 because the real id comes from cofac_sequence below;
        // the duplicate-name lookup runs before the sequence read, so a rejected insert consumes
        // no sequence value.
        Assert.isTrue(dto.getId() == 0, "El id de la nueva caja no es cero");
        final AgenteVentasDto finded = findOne(FilterFactory.toList(FilterFactory.eq("e.nombre", dto.getNombre())));
        Assert.isNull(finded, "Ya existe un agente de ventas con el mismo nombre");
        final int id = queryInt(Query.fromSequence(getQueryContext().getDialect(), "cofac_sequence"));
        executeUpdate(Query.insert(getQueryContext().getDialect(), "agenteventas")
                .addValue("id", id)
                .addValue("nombre", dto.getNombre())
                .addValue("alias", dto.getAlias())
                .addValue("deshabilitado", dto.isDeshabilitado()));
        // The generated key is returned to the caller; the dto's own id is not set and stays at 0.
        return id;
    }

    @Override
    public void update(final AgenteVentasDto dto) {
        validate(dto);
        Assert.isTrue(dto.getId() > 0, "El id de la caja es cero");
        final AgenteVentasDto finded = findOne(FilterFactory.toList(FilterFactory.eq("e.id", dto.getId())));
        Assert.notNull(finded, "No existe un agente con el id proporcionado");
        // The name check runs only when nombre changes, since an unchanged name would match this
        // same row and be rejected.
        if (Helper.isDiff(finded.getNombre(), dto.getNombre())) {
            final AgenteVentasDto finded2 = findOne(FilterFactory.toList(FilterFactory.eq("e.nombre", dto.getNombre())));
            Assert.isNull(finded2, "Ya existe un agente de ventas con el mismo nombre");
        }
        // Only columns that isDiff reports as changed are added, so an edit that changes nothing
        // leaves getValues empty and no statement is sent.
        final Query query = Query.update(getQueryContext().getDialect(), "agenteventas");
        if (Helper.isDiff(finded.getNombre(), dto.getNombre())) {
            query.addValue("nombre", dto.getNombre());
        }
        if (Helper.isDiff(finded.getAlias(), dto.getAlias())) {
            query.addValue("alias", dto.getAlias());
        }
        if (Helper.isDiff(finded.isDeshabilitado(), dto.isDeshabilitado())) {
            query.addValue("deshabilitado", dto.isDeshabilitado());
        }
        if (query.getValues().size() > 0) {
            // The id restriction is added only when there are values, binding the update to this
            // single row.
            query.add(Restrictions.eq("id", dto.getId()));
            executeUpdate(query);
        }
    }

    @Override
    public void delete(final int id) {
        Assert.isTrue(id > 0, "El id es cero");
        final AgenteVentasDto finded = findOne(FilterFactory.toList(FilterFactory.eq("e.id", id)));
        Assert.notNull(finded, "No existe un agente con el id proporcionado");
        // Deletion is blocked while any persona or ingreso row references the agent through
        // agenteventas_id; the messages point to disabling instead, which update does through
        // deshabilitado.
        int count = queryInt(Query.select(getQueryContext().getDialect(), "persona").setProjection(Projections.count("*"))
                .add(Restrictions.eq("agenteventas_id", id)));
        Assert.isTrue(
                count == 0, "No se puede eliminar el agente por que ya fué asignado en algunos clientes, solo puede deshabilitarlo");
        count = queryInt(Query.select(getQueryContext().getDialect(), "ingreso").setProjection(Projections.count("*"))
                .add(Restrictions.eq("agenteventas_id", id)));
        Assert.isTrue(
                count == 0, "No se puede eliminar el agente por que ya fué utilizado en algunos cfdis emitidos, solo puede deshabilitarlo");
        executeUpdate(Query.delete(getQueryContext().getDialect(), "agenteventas").add(Restrictions.eq("id", id)));
    }

    @Override
    public int count(final List<Filter> filters) {
        // Uses the same table alias e as search, so one filter list such as e.nombre works for
        // both.
        final Query query = Query
                .select(getQueryContext().getDialect(), "agenteventas as e")
                .setProjection(Projections.count("e.id"));
        applyFilters(query, filters);
        return queryInt(query);
    }

    @Override
    public List<AgenteVentasDto> search(
            final List<Filter> filters,
            final List<Order> orders,
            final int pageSize,
            final int pageNumber) {
        // Projects the four columns that insert writes; pageSize and pageNumber go to the query
        // unchanged, and filters and orders are applied after.
        final Query query = Query
                .select(getQueryContext().getDialect(), "agenteventas as e")
                .setProjection(Projections
                        .createList()
                        .add(Projections.property("e.id"))
                        .add(Projections.property("e.nombre"))
                        .add(Projections.property("e.alias"))
                        .add(Projections.property("e.deshabilitado")))
                .setPageSize(pageSize)
                .setPageNumber(pageNumber);
        applyFilters(query, filters);
        applyOrders(query, orders);
        return queryList(query, new AgenteVentasRowMapper());
    }

    /**
     * Runs search with no orders and -1 for page size and number, then reduces the list with
     * singleOrNull; insert, update and delete treat a null result as no match.
     */
    public AgenteVentasDto findOne(final List<Filter> filters) {
        return singleOrNull(search(filters, null, -1, -1));
    }

}
