/*
 * Stores pending sale tickets in the tickettemporal table, creating, updating, deleting and
 * querying them through the query builder and DAOs from the company data context. Creation takes
 * the id from a database sequence, numbers tickets per table and can reserve a folio through the
 * sales DAO while holding SaleServiceImpl.LOCK, so folio reservation and the insert happen
 * together for code using that lock. Each update method first loads the row through findTicket,
 * asserts it exists, then writes only columns whose stored value differs, skipping the statement
 * when nothing changed. All reads go through the joined projection built in findTickets.
 */
package com.belnovio.cofac.Aux.AUx.aux.sales;

import com.belnovio.cofac.dao.BaseQueryDao;
import com.belnovio.cofac.sales.TemporaryTicketService;
import com.belnovio.cofac.util2.FilterBuilders;
import com.belnovio.cofac.dto.empresa.PersonaDto;
import com.belnovio.cofac.dto.empresa.SucursalDto;
import com.belnovio.cofac.dto.empresa.ventas.MesaVentaDto;
import com.belnovio.cofac.dto.empresa.ventas.TicketTemporalDto;
import com.belnovio.cofac.mapper.ventas.TicketTemporalRowMapper;
import com.belnovio.cofac.spring.main.EmpresaDataContext;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.querier.Helper;
import com.belnovio.querier.Query;
import com.belnovio.querier.projection.Projections;
import com.belnovio.querier.restriction.Restrictions;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.Assert;

/**
 * Implements TemporaryTicketService on top of BaseQueryDao, whose helpers run the queries and map
 * the rows.
 */
public class TicketTemporalDaoImpl extends BaseQueryDao implements TemporaryTicketService {

    /**
     * Supplies the branch, terminal, person, sale and table DAOs used for lookups and folio
     * reservation.
     */
    @Autowired
    EmpresaDataContext dataContext;

    /**
     * Inserts a new empty ticket and returns its sequence id; the instance lock serializes
     * creations, so two tickets for the same table cannot read the same last number at once.
     */
    @Override
    public synchronized int createTemporaryTicket(boolean assignFolio, String nombre, int sucursalId, int terminalId, int clienteId, int domicilioId, String mesero, int mesaId, boolean incluirImpuestos, int listaPreciosId, boolean paraLlevar, boolean entregaDomicilio) {
        // Spring's Assert throws IllegalArgumentException when the name is null, empty or only
        // whitespace.
        Assert.hasText(nombre, "El nombre es requerido");
        // Tickets without a table always get number 1; with a table the newest ticket for that
        // table by creation time decides, so if its number is 3 the new one gets 4.
        int numero = 1;
        if (mesaId > 0) {
            TicketTemporalDto lastTicket = findTickets(FilterBuilders.eq("e.mesa_id", mesaId), CollectionUtils.toList(new Order[]{Order.desc("e.creacion")}), 1, -1).stream().findFirst().orElse(null);
            numero = (lastTicket == null ? 1 : lastTicket.getNumero() + 1);
        }
        Date creacion = new Date();
        // When no branch id is given, or the branch is not found, the alias falls back to the
        // literal used for folio building.
        SucursalDto sucursal = sucursalId > 0 ? dataContext.sucursalDao().findOne(FilterBuilders.byId(sucursalId)) : null;
        String sucursalAlias = sucursal != null ? sucursal.getAlias() : "Tienda Matriz";
        // The ticket is flagged as a remision only when the terminal's caja type is exactly
        // "Remisiones".
        boolean isRemision = "Remisiones".equals(dataContext.cajaDao().findOne(FilterBuilders.byId(terminalId)).getTipo());
        PersonaDto cliente = null;
        // A positive client id must match an existing person, or the call fails before the
        // sequence is consumed.
        if (clienteId > 0) {
            cliente = dataContext.personaDao().findPersona(FilterBuilders.byId(clienteId));
            Assert.notNull(cliente, "El cliente no existe con el id proporcionado");
        }
        // The id is drawn outside the shared lock, so a failure later still consumes a sequence
        // value.
        int id = queryInt(Query.fromSequence(getConnectionProvider().getDataSource(), "cofac_sequence"));
        // Folio reservation and insert run under the lock shared with sales
        synchronized (SaleServiceImpl.LOCK) {
            // Without a folio the ticket keeps an empty folio and a folioi of 0, which is what
            // deleteTemporaryTicket checks to allow deletion.
            Object[] folios = new Object[]{"", 0};
            if (assignFolio) {
                // buildSaleRow reserves the folio; its first two elements become the folio and
                // folioi columns.
                folios = dataContext.ventaDao().buildSaleRow(sucursalId, sucursalAlias, creacion, isRemision);
            }
            // Non-positive ids are stored as NULL, the client name defaults to "Cliente " plus the
            // number (for example "Cliente 4"), products start as an empty JSON object with count
            // and total zero, and the waiter name is trimmed to NULL when blank.
            executeUpdate2(Query.insert(getConnectionProvider().getDataSource(), "tickettemporal").addValue("id", id).addValue("creacion", creacion).addValue("folio", folios[0]).addValue("folioi", folios[1]).addValue("nombre", nombre).addValue("sucursal_id", sucursalId > 0 ? sucursalId : null).addValue("terminal_id", terminalId).addValue("remision", isRemision).addValue("cliente_id", cliente != null ? cliente.getId() : null).addValue("domicilio_id", domicilioId > 0 ? domicilioId : null).addValue("cliente", cliente != null ? cliente.getNombre() : "Cliente " + Integer.toString(numero)).addValue("productos", new JSONObject().toString()).addValue("noproductos", 0).addValue("total", NumericUtils.ZERO).addValue("incluirimpuestos", incluirImpuestos).addValue("fechaentrega", null).addValue("parallevar", paraLlevar).addValue("entregadomicilio", entregaDomicilio).addValue("mesero", StringUtils.trimToNull(mesero)).addValue("mesa_id", mesaId > 0 ? mesaId : null).addValue("numero", numero).addValue("personas", null).addValue("listaprecios_id", listaPreciosId > 0 ? listaPreciosId : null));
        }
        return id;
    }

    /**
     * Replaces the product JSON, product count and total, writing only the values that changed.
     */
    @Override
    public void applyTicketDiscount(int id, JSONObject productos, int noProductos, BigDecimal total) {
        TicketTemporalDto ticket = findTicket(CollectionUtils.toList(new Filter[]{FilterFactory.eq("e.id", id)}));
        Assert.notNull(ticket, "No existe un piso con el id proporcionado");
        Assert.isTrue(productos != null, "El listado de productos es inválido");
        Query query = Query.update(getConnectionProvider().getDataSource(), "tickettemporal");
        // The stored product text is parsed back into a JSONObject so it is compared by content
        // with the incoming one.
        if (Helper.isDiff(new JSONObject(ticket.getProductos()), productos)) {
            query.addValue("productos", productos.toString());
        }
        if (ticket.getNoProductos() != noProductos) {
            query.addValue("noproductos", noProductos);
        }
        if (Helper.isDiff(ticket.getTotal(), total)) {
            query.addValue("total", total);
        }
        // An empty value list means nothing changed, so no UPDATE is sent and the id restriction
        // is never added.
        if (query.getValues().size() > 0) {
            query.add(Restrictions.eq("id", id));
            executeUpdate2(query);
        }
    }

    /**
     * Changes the client and delivery address; a non-positive id clears the column to NULL.
     */
    @Override
    public void updateTicketLine(int id, int clienteId, String cliente, int domicilioId) {
        TicketTemporalDto ticket = findTicket(CollectionUtils.toList(new Filter[]{FilterFactory.eq("e.id", id)}));
        Assert.notNull(ticket, "No existe un piso con el id proporcionado");
        if (clienteId > 0) {
            PersonaDto p = dataContext.personaDao().findPersona(FilterBuilders.byId(clienteId));
            Assert.notNull(p, "El cliente no existe con el id proporcionado");
        }
        Query query = Query.update(getConnectionProvider().getDataSource(), "tickettemporal");
        // The client name is written only together with a changed client id, so a new name with
        // the same id is not stored.
        if (ticket.getClienteId() != clienteId) {
            query.addValue("cliente_id", clienteId > 0 ? clienteId : null).addValue("cliente", cliente);
        }
        if (ticket.getDomicilioId() != domicilioId) {
            query.addValue("domicilio_id", domicilioId > 0 ? domicilioId : null);
        }
        if (query.getValues().size() > 0) {
            executeUpdate2(query.add(Restrictions.eq("id", id)));
        }
    }

    @Override
    public void setTicketNote(int id, String mesero) {
        TicketTemporalDto ticket = findTicket(CollectionUtils.toList(new Filter[]{FilterFactory.eq("e.id", id)}));
        Assert.notNull(ticket, "No existe un piso con el id proporcionado");
        if (Helper.isDiff(ticket.getMesero(), mesero)) {
            executeUpdate2(Query.update(getConnectionProvider().getDataSource(), "tickettemporal").addValue("mesero", StringUtils.trimToNull(mesero)).add(Restrictions.eq("id", id)));
        }
    }

    /**
     * Moves a ticket that already belongs to a table onto another existing table; the ticket's
     * number is kept, not recomputed for the new table.
     */
    @Override
    public void setTicketCustomer(int id, int mesaId) {
        TicketTemporalDto ticket = findTicket(CollectionUtils.toList(new Filter[]{FilterFactory.eq("e.id", id)}));
        Assert.notNull(ticket, "No existe un piso con el id proporcionado");
        Assert.isTrue(ticket.getMesaId() > 0, "El ticket proporcionado no está asignado a una mesa");
        MesaVentaDto mesa = dataContext.pisoVentaDao().findSalesTable(FilterBuilders.byId(mesaId));
        Assert.notNull(mesa, "La mesa no existe con el id proporcionado");
        if (ticket.getMesaId() != mesa.getId()) {
            executeUpdate2(Query.update(getConnectionProvider().getDataSource(), "tickettemporal").addValue("mesa_id", mesa.getId()).add(Restrictions.eq("id", id)));
        }
    }

    /**
     * Updates only the include-taxes flag, and only when it differs from the stored value.
     */
    @Override
    public void setTicketPrinted(int id, boolean incluirImpuestos) {
        TicketTemporalDto ticket = findTicket(CollectionUtils.toList(new Filter[]{FilterFactory.eq("e.id", id)}));
        Assert.notNull(ticket, "No existe un piso con el id proporcionado");
        if (ticket.isIncluirImpuestos() != incluirImpuestos) {
            executeUpdate2(Query.update(getConnectionProvider().getDataSource(), "tickettemporal").addValue("incluirimpuestos", incluirImpuestos).add(Restrictions.eq("id", id)));
        }
    }

    /**
     * Sets the price list; zero or a negative id clears it to NULL.
     */
    @Override
    public void assignTicketSeries(int id, int listaPreciosId) {
        TicketTemporalDto ticket = findTicket(CollectionUtils.toList(new Filter[]{FilterFactory.eq("e.id", id)}));
        Assert.notNull(ticket, "No existe un piso con el id proporcionado");
        if (ticket.getListaPreciosId() != listaPreciosId) {
            executeUpdate2(Query.update(getConnectionProvider().getDataSource(), "tickettemporal").addValue("listaprecios_id", listaPreciosId > 0 ? listaPreciosId : null).add(Restrictions.eq("id", id)));
        }
    }

    /**
     * Updates the take-away and home-delivery flags independently, in a single UPDATE when either
     * changed.
     */
    @Override
    public void setTicketFlags(int id, boolean paraLlevar, boolean entregaDomicilio) {
        TicketTemporalDto ticket = findTicket(CollectionUtils.toList(new Filter[]{FilterFactory.eq("e.id", id)}));
        Assert.notNull(ticket, "No existe un piso con el id proporcionado");
        Query query = Query.update(getConnectionProvider().getDataSource(), "tickettemporal");
        if (ticket.isParaLlevar() != paraLlevar) {
            query.addValue("parallevar", paraLlevar);
        }
        if (ticket.isEntregaDomicilio() != entregaDomicilio) {
            query.addValue("entregadomicilio", entregaDomicilio);
        }
        if (query.getValues().size() > 0) {
            query.add(Restrictions.eq("id", id));
            executeUpdate2(query);
        }
    }

    /**
     * Deletes the row directly without loading it or checking its folio; only a positive id is
     * accepted, and a missing row deletes nothing.
     */
    @Override
    public void cancelTemporaryTicket(int id) {
        Assert.isTrue(id > 0, "El id es cero");
        executeUpdate2(Query.delete(getConnectionProvider().getDataSource(), "tickettemporal").add(Restrictions.eq("id", id)));
    }

    /**
     * Refuses to delete a ticket whose folioi is nonzero, that is one created with a reserved
     * folio, then delegates to cancelTemporaryTicket.
     */
    @Override
    public void deleteTemporaryTicket(int id) {
        TicketTemporalDto ticket = findTicket(CollectionUtils.toList(new Filter[]{FilterFactory.eq("e.id", id)}));
        Assert.notNull(ticket, "No existe un ticket con el id proporcionado");
        Assert.isTrue(ticket.getFolioi() == 0, "El ticket tiene asignado un folio no se puede eliminar");
        cancelTemporaryTicket(id);
    }

    /**
     * Counts tickets over the base table aliased as e, with no joins, applying the same filter
     * list as findTickets.
     */
    @Override
    public int countTickets(List<Filter> filters) {
        Query query = Query.select(getConnectionProvider().getDataSource(), "tickettemporal as e").setProjection(Projections.count("e.id"));
        applyFilters(query, filters);
        return queryInt(query);
    }

    /**
     * Every joined table is left-joined, so tickets without client, address, branch, terminal or
     * table are still returned with those columns null; pageSize and pageNumber go straight to the
     * query, and callers here pass -1 for both or 1 and -1.
     */
    @Override
    public List<TicketTemporalDto> findTickets(List<Filter> filters, List<Order> orders, int pageSize, int pageNumber) {
        Query query = Query.select(getConnectionProvider().getDataSource(), "tickettemporal as e").setProjection(
                Projections.createList()
                        .add(Projections.property("e.id"))
                        .add(Projections.property("e.creacion"))
                        .add(Projections.property("e.folio"))
                        .add(Projections.property("e.folioi"))
                        .add(Projections.property("e.nombre"))
                        .add(Projections.property("s.id", "sucursalId"))
                        .add(Projections.property("s.alias", "sucursal"))
                        .add(Projections.property("t.id", "terminalId"))
                        .add(Projections.property("t.nombre", "terminal"))
                        .add(Projections.property("e.remision"))
                        .add(Projections.property("cli.id", "clienteId"))
                        .add(Projections.property("cli.rfc", "clienteRfc"))
                        .add(Projections.property("dom.id", "domicilioId"))
                        .add(Projections.property("dom.calle", "domicilioCalle"))
                        .add(Projections.property("dom.exterior", "domicilioExterior"))
                        .add(Projections.property("dom.interior", "domicilioInterior"))
                        .add(Projections.property("dom.colonia", "domicilioColonia"))
                        .add(Projections.property("dom.referencia", "domicilioReferencia"))
                        .add(Projections.property("dom.telefonooficina", "domicilioTelefonoOficina"))
                        .add(Projections.property("dom.telefonocelular", "domicilioTelefonoCelular"))
                        .add(Projections.property("e.cliente", "cliente"))
                        .add(Projections.property("e.productos"))
                        .add(Projections.property("e.noproductos"))
                        .add(Projections.property("e.total"))
                        .add(Projections.property("e.incluirimpuestos"))
                        .add(Projections.property("e.fechaentrega"))
                        .add(Projections.property("e.parallevar"))
                        .add(Projections.property("e.entregadomicilio"))
                        .add(Projections.property("e.mesero"))
                        .add(Projections.property("mes.id", "mesaId"))
                        .add(Projections.property("mes.nombre", "mesa"))
                        .add(Projections.property("e.numero"))
                        .add(Projections.property("e.personas"))
                        .add(Projections.property("e.listaprecios_id", "listaPeciosId"))
        )
                .leftJoin("persona as cli", "cli.id", "e.cliente_id")
                .leftJoin("domicilio as dom", "dom.id", "e.domicilio_id")
                .leftJoin("sucursal as s", "s.id", "e.sucursal_id")
                .leftJoin("caja as t", "t.id", "e.terminal_id")
                .leftJoin("mesaventa as mes", "mes.id", "e.mesa_id")
                .setPageSize(pageSize).setPageNumber(pageNumber);
        // Filters and orders are applied after the joins, so they may refer to the e, cli, dom, s,
        // t and mes aliases.
        applyFilters(query, filters);
        applyOrders(query, orders);
        // TicketTemporalRowMapper builds each DTO from the projected columns and their aliases.
        return queryList(query, new TicketTemporalRowMapper());
    }

    /**
     * Runs findTickets with no ordering and -1 paging, and passes the list to singleOrNull.
     */
    public TicketTemporalDto findTicket(List<Filter> filters) {
        return singleOrNull(findTickets(filters, null, -1, -1));
    }

    /**
     * Forwards the raw filter list to findTicket as an unchecked List of Filter.
     */
    @Override
    public Object queryObject(List filters) {
        return this.findTicket(filters);
    }

}
