/*
 * Manages temporary sales tickets stored in the tickettemporal table. Each ticket has an optional
 * folio, a customer, a table, a waiter, a product list, totals and delivery flags. createTicket
 * draws an id from a sequence and, when asked, a folio from the sales DAO, then inserts a row with
 * an empty product list and a zero total. Every update method first loads the current row through
 * findTicket and asserts that it exists. It then writes only the columns whose value changed, and
 * it issues no statement when nothing changed. Reads go through findTickets, which joins customer,
 * address, branch, terminal and table data and maps each row with TicketRowMapper.
 */
package com.belnovio.cofac.caja.con;

import com.belnovio.cofac.accounting2.FilterBuilder;
import com.belnovio.cofac.core.api.ingreso.ventas.TemporaryTicketDao;
import com.belnovio.cofac.ingreso.QueryDaoSupport;
import com.belnovio.cofac.core.mapper.partida.ventas.TicketRowMapper;
import com.belnovio.cofac.dto.empresa.PersonaDto;
import com.belnovio.cofac.dto.empresa.ventas.TicketTemporalDto;
import com.belnovio.cofac.spring.main.EmpresaDataContext;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.querier.Helper;
import com.belnovio.querier.Query;
import com.belnovio.querier.projection.Projections;
import com.belnovio.querier.restriction.Restrictions;

import java.math.BigDecimal;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.Assert;

	public class TemporaryTicketService extends QueryDaoSupport implements TemporaryTicketDao {

	@Autowired
	EmpresaDataContext dataContext;

	@Override
    public synchronized int createTicket(boolean requestedFolio, String nombre, int sucursalId, int caja, int cliente, int domicilio, String mesero, int mesa, boolean incluirImpuestos, int listaPreciosId, boolean paraLlevar, boolean entregaDomicilio) {
        Assert.hasText(nombre, "El nombre es requerido");
		// Tickets without a table always get number 1. For a table, the number is one past the
		// newest ticket for that table, ordered by creation time. For example, if the last ticket
		// on table 5 has numero 3, the new one gets 4. That number also names the customer
		// "Cliente 4" when no customer is given.
		int numero = 1;
		if (mesa > 0) {
			final var ultimoTicket = findTickets(FilterBuilder.filterEq("e.mesa_id", mesa), Order.toList(Order.desc("e.creacion")), 1, -1).stream().findFirst().orElse(null);
			numero = ultimoTicket == null ? 1 : ultimoTicket.getNumero() + 1;
		}
		final var now = new java.util.Date();
		// A non-positive sucursalId, or a branch that is not found, makes the folio series use the
		// fixed slug "Tienda Matriz" instead of a branch alias.
		final var sucursal = (sucursalId <= 0) ? null : dataContext.sucursalDao().findOne(FilterBuilder.filterById(sucursalId));
		final var slug = sucursal != null ? sucursal.getAlias() : "Tienda Matriz";
		// caja is expected to name an existing terminal, because its type is read directly. A
		// terminal of type "Remisiones" marks the ticket as a remision, and that flag is also
		// passed to nextFolio.
		final var caja_ = dataContext.cajaDao().findOne(FilterBuilder.filterById(caja));
		final var remision = "Remisiones".equals(caja_.getTipo());
		PersonaDto customer = null;
		// A positive cliente must exist, or the assertion fails before any id or folio is
		// consumed.
		if (cliente > 0) {
			customer = dataContext.personaDao().findOne(FilterBuilder.filterById(cliente));
			Assert.notNull(customer, "El cliente no existe con el id proporcionado");
		}

		// The id is taken from the sequence before entering the lock, so only folio assignment and
		// the insert are serialized.
		final var id = queryInt(Query.fromSequence(getQueryContext().getDialect(), "cofac_sequence"));

		// La asignacion de folio y el alta se serializan con las ventas
		synchronized(VentaServiceImpl.LOCK) {
			// Without a requested folio the row stores folio "" and folioi 0. deleteUnfoldedTicket
			// later relies on folioi 0 to allow deletion.
			var Folios = new Object[]{ "", 0 };
			if (requestedFolio) {
				Folios = dataContext.ventaDao().nextFolio(sucursalId, slug, now, remision);
			}
			// Non-positive ids for branch, address, table and price list are stored as null. The
			// waiter name is trimmed, and a blank one becomes null. Products start as an empty
			// JSON object with a count of 0 and a zero total.
			final var insert = Query.insert(this.getQueryContext().getDialect(), "tickettemporal")
					.addValue("id", id)
					.addValue("creacion", now)
					.addValue("folio", Folios[0])
					.addValue("folioi", Folios[1])
					.addValue("nombre", nombre)
					.addValue("sucursal_id", sucursalId > 0 ? sucursalId : null)
					.addValue("terminal_id", caja)
					.addValue("remision", remision)
					.addValue("cliente_id", customer != null? customer.getId() : null)
					.addValue("domicilio_id", domicilio > 0? domicilio : null)
					.addValue("cliente", customer != null ? customer.getNombre() : "Cliente " + Integer.toString(numero))
					.addValue("productos", new JSONObject().toString())
					.addValue("noproductos", 0)
					.addValue("total", NumericUtils.ZERO)
					.addValue("incluirimpuestos", incluirImpuestos)
					.addValue("fechaentrega", null)
					.addValue("parallevar", paraLlevar)
					.addValue("entregadomicilio", entregaDomicilio)
					.addValue("mesero", StringUtils.trimToNull(mesero))
					.addValue("mesa_id", mesa > 0 ? mesa : null)
					.addValue("numero", numero)
					.addValue("personas", null)
					.addValue("listaprecios_id", listaPreciosId > 0 ? listaPreciosId : null);
			// The insert runs inside the same lock as the folio draw, so no other sale holding
			// that lock can take the next folio before this row is written.
			executeUpdate(insert);
		}
		return id;
    }

    @Override
    public void updateProducts(int id, JSONObject productos, int noProductos, BigDecimal total) {
		// The stored product string is parsed back into a JSON object so it can be compared with
		// the incoming one.
		final var ticketTemporalDto = findTicket(FilterFactory.toList(FilterFactory.eq("e.id", id)));
        Assert.notNull(ticketTemporalDto, "No existe un piso con el id proporcionado");
        Assert.isTrue(productos != null, "El listado de productos es inválido");
		final var update = Query.update(this.getQueryContext().getDialect(), "tickettemporal");
        if (Helper.isDiff(new JSONObject(ticketTemporalDto.getProductos()), productos)) 
			update.addValue("productos", productos.toString());
        if (ticketTemporalDto.getNoProductos() != noProductos) 
			update.addValue("noproductos", noProductos);
        if (Helper.isDiff(ticketTemporalDto.getTotal(), total)) 
			update.addValue("total", total);
        // The id restriction is added only after the values, and only when at least one column
        // differs. An unchanged ticket therefore causes no database write.
        if (update.getValues().size() > 0) {
			update.add(Restrictions.eq("id", id));
            executeUpdate(update);
        }
    }

    @Override
    public void updateCustomer(int id, int cliente, String nombreCliente, int domicilioId){
		final var ticketTemporalDto = findTicket(FilterFactory.toList(FilterFactory.eq("e.id", id)));
        Assert.notNull(ticketTemporalDto, "No existe un piso con el id proporcionado");
		PersonaDto personaDto = null;
		if (cliente > 0) {
			personaDto = dataContext.personaDao().findOne(FilterBuilder.filterById(cliente));
			Assert.notNull(personaDto, "El cliente no existe con el id proporcionado");
		}
		final var update = Query.update(this.getQueryContext().getDialect(), "tickettemporal");
        // The customer id and the customer display name are written together. A non-positive
        // cliente clears cliente_id to null but still stores nombreCliente.
        if (ticketTemporalDto.getClienteId() != cliente) 
			update.addValue("cliente_id", cliente > 0 ? cliente : null).addValue("cliente", nombreCliente);
        if (ticketTemporalDto.getDomicilioId() != domicilioId) 
			update.addValue("domicilio_id", domicilioId > 0 ? domicilioId : null);
        if (update.getValues().size() > 0) 
			executeUpdate(update.add(Restrictions.eq("id", id)));
    }

    @Override
    public void updateWaiter(int id, String mesero){
		final var ticketTemporalDto = findTicket(FilterFactory.toList(FilterFactory.eq("e.id", id)));
        Assert.notNull(ticketTemporalDto, "No existe un piso con el id proporcionado");
        // The value compared is the raw mesero, while the value written is trimmed; a blank name
        // is stored as null.
        if (Helper.isDiff(ticketTemporalDto.getMesero(), mesero)) 
			executeUpdate(Query.update(this.getQueryContext().getDialect(), "tickettemporal").addValue("mesero", StringUtils.trimToNull(mesero)).add(Restrictions.eq("id", id)));
    }

    @Override
    public void updateTable(int id, int mesaVenta){
		final var ticketTemporalDto = findTicket(FilterFactory.toList(FilterFactory.eq("e.id", id)));
        Assert.notNull(ticketTemporalDto, "No existe un piso con el id proporcionado");
        // Only tickets already assigned to a table can be moved. The destination must exist, and
        // the id written is the one read back from the loaded table.
        Assert.isTrue(ticketTemporalDto.getMesaId() > 0, "El ticket proporcionado no está asignado a una mesa");
		final var mesaVentaDto = dataContext.pisoVentaDao().findMesa(FilterBuilder.filterById(mesaVenta));
        Assert.notNull(mesaVentaDto, "La mesa no existe con el id proporcionado");
        if (ticketTemporalDto.getMesaId() != mesaVentaDto.getId()) 
			executeUpdate(Query.update(this.getQueryContext().getDialect(), "tickettemporal").addValue("mesa_id", mesaVentaDto.getId()).add(Restrictions.eq("id", id)));
    }

    @Override
    public void updateIncludeTaxes(int id, boolean incluirImpuestos){
		final var ticketTemporalDto = findTicket(FilterFactory.toList(FilterFactory.eq("e.id", id)));
        Assert.notNull(ticketTemporalDto, "No existe un piso con el id proporcionado");
        if (ticketTemporalDto.isIncluirImpuestos() != incluirImpuestos) 
			executeUpdate(Query.update(this.getQueryContext().getDialect(), "tickettemporal").addValue("incluirimpuestos", incluirImpuestos).add(Restrictions.eq("id", id)));
    }

    @Override
    public void updatePriceList(int id, int listaPrecios){
		final var ticketTemporalDto = findTicket(FilterFactory.toList(FilterFactory.eq("e.id", id)));
        Assert.notNull(ticketTemporalDto, "No existe un piso con el id proporcionado");
        // A non-positive listaPrecios clears the price list column to null.
        if (ticketTemporalDto.getListaPreciosId() != listaPrecios) 
			executeUpdate(Query.update(this.getQueryContext().getDialect(), "tickettemporal").addValue("listaprecios_id", listaPrecios > 0 ? listaPrecios : null).add(Restrictions.eq("id", id)));
    }

    @Override
    public void updateDelivery(int id, boolean llevar, boolean entregaDomicilio){
		final var ticketTemporalDto = findTicket(FilterFactory.toList(FilterFactory.eq("e.id", id)));
        Assert.notNull(ticketTemporalDto, "No existe un piso con el id proporcionado");
		final var update = Query.update(this.getQueryContext().getDialect(), "tickettemporal");
        // Both delivery flags are compared independently, and any changes go out in a single
        // update.
        if (ticketTemporalDto.isParaLlevar() != llevar) 
			update.addValue("parallevar", llevar);
        if (ticketTemporalDto.isEntregaDomicilio() != entregaDomicilio) 
			update.addValue("entregadomicilio", entregaDomicilio);
        if (update.getValues().size() > 0) {
			update.add(Restrictions.eq("id", id));
            executeUpdate(update);
        }
    }

    @Override
    public void deleteTicket(int id){
        // Deletes by id without loading the row or checking its folio. deleteUnfoldedTicket adds
        // those checks.
        Assert.isTrue(id > 0, "El id es cero");
        this.executeUpdate(Query.delete(this.getQueryContext().getDialect(), "tickettemporal")
				.add(Restrictions.eq("id", id)));
    }

    @Override
    public void deleteUnfoldedTicket(int id) {
		final var ticketTemporalDto = this.findTicket(FilterFactory.toList(FilterFactory.eq("e.id", id)));
        Assert.notNull(ticketTemporalDto, "No existe un ticket con el id proporcionado");
        // Only tickets created without a folio (folioi 0) may be removed through this path.
        Assert.isTrue(ticketTemporalDto.getFolioi() == 0, "El ticket tiene asignado un folio no se puede eliminar");
        this.deleteTicket(id);
    }

	@Override
	public int countTickets(List<Filter> filters) {
		// No joins are added here, so the filters may reference only tickettemporal columns
		// through alias e.
		Query query = Query.select(this.getQueryContext().getDialect(), "tickettemporal as e");
		query.setProjection(Projections.count("e.id"));
		applyFilters(query, filters);
		return queryInt(query);
	}

    @Override
    public List<TicketTemporalDto> findTickets(List<Filter> filters, List<Order> orders, int pageSize, int pageNumber) {
	    Query query = Query.select(getQueryContext().getDialect(), "tickettemporal as e");
	    query.setProjection(Projections.createList()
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
			    .add(Projections.property("e.listaprecios_id", "listaPeciosId")));
	    // Left joins keep tickets that have no customer, address, branch, terminal or table; the
	    // joined columns then come back as null.
	    query.leftJoin("persona as cli", "cli.id", "e.cliente_id");
	    query.leftJoin("domicilio as dom", "dom.id", "e.domicilio_id");
	    query.leftJoin("sucursal as s", "s.id", "e.sucursal_id");
	    query.leftJoin("caja as t", "t.id", "e.terminal_id");
	    query.leftJoin("mesaventa as mes", "mes.id", "e.mesa_id");
	    query.setPageSize(pageSize);
	    query.setPageNumber(pageNumber);
	    applyFilters(query, filters);
	    applyOrders(query, orders);
	    // The projection aliases are the column names TicketRowMapper reads, so renaming one here
	    // requires the same change in the mapper.
	    return queryList(query, new TicketRowMapper());
    }

    public TicketTemporalDto findTicket(List<Filter> filters){
        // Passes no ordering and -1 for both paging arguments. Callers treat a null result as a
        // missing ticket and assert on it.
        return singleOrNull(findTickets(filters, null, -1, -1));
    }

    @Override
    public TicketTemporalDto findOne(List<Filter> filters) {
        return findTicket(filters);
    }
}
