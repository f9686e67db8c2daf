/*
 * Implements the sales service over the venta and productoventa tables: recording tickets, paying
 * and converting remisiones, returns, cancellations, payment-method and client changes, invoicing,
 * folio numbering and read-only queries and reports. Write methods first validate with Spring
 * Assert and only then insert or update rows through the query builder inherited from
 * QueryDaoSupport. Inventory, receivables, taxes, CFDI and configuration work is handed to the
 * DAOs reached through EmpresaDataContext. Each method here that generates a folio calls
 * generateFolio and inserts its venta row while holding the static LOCK, because the folio is the
 * highest stored folioi plus one. Inventory movement ids live on productoventa rows, and
 * conversions, returns and cancellations move, rebuild or clear those links.
 */
package com.belnovio.cofac.caja.con;

import com.belnovio.cofac.util2.CatalogConstants;
import com.belnovio.payroll.catalog.PaymentCodes;
import com.belnovio.cofac.banking.AccountsReceivableService;
import com.belnovio.cofac.dao.api.empresa.ventas.VentaService;
import com.belnovio.cofac.ingreso.QueryDaoSupport;
import com.belnovio.cofac.dao.mapper.common.ClienteNameMapper;
import com.belnovio.cofac.dao.mapper.empresa.ventas.ProductoVentaConsultaMapper;
import com.belnovio.cofac.dao.mapper.empresa.ventas.ProductoVentaMapper;
import com.belnovio.cofac.dao.mapper.empresa.ventas.VentaMapper;
import com.belnovio.cofac.dto.empresa.CfdiRelacionadoDto;
import com.belnovio.cofac.dto.empresa.DomicilioFiscalDto;
import com.belnovio.cofac.dto.empresa.ImpuestoDto;
import com.belnovio.cofac.dto.empresa.IngresoDto;
import com.belnovio.cofac.dto.empresa.PartidaIngresoDto;
import com.belnovio.cofac.dto.empresa.PersonaDto;
import com.belnovio.cofac.dto.empresa.bancos.CobroRealizadoDto;
import com.belnovio.cofac.dto.empresa.bancos.CuentaPorCobrarDto;
import com.belnovio.cofac.dto.empresa.bancos.CuentaPorCobrarMovimientoDto;
import com.belnovio.cofac.dto.empresa.inventarios.EntidadAtributoDto;
import com.belnovio.cofac.dto.empresa.inventarios.ProductoDto;
import com.belnovio.cofac.dto.empresa.inventarios.ProductoMovimientoDto;
import com.belnovio.cofac.dto.empresa.inventarios.ProductoMovimientoVirtualDto;
import com.belnovio.cofac.dto.empresa.ventas.CajaDto;
import com.belnovio.cofac.dto.empresa.ventas.ProductoVentaDto;
import com.belnovio.cofac.dto.empresa.ventas.TicketTemporalDto;
import com.belnovio.cofac.dto.empresa.ventas.VentaCajaDto;
import com.belnovio.cofac.dto.empresa.ventas.VentaDto;
import com.belnovio.cofac.dto.empresa.ventas.support.ProductoVentaConsultaDto;
import com.belnovio.cofac.spring.main.EmpresaDataContext;
import com.belnovio.cofac.accounting2.CurrencyUtils;
import com.belnovio.cofac.accounting2.FilterBuilder;
import com.belnovio.cofac.util.CofacUtils;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.util.DateUtils;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.querier.Helper;
import com.belnovio.querier.Query;
import com.belnovio.querier.projection.ProjectionList;
import com.belnovio.querier.projection.Projections;
import com.belnovio.querier.restriction.Restrictions;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.Assert;

/**
 * Every id, for venta and productoventa rows alike, is drawn from the cofac_sequence sequence of
 * the current schema before the insert, rather than generated by the insert itself.
 */
public class VentaServiceImpl extends QueryDaoSupport implements VentaService {

    /**
     * Lock para asegurar la sincronización del folio de venta.
     */
    public static final Object LOCK = new Object();

    /**
     * Gives access to the other DAOs (persona, producto, caja, ventaCaja, inventory movements,
     * receivables, taxes, CFDI). Every configuration key read in this class, such as __700__,
     * __705__ and __707__, comes from its configuracionDao.
     */
    @Autowired
    private EmpresaDataContext dataContext;

    /**
     * Same as the five-argument form with forzarMovimientos false, so inventory exits are created
     * whenever the configuration and payment method allow them.
     */
    @Override
    public int createVenta(VentaDto venta, List<ProductoVentaDto> productos, List<Integer> remisionIds, int ticketTempId) {
        return this.createVenta(venta, productos, remisionIds, ticketTempId, false);
    }

    /**
     * Records a ticket in three phases: validation with no writes, then the folio and venta insert
     * under LOCK, then the lines and their side effects (inventory exits, absorbed remisiones,
     * credit receivable, temporary ticket removal and an optional remision conversion). metodoPago
     * drives most rules: Cancelado skips the amount and product checks, Pendiente is only for
     * remisiones with no cash session, and Crédito needs a client with enough available credit.
     * Returns the new venta id, which equals the temporary ticket id when ticketTempId > 0.
     */
    @Override
    public int createVenta(VentaDto venta, List<ProductoVentaDto> productos, List<Integer> remisionIds, int ticketTempId, boolean forzarMovimientos) {
        Assert.notNull(venta, "La venta es inválida");
        // A new venta must arrive with id 0; the id is assigned later from the temporary ticket or
        // from the sequence.
        Assert.isTrue(venta.getId() == 0, "El id de la venta es inválido");
        Assert.isTrue(venta.getTerminalId() > 0, "El id de la terminal es inválido");
        Assert.notNull(venta.getSubtotal(), "El subtotal es inválido");
        Assert.notNull(venta.getDescuento(), "El descuento es inválido");
        Assert.notNull(venta.getTotal(), "El total es inválido");
        Assert.notNull(venta.getPago(), "El pago es inválido");
        Assert.notNull(venta.getCambio(), "El cambio es inválido");
        Assert.hasText(venta.getMoneda(), "La moneda es requerida");
        Assert.notNull(venta.getMontoUsd(), "El monto en dolares es inválido");
        Assert.hasText(venta.getMetodoPago(), "El método de pago es inválido");
        // A Cancelado ticket may carry an empty product list and zero amounts; every other method
        // needs at least one product, a positive subtotal and total, and a non-negative discount
        // and change.
        if (!"Cancelado".equals(venta.getMetodoPago())) {
            Assert.notEmpty(productos, "La venta no posee productos");
            Assert.isTrue(NumericUtils.gtZero(venta.getSubtotal()), "El subtotal debe ser mayor que cero");
            Assert.isTrue(NumericUtils.gteZero(venta.getDescuento()), "El descuento debe ser mayor o igual que cero");
            Assert.isTrue(NumericUtils.gtZero(venta.getTotal()), "El total debe ser mayor que cero");
            Assert.isTrue(NumericUtils.gteZero(venta.getCambio()), "El cambio debe ser mayor o igual que cero");
        }
        // montousd must always be present, but it only has to be positive when the currency is
        // USD.
        if ("USD".equals(venta.getMoneda())) {
            Assert.isTrue(NumericUtils.gtZero(venta.getMontoUsd()), "El pago en dolares debe ser mayor que cero");
        }
        // Pendiente tickets are not tied to a cash session, so ventaCajaId must be 0; every other
        // method needs one. Because moveInventory below excludes Pendiente, a ventaCaja has always
        // been loaded whenever inventory exits are created.
        if ("Pendiente".equals(venta.getMetodoPago())) {
            Assert.isTrue(venta.isRemision(), "El método de pago pendiente solo aplica a remisiones");
            Assert.isTrue(venta.getVentaCajaId() == 0, "El id de la ventaja no debe indicarse");
        } else {
            Assert.isTrue(venta.getVentaCajaId() > 0, "El id de la ventacaja es inválido");
        }
        // Immediate-payment methods: the document fields each method needs are checked and pago
        // must cover the total. For a total of 150.00, a pago of 200.00 passes (the change is sent
        // separately in cambio) and 100.00 fails.
        if (!"Crédito".equals(venta.getMetodoPago())
                && !"Pendiente".equals(venta.getMetodoPago())
                && !"Cancelado".equals(venta.getMetodoPago())) {
            String metodoPago = venta.getMetodoPago();
            if (CatalogConstants.CHEQUE.getDescription().equals(metodoPago)) {
                Assert.hasText(venta.getDocumento(), "El No. de cheque es requerido");
                Assert.hasText(venta.getDocumentoDos(), "El nombre del emisor del cheque es requerido");
                Assert.hasText(venta.getDocumentoTres(), "El banco emisor del cheque es requerido");
            } else if (CatalogConstants.TARJETA_CREDITO.getName().equals(metodoPago)
                    || CatalogConstants.TARJETA_DEBITO.getName().equals(metodoPago)) {
                Assert.hasText(venta.getDocumento(), "Los ultimos 4 dígitos de la tarjeta son requeridos");
                Assert.hasText(venta.getDocumentoDos(), "El número de autorización del pago con tarjeta es requerido");
            } else if ("Varios".equals(metodoPago)) {
                Assert.hasText(venta.getMpDetalle(), "Se deben expecificar los métodos de pago cuando la venta se realiza con varios método");
            }
            Assert.isTrue(NumericUtils.gte(venta.getPago(), venta.getTotal()), "El pago debe ser mayor o igual que el total de la venta");
        } else if ("Crédito".equals(venta.getMetodoPago())) {
            Assert.isTrue(venta.getClienteId() > 0, "Debe especificar un cliente cuando el pago es a crédito");
            Assert.isTrue(NumericUtils.eqZero(venta.getPago()), "El pago debe ser igual a cero cuando es crédito");
            final PersonaDto clienteCredito = this.dataContext.personaDao().findPersona(FilterBuilder.filterById(venta.getClienteId()));
            Assert.notNull(clienteCredito, "El cliente no existe con el id proporcionado");
            Assert.isTrue(clienteCredito.isClienteCredito(), "El cliente tiene deshabilitado el crédito");
            final BigDecimal disponible = this.dataContext.cuentaPorCobrarDao().getCreditoDisponible(venta.getClienteId());
            Assert.isTrue(NumericUtils.lte(venta.getTotal(), disponible), "El crédito disponible actual del cliente es: " + FormatUtils.MillionFormat.format(disponible));
        }
        // Per-line amount checks run for every method, Cancelado included, over whatever lines
        // were sent.
        for (final ProductoVentaDto producto : productos) {
            Assert.isTrue(producto.getProductoId() > 0, "El producto es requerido");
            Assert.notNull(producto.getCantidad(), "La cantidad es inválida");
            Assert.notNull(producto.getPrecio(), "El precio de venta es inválido");
            Assert.notNull(producto.getImporte(), "El importe es inválido");
            Assert.notNull(producto.getDescuento(), "El descuento es inválido");
            Assert.isTrue(NumericUtils.gtZero(producto.getCantidad()), "La cantidad de los productos debe ser mayor que cero");
            Assert.isTrue(NumericUtils.gtZero(producto.getPrecio()), "El costo de venta de los productos debe ser mayor que cero");
            Assert.isTrue(NumericUtils.gtZero(producto.getImporte()), "El importe de los productos debe ser mayor que cero");
            Assert.isTrue(NumericUtils.gteZero(producto.getDescuento()), "El descuento de los productos debe ser mayor o igual que cero");
        }
        // productoById keeps each product found in the database; impuestosTotales sums, per tax
        // name, the base 'b' of every line's impuestosJson. Two lines with bases 100.00 and 50.00
        // for tax T leave T at 150.00, which feeds the ticket-level tax detail built further down.
        final Map productoById = new HashMap<>();
        final Map impuestosTotales = new HashMap<>();
        for (final ProductoVentaDto producto : productos) {
            final ProductoDto productoDb = this.dataContext.productoDao().findProducto(FilterFactory.toList(FilterFactory.eq("e.id", producto.getProductoId())));
            Assert.notNull(productoDb, "El producto no existe: " + producto.getProductoCodigo());
            productoById.put(productoDb.getId(), productoDb);
            // new JSONObject fails on a null or malformed string, so every line must send
            // impuestosJson, at least as an empty object.
            final JSONObject impuestosJson = new JSONObject(producto.getImpuestosJson());
            for (final String impuestoName : impuestosJson.keySet()) {
                final JSONObject impuestoJson = impuestosJson.getJSONObject(impuestoName);
                impuestosTotales.put(impuestoName, NumericUtils.bgAdd(NumericUtils.safeBg((BigDecimal) impuestosTotales.get(impuestoName)), impuestoJson.getBigDecimal("b")));
            }
            // A line with positive impuestos must carry at least one tax entry in its breakdown,
            // naming the product when it does not.
            if (NumericUtils.gtZero(producto.getImpuestos())) {
                Assert.isTrue(impuestosJson.length() > 0, "El producto trae impuestos pero no viene su desgloce: " + productoDb.getDescripcion());
            }
            // When a line names an attribute entity, that entity must exist and belong to the same
            // attribute group as the line's product.
            if (producto.getEntidadId() > 0) {
                final EntidadAtributoDto atributo = this.dataContext.atributoProductoDao().findEntidadAtributo(FilterBuilder.filterById(producto.getEntidadId()));
                Assert.notNull(atributo, "La entidad de atributos no existe con el id proporcionado");
                Assert.isTrue(atributo.getGrupoId() == productoDb.getGrupoId(), "El grupo de atributos no coincide en el producto y entidad");
            }
        }
        // The terminal supplies the sucursal, its alias and the terminal tipo used for the folio,
        // the insert and remision handling.
        final CajaDto caja = this.dataContext.cajaDao().findCaja(FilterBuilder.filterById(venta.getTerminalId()));
        Assert.notNull(caja, "La terminal no existe con el id proporcionado");
        VentaCajaDto ventaCaja = null;
        // An open session must be a sales session (tipo 1) with no cierre and belong to the same
        // sucursal as the terminal.
        if (venta.getVentaCajaId() > 0) {
            ventaCaja = this.dataContext.ventaCajaDao().findVentaCaja(FilterFactory.toList(FilterFactory.eq("e.id", venta.getVentaCajaId())));
            Assert.notNull(ventaCaja, "La caja no ha sido abierta");
            Assert.isNull(ventaCaja.getCierre(), "La caja ya fué cerrada");
            Assert.isTrue(ventaCaja.getTipo() == 1, "La venta se está asociando a una caja que no es para ventas");
            Assert.isTrue(ventaCaja.getSucursalId() == caja.getSucursalId(), "La sucursal de la terminal y de la caja son diferentes");
        }
        PersonaDto cliente = null;
        // A client id of 0 or less means an anonymous ticket and leaves cliente_id null.
        if (venta.getClienteId() > 0) {
            cliente = this.dataContext.personaDao().findPersona(FilterFactory.toList(FilterFactory.eq("e.id", venta.getClienteId())));
            Assert.notNull(cliente, "El cliente no existe con el id proporcionado");
        }
        DomicilioFiscalDto domicilio = null;
        if (venta.getDomicilioId() > 0) {
            domicilio = this.dataContext.personaDao().findDomicilioFiscal(FilterBuilder.filterById(venta.getDomicilioId()));
            Assert.notNull(domicilio, "El domicilio no existe con el id proporcionado");
        }
        // Inventory exits are created only when forzarMovimientos is false, the ticket is neither
        // Pendiente nor Cancelado and the boolean setting __705__ is false.
        final boolean moveInventory = !forzarMovimientos
                && !"Pendiente".equals(venta.getMetodoPago())
                && !"Cancelado".equals(venta.getMetodoPago())
                && !this.dataContext.configuracionDao().getBoolean("__705__");
        int almacenId = 0;
        if (moveInventory) {
            // Setting __707__ is a JSON object keyed by sucursal id as text whose values are
            // warehouse ids; sucursal 3 is looked up under "3", and a missing key yields 0, which
            // stops the sale.
            almacenId = this.dataContext.configuracionDao().getJson("__707__").optInt(Integer.toString(caja.getSucursalId()), 0);
            Assert.isTrue(almacenId > 0, "No existe almacén predeterminado de donde se toman los productos para venta");
        }
        // Each remision to be absorbed must still be a Pendiente remision of the same sucursal as
        // the new ticket; they are only marked as converted after the new lines are written.
        if (remisionIds != null) {
            for (final Integer remisionId : remisionIds) {
                final VentaDto remision = this.findVenta(FilterBuilder.filterById(remisionId));
                Assert.notNull(remision, "La remisión  no existe con el id proporcionado");
                Assert.isTrue(remision.isRemision(), "La remisión no es remisión");
                Assert.isTrue("Pendiente".equals(remision.getMetodoPago()), "La remisión  no se encuentra pendiente de pago");
                Assert.isTrue(remision.getSucursalId() == venta.getSucursalId(), "La remisión pertenece a otra sucursal");
            }
        }
        TicketTemporalDto ticket = null;
        // A temporary ticket, when given, supplies the venta id, its date and possibly its folio,
        // and is deleted at the end.
        if (ticketTempId > 0) {
            ticket = this.dataContext.ticketTemporalDao().findTicketTemporal(FilterBuilder.filterById(ticketTempId));
            Assert.notNull(ticket, "El ticket temporal no existe con el id proporcionado");
        }
        // Pre-sales (Pendiente) must come from a remision temporary ticket and be remisiones
        // themselves.
        if ("Pendiente".equals(venta.getMetodoPago())) {
            Assert.isTrue(ticket != null && ticket.isRemision(), "La preventa no se puede hacer para un ticket que no es de remision");
            Assert.isTrue(venta.isRemision(), "La preventa no se puede hacer si la terminal no es de remision");
        }
        // Factura taxes indexed by nombreUnico, so the names used as keys in the venta's
        // impuestosJson can be resolved to their catalogue data.
        final List<ImpuestoDto> impuestos = this.dataContext.impuestoDao().findImpuestos("Factura");
        final Map impuestosPorNombre = new HashMap<>();
        for (final ImpuestoDto impuesto : impuestos) {
            impuestosPorNombre.put(impuesto.getNombreUnico(), impuesto);
        }
        // Builds the stored tax detail: for each name→amount pair in the venta's impuestosJson, an
        // object with b (base), s, pos, por, t, l and v (amount). With a positive rate the base
        // comes from CurrencyUtils.calculateBase using the amount, the rate and the summed line
        // bases; with a zero rate the summed line base is stored as it is. A null impuestosJson
        // stores an empty object.
        final JSONObject impuestosDetalle = new JSONObject();
        if (venta.getImpuestosJson() != null) {
            final JSONObject impuestosVenta = new JSONObject(venta.getImpuestosJson());
            if (NumericUtils.gtZero(venta.getImpuestos())) {
                Assert.isTrue(impuestosVenta.length() > 0, "La venta trae impuestos pero no viene su desgloce: " + FormatUtils.MillionFormat.format(venta.getImpuestos()));
            }
            for (final String impuestoName : impuestosVenta.keySet()) {
                final BigDecimal valor = impuestosVenta.getBigDecimal(impuestoName);
                final ImpuestoDto impuesto = (ImpuestoDto) impuestosPorNombre.get(impuestoName);
                final JSONObject detalle = new JSONObject();
                if (NumericUtils.gtZero(impuesto.getPorcentaje())) {
                    detalle.put("b", CurrencyUtils.calculateBase(valor, impuesto.getPorcentaje(), (BigDecimal) impuestosTotales.get(impuestoName), ""));
                } else {
                    detalle.put("b", impuestosTotales.get(impuestoName));
                }
                detalle.put("s", impuesto.getSiglas());
                detalle.put("pos", impuesto.getPosicion());
                detalle.put("por", impuesto.getPorcentaje());
                detalle.put("t", impuesto.getTipo());
                detalle.put("l", impuesto.isLocal());
                detalle.put("v", valor);
                impuestosDetalle.put(impuestoName, detalle);
            }
        }

        // Reusing the ticket's id and creation date keeps the venta matching the temporary ticket;
        // without a ticket a new sequence value and the current time are used.
        final int ventaId = (ticket != null ? ticket.getId() : this.queryInt(Query.fromSequence(this.getQueryContext().getSchema(), "cofac_sequence")));
        final Date fecha = (ticket != null ? ticket.getCreacion() : new Date());
        // folio is a two-element array: [0] is the display string and [1] the integer folioi.
        // folioAsignado tells whether the ticket already carried a number.
        Object[] folio = (ticket != null ? new Object[]{ticket.getFolio(), ticket.getFolioi()} : null);
        final boolean folioAsignado = (ticket != null ? ticket.getFolioi() > 0 : false);
        // A null cajero falls back to getTenant().
        final String cajero = (venta.getCajero() != null ? venta.getCajero() : this.getTenant());
        // generateFolio derives the next number from the highest stored folioi, so reading it and
        // inserting the venta must happen while holding the same lock, or two tickets of one
        // sucursal could receive the same folio. Tickets that already hold a folio skip
        // generation.
        synchronized (LOCK) {
            if (ticket == null || ticket.getFolioi() == 0) {
                folio = this.generateFolio(caja.getSucursalId(), caja.getSucursalAlias(), fecha, venta.isRemision());
            }
            // fechapago is set to now unless the ticket is Pendiente or Cancelado, and status maps
            // Pendiente to Pendiente, Cancelado to Cancelada and everything else to Vigente.
            // remision is also set when a numbered ticket comes from a Remisiones terminal, which
            // lets convertRemision turn it into a sale at the end. parallevar and entregadomicilio
            // are stored only when a mesa is given.
            this.executeUpdate(Query.insert(this.getQueryContext().getSchema(), "venta")
                    .addValue("id", ventaId)
                    .addValue("tipo", "Venta")
                    .addValue("fecha", fecha)
                    .addValue("fechapago", !"Pendiente".equals(venta.getMetodoPago())
                            && !"Cancelado".equals(venta.getMetodoPago()) ? new Date() : null)
                    .addValue("ventacaja_id", ventaCaja == null ? null : ventaCaja.getId())
                    .addValue("terminal_id", caja.getId())
                    .addValue("sucursal_id", caja.getSucursalId() == 0 ? null : caja.getSucursalId())
                    .addValue("folio", folio[0])
                    .addValue("folioi", folio[1])
                    .addValue("remision", venta.isRemision() || (folioAsignado && "Remisiones".equals(caja.getTipo())))
                    .addValue("cajero", cajero)
                    .addValue("subtotal", venta.getSubtotal())
                    .addValue("descuento", venta.getDescuento())
                    .addValue("impuestos", venta.getImpuestos())
                    .addValue("total", venta.getTotal())
                    .addValue("pago", venta.getPago())
                    .addValue("cambio", venta.getCambio())
                    .addValue("moneda", venta.getMoneda())
                    .addValue("montousd", venta.getMontoUsd())
                    .addValue("metodopago", venta.getMetodoPago())
                    .addValue("documento", StringUtils.trimToNull(venta.getDocumento()))
                    .addValue("documentodos", StringUtils.trimToNull(venta.getDocumentoDos()))
                    .addValue("documentotres", StringUtils.trimToNull(venta.getDocumentoTres()))
                    .addValue("cliente_id", cliente != null ? cliente.getId() : null)
                    .addValue("domicilio_id", domicilio != null ? domicilio.getId() : null)
                    .addValue("ingreso_id", null)
                    .addValue("fechaentrega", venta.getFechaEntrega())
                    .addValue("parallevar", venta.getMesaId() > 0 ? venta.isParaLlevar() : null)
                    .addValue("entregadomicilio", venta.getMesaId() > 0 ? venta.isEntregaDomicilio() : null)
                    .addValue("mesero", StringUtils.trimToNull(venta.getMesero()))
                    .addValue("mesa_id", venta.getMesaId() > 0 ? venta.getMesaId() : null)
                    .addValue("numero", venta.getNumero() > 0 ? venta.getNumero() : null)
                    .addValue("personas", venta.getPersonas() > 0 ? venta.getPersonas() : null)
                    .addValue("status", ("Pendiente".equals(venta.getMetodoPago()) ? "Pendiente"
                            : "Cancelado".equals(venta.getMetodoPago()) ? "Cancelada" : "Vigente"))
                    .addValue("productos", productos.size())
                    .addValue("mpdetalle", venta.getMpDetalle())
                    .addValue("impuestosjson", impuestosDetalle.toString())
                    .addValue("devuelta_id", null)
                    .addValue("convertida_id", null)
                    .addValue("observaciones", StringUtils.trimToNull(venta.getObservaciones()))
                    .addValue("impresiones", 0)
                    .addValue("statusbanco", null)
                    .addValue("tipodocumento", null));
        }
        // lastParentId holds the productoventa id of the most recent top-level line (padreId 0).
        // Lines sent with padreId 1 become children of it, so a package must be sent directly
        // before its components: lines [P, c1, c2, Q] store P's new id as padre_id of c1 and c2.
        int lastParentId = 0;
        for (final ProductoVentaDto producto : productos) {
            int movimientoId = 0;
            int virtualId = 0;
            // Only top-level lines create an inventory exit; a package's components reach
            // createSalida through the 'subproductos' object of the parent's extra JSON. ventaCaja
            // is non-null here because moveInventory excludes Pendiente.
            if (moveInventory && producto.getPadreId() == 0) {
                final ProductoMovimientoDto movimiento = new ProductoMovimientoDto();
                movimiento.setAlmacenId(almacenId);
                movimiento.setProductoId(producto.getProductoId());
                movimiento.setEntidadId(producto.getEntidadId());
                movimiento.setVentaCajaId(ventaCaja.getId());
                movimiento.setCosto(producto.getPrecio());
                movimiento.setCantidad(producto.getCantidad());
                movimiento.setObservaciones("Ticket: " + folio[0]);
                JSONObject subproductos = null;
                final JSONObject extra = StringUtils.isNotBlank(producto.getExtra()) ? new JSONObject(producto.getExtra()) : null;
                if (extra != null && extra.has("subproductos")) {
                    subproductos = extra.getJSONObject("subproductos");
                }
                // createSalida returns [real movement id, virtual movement id], either of which
                // may be 0; both are stored on the line so cancellations and returns can find and
                // undo them.
                final int[] movimientoIds = this.dataContext.productoMovimientoDao().createSalida(movimiento, subproductos, true, true);
                movimientoId = movimientoIds[0];
                virtualId = movimientoIds[1];
            }
            // The line id is drawn before the insert because the next child lines need it as their
            // padre_id.
            final int productoVentaId = this.queryInt(Query.fromSequence(this.getQueryContext().getSchema(), "cofac_sequence"));
            this.executeUpdate(Query.insert(this.getQueryContext().getSchema(), "productoventa")
                    .addValue("id", productoVentaId)
                    .addValue("venta_id", ventaId)
                    .addValue("producto_id", producto.getProductoId())
                    .addValue("descripcion", StringUtils.trimToNull(producto.getDescripcion()))
                    .addValue("cantidad", producto.getCantidad())
                    .addValue("precio", producto.getPrecio())
                    .addValue("importe", producto.getImporte())
                    .addValue("descuento", producto.getDescuento())
                    .addValue("impuestos", producto.getImpuestos())
                    .addValue("total", producto.getTotal())
                    .addValue("impuestosjson", producto.getImpuestosJson())
                    .addValue("entidad_id", producto.getEntidadId() == 0 ? null : producto.getEntidadId())
                    .addValue("movimiento_id", movimientoId == 0 ? null : movimientoId)
                    .addValue("virtual_id", virtualId == 0 ? null : virtualId)
                    .addValue("padre_id", (producto.getPadreId() == 1 ? lastParentId : null))
                    .addValue("extra", producto.getExtra()));
            if (producto.getPadreId() == 0) {
                lastParentId = productoVentaId;
            }
        }
        // Absorbed remisiones are closed as Cancelada with convertida_id pointing at the new
        // ticket, and the observation names the new folio as Remisión or Venta according to the
        // new ticket. A Cancelado ticket leaves them untouched.
        if (remisionIds != null && !"Cancelado".equals(venta.getMetodoPago())) {
            for (final Integer remisionId : remisionIds) {
                this.executeUpdate(Query.update(this.getQueryContext().getSchema(), "venta")
                        .addValue("status", "Cancelada")
                        .addValue("convertida_id", ventaId)
                        .addValue("observaciones", venta.isRemision() ? "Se convirtió en la Remisión: " + folio[0] : "Se convirtió en la Venta: " + folio[0])
                        .add(Restrictions.eq("id", remisionId)));
            }
        }
        // Credit tickets open their receivable only after every line exists, labelled with the
        // folio.
        if ("Crédito".equals(venta.getMetodoPago())) {
            this.dataContext.cuentaPorCobrarDao().createFromVenta(ventaId, fecha, "Ticket " + folio[0].toString(), null);
        }
        // The temporary ticket is removed only after the venta and its lines are written.
        if (ticket != null) {
            this.dataContext.ticketTemporalDao().deleteTicketTemporal(ticket.getId());
        }
        // A numbered ticket from a Remisiones terminal was stored as a remision above; when the
        // caller wanted a sale it is converted at once. The returned id is still that of the
        // remision, which is now Cancelada and points at the new sale through convertida_id.
        if (folioAsignado && "Remisiones".equals(caja.getTipo()) && !venta.isRemision()) {
            this.convertRemision(ventaId);
        }
        return ventaId;
    }

    /**
     * Creates, after the fact, the inventory exit of one sold line whose product is a Kit/Receta
     * or Paquete not kept in inventory. The line must be top-level with no real or virtual
     * movement yet, its ticket neither Pendiente nor Cancelado, and movements enabled (__705__
     * false). The movement is dated with the sale, taken from the sucursal's warehouse in __707__,
     * and its ids are written back to the line.
     */
    @Override
    public void createSaleMovement(int productoVentaId) {
        Assert.isTrue(productoVentaId > 0, "El id es requerido");
        final ProductoVentaDto productoVenta = this.findProductoVenta(FilterBuilder.filterById(productoVentaId));
        Assert.notNull(productoVenta, "El producto vendido no existe para el id proporcionado");
        Assert.isTrue(productoVenta.getMovimientoId() == 0, "El producto vendido generó su movimiento de salida");
        Assert.isTrue(productoVenta.getVirtualId() == 0, "El producto vendido generó un movimiento virtual");
        Assert.isTrue(productoVenta.getPadreId() == 0, "No se generan movimientos de inventario de subproductos de un paquete");
        final ProductoDto producto = this.dataContext.productoDao().findProducto(FilterBuilder.filterById(productoVenta.getProductoId()));
        Assert.isTrue("Kit/Receta".equals(producto.getTipo()) || "Paquete".equals(producto.getTipo()), "El producto de la venta debe ser de tipo Kit/Receta o Paquete");
        Assert.isTrue(!producto.isInventario(), "El producto si se lleva en inventario: " + producto.getDescripcion());
        final VentaDto venta = this.findVenta(FilterBuilder.filterById(productoVenta.getVentaId()));
        Assert.isTrue(!"Pendiente".equals(venta.getMetodoPago()), "La venta está como pendiente");
        Assert.isTrue(!"Cancelado".equals(venta.getMetodoPago()), "La venta está cancelada");
        Assert.isTrue(!this.dataContext.configuracionDao().getBoolean("__705__"), "Los movimientos de inventario están deshabilitado");
        final int almacenId = this.dataContext.configuracionDao().getJson("__707__").optInt(Integer.toString(venta.getSucursalId()), 0);
        Assert.isTrue(almacenId > 0, "No existe almacén predeterminado de donde se toman los productos para venta");
        final ProductoMovimientoDto movimiento = new ProductoMovimientoDto();
        movimiento.setFecha(venta.getFecha());
        movimiento.setAlmacenId(almacenId);
        movimiento.setProductoId(productoVenta.getProductoId());
        movimiento.setEntidadId(productoVenta.getEntidadId());
        movimiento.setVentaCajaId(venta.getVentaCajaId());
        movimiento.setCosto(productoVenta.getPrecio());
        movimiento.setCantidad(productoVenta.getCantidad());
        // The observation uses the stored folio of the sale, as createVenta does for its own
        // exits.
        movimiento.setObservaciones("Ticket: " + venta.getFolio());
        JSONObject subproductos = null;
        final JSONObject extra = StringUtils.isNotBlank(productoVenta.getExtra()) ? new JSONObject(productoVenta.getExtra()) : null;
        if (extra != null && extra.has("subproductos")) {
            subproductos = extra.getJSONObject("subproductos");
        }
        final int[] movimientoIds = this.dataContext.productoMovimientoDao().createSalida(movimiento, subproductos, true, true);
        // createSalida may return [0, 0]; that case throws before the line is updated, so the line
        // keeps its empty links.
        Assert.isTrue(movimientoIds[0] > 0 || movimientoIds[1] > 0, "No se generó movimiento de salida ni virtual");
        this.executeUpdate(Query.update(this.getQueryContext().getSchema(), "productoventa")
                .addValue("movimiento_id", (movimientoIds[0] == 0 ? null : movimientoIds[0]))
                .addValue("virtual_id", (movimientoIds[1] == 0 ? null : movimientoIds[1]))
                .add(Restrictions.eq("id", productoVentaId)));
    }

    /**
     * Settles a Pendiente remision: attaches it to an open sales session, stores the payment data
     * and sets status Vigente, then creates the inventory exits its lines never had and, for
     * Crédito, the receivable. The amount checks here cover only nulls and a non-negative cambio.
     */
    @Override
    public void payRemision(int remisionId, int cajaId, BigDecimal pago, BigDecimal cambio, String moneda, BigDecimal montoUsd, String metodoPago, String documento, String documentoDos, String documentoTres, String mpDetalle) {
        final VentaDto remision = this.findVenta(FilterBuilder.filterById(remisionId));
        Assert.notNull(remision, "La remisión no existe con el id proporcionado");
        Assert.isTrue(remision.isRemision(), "La venta no es remisión");
        Assert.isTrue("Pendiente".equals(remision.getStatus()), "La remisión no se encuentra pendiente");
        Assert.isTrue("Pendiente".equals(remision.getMetodoPago()), "La remisión no se encuentra pendiente de pago");
        final VentaCajaDto ventaCaja = this.dataContext.ventaCajaDao().findVentaCaja(FilterFactory.toList(FilterFactory.eq("e.id", cajaId)));
        Assert.notNull(ventaCaja, "La caja es inválida");
        Assert.isNull(ventaCaja.getCierre(), "La caja ya fué cerrada");
        Assert.isTrue(ventaCaja.getTipo() == 1, "La venta se está asociando a una caja que no es para ventas");
        Assert.notNull(pago, "El pago es inválido");
        Assert.notNull(cambio, "El cambio es inválido");
        Assert.isTrue(NumericUtils.gteZero(cambio), "El cambio debe ser mayor o igual que cero");
        Assert.hasText(moneda, "La moneda es requerida");
        Assert.notNull(montoUsd, "El monto en dolares es inválido");
        Assert.hasText(metodoPago, "El método de pago es inválido");
        Assert.isTrue(!"Pendiente".equals(metodoPago), "El método de pago no puede ser pendiente");
        // The warehouse is resolved before any update, so a missing __707__ entry fails while the
        // remision is still Pendiente.
        final boolean moveInventory = !this.dataContext.configuracionDao().getBoolean("__705__");
        int almacenId = 0;
        if (moveInventory) {
            almacenId = this.dataContext.configuracionDao().getJson("__707__").optInt(Integer.toString(ventaCaja.getSucursalId()), 0);
            Assert.isTrue(almacenId > 0, "No existe almacén predeterminado de donde se toman los productos para venta");
        }
        // The row keeps its folio and fecha; only the session, the payment fields and the status
        // change.
        this.executeUpdate(Query.update(this.getQueryContext().getSchema(), "venta")
                .addValue("ventacaja_id", ventaCaja.getId())
                .addValue("pago", pago)
                .addValue("cambio", cambio)
                .addValue("moneda", moneda)
                .addValue("montousd", montoUsd)
                .addValue("metodopago", metodoPago)
                .addValue("documento", StringUtils.trimToNull(documento))
                .addValue("documentodos", StringUtils.trimToNull(documentoDos))
                .addValue("documentotres", StringUtils.trimToNull(documentoTres))
                .addValue("status", "Vigente")
                .addValue("mpdetalle", mpDetalle)
                .add(Restrictions.eq("id", remision.getId())));
        // Every stored line of the remision, package components included, gets its own exit at the
        // session's warehouse, and the returned ids are written back to that line.
        if (moveInventory == true) {
            final List<ProductoVentaDto> productos = this.findProductoVentas(FilterBuilder.filterEq("e.venta_id", remision.getId()), null, -1, -1);
            for (final ProductoVentaDto productoVenta : productos) {
                final ProductoMovimientoDto movimiento = new ProductoMovimientoDto();
                movimiento.setAlmacenId(almacenId);
                movimiento.setProductoId(productoVenta.getProductoId());
                movimiento.setEntidadId(productoVenta.getEntidadId());
                movimiento.setVentaCajaId(ventaCaja.getId());
                movimiento.setCosto(productoVenta.getPrecio());
                movimiento.setCantidad(productoVenta.getCantidad());
                movimiento.setObservaciones("Ticket: " + remision.getFolio());
                JSONObject subproductos = null;
                final JSONObject extra = StringUtils.isNotBlank(productoVenta.getExtra()) ? new JSONObject(productoVenta.getExtra()) : null;
                if (extra != null && extra.has("subproductos")) {
                    subproductos = extra.getJSONObject("subproductos");
                }
                final int[] movimientoIds = this.dataContext.productoMovimientoDao().createSalida(movimiento, subproductos, true, true);
                final int movimientoId = movimientoIds[0];
                final int virtualId = movimientoIds[1];
                this.executeUpdate(Query.update(this.getQueryContext().getSchema(), "productoventa")
                        .addValue("movimiento_id", (movimientoId == 0 ? null : movimientoId))
                        .addValue("virtual_id", (virtualId == 0 ? null : virtualId))
                        .add(Restrictions.eq("id", productoVenta.getId())));
            }
        }
        // The receivable is dated with the remision's original fecha rather than the payment time.
        if ("Crédito".equals(metodoPago)) {
            this.dataContext.cuentaPorCobrarDao().createFromVenta(remision.getId(), remision.getFecha(), "Ticket " + remision.getFolio(), null);
        }
    }

    /**
     * Switches the payment method of a Vigente, uninvoiced ticket; Varios tickets and requests for
     * the same method are refused. A closed cash session blocks the change unless the current
     * method is credit card, debit card or transfer.
     */
    @Override
    public void changePaymentMethod(int ventaId, String metodoPago) {
        final VentaDto venta = this.findVenta(FilterBuilder.filterById(ventaId));
        Assert.notNull(venta, "La venta o remisión no existe con el id proporcionado");
        Assert.isTrue("Vigente".equals(venta.getStatus()), "La venta o remisión no se encuentra en status Vigente");
        Assert.isTrue(!"Varios".equals(venta.getMetodoPago()), "Las ventas con varios métodos de pago no se permiten modificar");
        Assert.isTrue(Helper.isDiff(venta.getMetodoPago(), metodoPago), "El método de pago no es diferente del actual");
        Assert.isTrue(venta.getIngresoId() == 0, "La venta ya fué facturada");
        final VentaCajaDto ventaCaja = this.dataContext.ventaCajaDao().findVentaCaja(FilterFactory.toList(FilterFactory.eq("e.id", venta.getVentaCajaId())));
        Assert.isTrue(PaymentCodes.TARJETA_CREDITO.getDescription().equals(venta.getMetodoPago())
                || PaymentCodes.TARJETA_DEBITO.getDescription().equals(venta.getMetodoPago())
                || PaymentCodes.TRANSFERENCIA.getDescription().equals(venta.getMetodoPago())
                || ventaCaja.getCierre() == null, "No se puede modificar el método de pago por que la caja ya fué cerrada");
        this.executeUpdate(Query.update(this.getQueryContext().getSchema(), "venta")
                .addValue("metodopago", metodoPago)
                .add(Restrictions.eq("id", venta.getId())));
        // Receivables follow the method: leaving Crédito deletes the ticket's account if one
        // exists, entering Crédito creates a new one dated with the ticket. The update runs first,
        // so the row already holds the new method when the account is created.
        if ("Crédito".equals(venta.getMetodoPago())) {
            final CuentaPorCobrarDto cuenta = this.dataContext.cuentaPorCobrarDao().findCuentaPorCobrar(FilterBuilder.filterEq("e.venta_id", venta.getId()));
            if (cuenta != null) {
                this.dataContext.cuentaPorCobrarDao().deleteCuentaPorCobrar(cuenta.getId());
            }
        }
        if ("Crédito".equals(metodoPago)) {
            this.dataContext.cuentaPorCobrarDao().createFromVenta(venta.getId(), venta.getFecha(), "Ticket " + venta.getFolio(), null);
        }
    }

    /**
     * Reassigns the client of a Vigente, uninvoiced ticket; a clienteId of 0 or less clears it.
     * For credit tickets the receivable is deleted and created again after the update, so it is
     * built while the row already holds the new client.
     */
    @Override
    public void changeClient(int ventaId, int clienteId) {
        final VentaDto venta = this.findVenta(FilterBuilder.filterById(ventaId));
        Assert.notNull(venta, "La venta o remisión no existe con el id proporcionado");
        Assert.isTrue("Vigente".equals(venta.getStatus()), "La venta o remisión no se encuentra en status Vigente");
        Assert.isTrue(venta.getClienteId() != clienteId, "El cliente no es diferente del actual");
        Assert.isTrue(venta.getIngresoId() == 0, "La venta ya fué facturada");
        this.executeUpdate(Query.update(this.getQueryContext().getSchema(), "venta")
                .addValue("cliente_id", clienteId > 0 ? clienteId : null)
                .add(Restrictions.eq("id", venta.getId())));
        if ("Crédito".equals(venta.getMetodoPago())) {
            final CuentaPorCobrarDto cuenta = this.dataContext.cuentaPorCobrarDao().findCuentaPorCobrar(FilterBuilder.filterEq("e.venta_id", venta.getId()));
            if (cuenta != null) {
                this.dataContext.cuentaPorCobrarDao().deleteCuentaPorCobrar(cuenta.getId());
            }
            this.dataContext.cuentaPorCobrarDao().createFromVenta(venta.getId(), venta.getFecha(), "Ticket " + venta.getFolio(), null);
        }
    }

    /**
     * Turns a paid remision into a regular sale: a new venta copies the remision with a new
     * non-remision folio, its lines are copied, and the remision is closed as Cancelada pointing
     * at the copy. Movement ids move from the old lines to the new ones, service orders are
     * repointed, and for remisiones with a statusbanco the receivable and the tax entries of its
     * collections follow. Returns the new venta id.
     */
    @Override
    public int convertRemision(int remisionId) {
        final VentaDto remision = this.findVenta(FilterBuilder.filterById(remisionId));
        Assert.notNull(remision, "La remisión no existe con el id proporcionado");
        Assert.isTrue(remision.isRemision(), "La venta no es remisión");
        Assert.isTrue(!"Pendiente".equals(remision.getStatus()), "La remisión se encuentra pendiente");
        Assert.isTrue(!"Cancelada".equals(remision.getStatus()), "La remisión se encuentra cancelada");
        Assert.isTrue(!"Pendiente".equals(remision.getMetodoPago()), "La remisión se encuentra pendiente de pago");
        // Lines are read in ascending id so parents are copied before their children; idMap then
        // maps each old line id to its new id for padre_id.
        final List<ProductoVentaDto> remisionItems = this.findProductoVentas(FilterBuilder.filterEq("e.venta_id", remision.getId()), Order.toList(Order.asc("e.id")), -1, -1);
        // The remision's impuestosJson must parse as a JSON object; new JSONObject fails on null.
        final JSONObject impuestosOriginales = new JSONObject(remision.getImpuestosJson());
        final JSONObject impuestosNuevos = new JSONObject();
        for (final String impuestoName : impuestosOriginales.keySet()) {
            impuestosNuevos.put(impuestoName, impuestosOriginales.getJSONObject(impuestoName).optBigDecimal("v", NumericUtils.ZERO));
        }
        // The new id is drawn before taking LOCK; only folio generation and the venta insert need
        // to be serialized.
        final int nuevaVentaId = this.queryInt(Query.fromSequence(this.getQueryContext().getSchema(), "cofac_sequence"));
        final Object[] folio;
        // The folio is generated for the remision's sucursal and original date with remision
        // false, so it continues the regular series of that period rather than the R-prefixed one.
        synchronized (LOCK) {
            folio = this.generateFolio(remision.getSucursalId(), remision.getSucursalAlias(), remision.getFecha(), false);
        // The copy keeps date, session, terminal, amounts, payment data, statusbanco and
        // tipodocumento; convertida_id points back to the remision, which later points forward to
        // the copy.
        this.executeUpdate(Query.insert(this.getQueryContext().getSchema(), "venta")
                .addValue("id", nuevaVentaId)
                .addValue("tipo", remision.getTipo())
                .addValue("fecha", remision.getFecha())
                .addValue("ventacaja_id", remision.getVentaCajaId())
                .addValue("terminal_id", remision.getTerminalId())
                .addValue("sucursal_id", remision.getSucursalId() == 0 ? null : remision.getSucursalId())
                .addValue("folio", folio[0])
                .addValue("folioi", folio[1])
                .addValue("remision", false)
                .addValue("cajero", remision.getCajero())
                .addValue("subtotal", remision.getSubtotal())
                .addValue("descuento", remision.getDescuento())
                .addValue("impuestos", remision.getImpuestos())
                .addValue("total", remision.getTotal())
                .addValue("pago", remision.getPago())
                .addValue("cambio", remision.getCambio())
                .addValue("moneda", remision.getMoneda())
                .addValue("montousd", remision.getMontoUsd())
                .addValue("metodopago", remision.getMetodoPago())
                .addValue("documento", StringUtils.trimToNull(remision.getDocumento()))
                .addValue("documentodos", StringUtils.trimToNull(remision.getDocumentoDos()))
                .addValue("documentotres", StringUtils.trimToNull(remision.getDocumentoTres()))
                .addValue("cliente_id", remision.getClienteId() > 0 ? remision.getClienteId() : null)
                .addValue("domicilio_id", remision.getDomicilioId() > 0 ? remision.getDomicilioId() : null)
                .addValue("ingreso_id", null)
                .addValue("fechaentrega", remision.getFechaEntrega())
                .addValue("parallevar", remision.getMesaId() > 0 ? remision.isParaLlevar() : null)
                .addValue("entregadomicilio", remision.getMesaId() > 0 ? remision.isEntregaDomicilio() : null)
                .addValue("mesero", StringUtils.trimToNull(remision.getMesero()))
                .addValue("mesa_id", remision.getMesaId() > 0 ? remision.getMesaId() : null)
                .addValue("numero", remision.getNumero() > 0 ? remision.getNumero() : null)
                .addValue("personas", remision.getPersonas() > 0 ? remision.getPersonas() : null)
                .addValue("status", "Vigente")
                .addValue("productos", remision.getProductos())
                .addValue("mpdetalle", remision.getMpDetalle())
                .addValue("impuestosjson", remision.getImpuestosJson())
                .addValue("devuelta_id", null)
                .addValue("convertida_id", remision.getId())
                .addValue("observaciones", "Proviene de la Remisión: " + remision.getFolio())
                .addValue("impresiones", 0)
                .addValue("statusbanco", remision.getStatusBanco())
                .addValue("tipodocumento", remision.getTipoDocumento())
        );
        }
        final Map idMap = new HashMap<>();
        for (final ProductoVentaDto producto : remisionItems) {
            // A child whose parent has not been copied yet stops the conversion; with ascending
            // ids this happens only when a parent has a higher id than its child.
            if (producto.getPadreId() > 0) {
                Assert.isTrue(idMap.containsKey(producto.getPadreId()), "No se ha convertido la relación padre de un producto");
            }
            final int nuevoProductoVentaId = this.queryInt(Query.fromSequence(this.getQueryContext().getSchema(), "cofac_sequence"));
            idMap.put(producto.getId(), nuevoProductoVentaId);
            // Each new line takes over the old line's movimiento_id and virtual_id, and the update
            // that follows clears them on the old line, so the movements stay linked only to the
            // line of the live sale.
            this.executeUpdate(Query.insert(this.getQueryContext().getSchema(), "productoventa")
                    .addValue("id", nuevoProductoVentaId)
                    .addValue("venta_id", nuevaVentaId)
                    .addValue("producto_id", producto.getProductoId())
                    .addValue("descripcion", producto.getDescripcion())
                    .addValue("cantidad", producto.getCantidad())
                    .addValue("precio", producto.getPrecio())
                    .addValue("importe", producto.getImporte())
                    .addValue("descuento", producto.getDescuento())
                    .addValue("impuestos", producto.getImpuestos())
                    .addValue("total", producto.getTotal())
                    .addValue("impuestosjson", producto.getImpuestosJson())
                    .addValue("entidad_id", producto.getEntidadId() == 0 ? null : producto.getEntidadId())
                    .addValue("movimiento_id", producto.getMovimientoId() == 0 ? null : producto.getMovimientoId())
                    .addValue("virtual_id", producto.getVirtualId() == 0 ? null : producto.getVirtualId())
                    .addValue("padre_id", producto.getPadreId() > 0 ? idMap.get(producto.getPadreId()) : null)
                    .addValue("extra", producto.getExtra()));
            this.executeUpdate(Query.update(this.getQueryContext().getSchema(), "productoventa")
                    .addValue("movimiento_id", null)
                    .addValue("virtual_id", null)
                    .add(Restrictions.eq("id", producto.getId())));
        }
        // The conversion note is appended to any existing observations, adding ". " only when the
        // text is non-empty and has no final period; "Entregado" becomes "Entregado. Se convirtió
        // en la Venta: " followed by the new folio.
        final StringBuilder observaciones = new StringBuilder(StringUtils.trimToEmpty(remision.getObservaciones()));
        if (observaciones.length() > 0 && !StringUtils.endsWith(observaciones.toString(), ".")) {
            observaciones.append(". ");
        }
        observaciones.append("Se convirtió en la Venta: " + folio[0]);
        // statusbanco and tipodocumento are cleared on the remision because the copy now carries
        // them.
        this.executeUpdate(Query.update(this.getQueryContext().getSchema(), "venta")
                .addValue("status", "Cancelada")
                .addValue("convertida_id", nuevaVentaId)
                .addValue("observaciones", observaciones.toString())
                .addValue("statusbanco", null)
                .addValue("tipodocumento", null)
                .add(Restrictions.eq("id", remision.getId())));
        // Service orders that referenced the remision now reference the new sale.
        this.executeUpdate(Query.update(this.getQueryContext().getSchema(), "ordenservicio")
                .addValue("venta_id", nuevaVentaId)
                .add(Restrictions.eq("venta_id", remisionId)));
        // When the remision had a statusbanco, its receivable, if any, is moved to the new venta
        // and relabelled with the new folio. Each collection applied to that account stores taxes
        // in impuestosjson under a key built by CurrencyUtils.taxKey; the entry for the movement
        // is re-keyed to taxKey(0, nuevaVentaId) so it follows the new venta. Collections without
        // such an entry are left untouched.
        if (remision.getStatusBanco() != null) {
            final CuentaPorCobrarDto cuenta = this.dataContext.cuentaPorCobrarDao().findCuentaPorCobrar(FilterBuilder.filterEq("e.venta_id", remision.getId()));
            if (cuenta != null) {
                this.executeUpdate(Query.update(this.getQueryContext().getSchema(), "cuentaporcobrar")
                        .addValue("venta_id", nuevaVentaId)
                        .addValue("concepto", "Ticket " + folio[0].toString())
                        .add(Restrictions.eq("id", cuenta.getId())));
                for (final CuentaPorCobrarMovimientoDto movimiento : this.dataContext.cobroRealizadoDao().findMovimientos(FilterBuilder.filterEq("e.cuenta_id", cuenta.getId()), null, -1, -1)) {
                    final CobroRealizadoDto cobro = this.dataContext.cobroRealizadoDao().findCobroRealizado(FilterBuilder.filterById(movimiento.getCobroRealizadoId()));
                    final JSONObject cobroImpuestos = new JSONObject(cobro.getImpuestosMxn());
                    final JSONObject detalleImpuesto = cobroImpuestos.optJSONObject(CurrencyUtils.taxKey(movimiento));
                    if (detalleImpuesto != null) {
                        cobroImpuestos.remove(CurrencyUtils.taxKey(movimiento));
                        cobroImpuestos.put(CurrencyUtils.taxKey(0, nuevaVentaId), detalleImpuesto);
                        this.executeUpdate(Query.update(this.getQueryContext().getSchema(), "cobrorealizado")
                                .addValue("impuestosjson", cobroImpuestos.toString())
                                .add(Restrictions.eq("id", cobro.getId())));
                    }
                }
            }
        }
        return nuevaVentaId;
    }

    /**
     * Creates a Devolución ticket for part or all of a Vigente sale, within the day limit of
     * __715__ and only once per sale. cantidades maps original productoventa ids, not product ids,
     * to the quantities returned. Returned goods re-enter stock or shrink unconsumed virtual
     * movements, and for credit returns the amount is applied against the original receivable.
     * Returns the new ticket's id.
     */
    @Override
    public int returnSale(int ventaId, Map<Integer, BigDecimal> cantidades, String metodoPago, int terminalId, int ventaCajaId) {
        Assert.isTrue(ventaId > 0, "El id de la venta que se está devolviendo es inválido");
        Assert.notEmpty(cantidades, "El listado de productos a devolver está vacío");
        Assert.hasText(metodoPago, "El método de pago es inválido");
        Assert.isTrue(terminalId > 0, "El id de la terminal es inválido");
        Assert.isTrue(ventaCajaId > 0, "El id de la venta de caja es inválido");
        final VentaDto venta = this.findVenta(FilterFactory.toList(FilterFactory.eq("e.id", ventaId)));
        Assert.notNull(venta, "La venta no existe con el id proporcionado");
        Assert.isTrue("Venta".equals(venta.getTipo()), "No se puede devolver por que el ticket es de devolución");
        Assert.isTrue("Vigente".equals(venta.getStatus()), "La ticket está cancelada");
        Assert.isTrue(!"Pendiente".equals(venta.getMetodoPago()), "La remisión está pendiente de pago no se puede devolver");
        final Date now = new Date();
        // __715__ is the number of days allowed, and 0 or less disables returns; a sale 3 days old
        // passes with a limit of 3 and fails with 2, as counted by getDatesDifferenceInDays.
        final int limiteDias = this.dataContext.configuracionDao().getInt("__715__");
        Assert.isTrue(limiteDias > 0, "La devolución se encuentra desactivada, incremente los días permitidos para devolver");
        Assert.isTrue(DateUtils.getDatesDifferenceInDays(venta.getFecha(), now) <= limiteDias, "El límite de días para devolver la venta ha terminado");
        // A sale with any venta whose devuelta_id points at it has already been returned and
        // cannot be returned again.
        Assert.isTrue(this.queryInt(Query.select(this.getQueryContext().getSchema(), "venta as e").setProjection(Projections.count("e.id")).add(Restrictions.eq("e.devuelta_id", venta.getId()))) == 0, "La venta ya fué devuelta");
        // Original lines keyed by their productoventa id, which is how the keys of cantidades are
        // matched.
        final Map ventasOriginales = this.findProductoVentas(FilterBuilder.filterEq("e.venta_id", ventaId), null, -1, -1).stream().collect(Collectors.toMap(producto -> producto.getId(), producto -> producto));
        for (final Integer productoId : cantidades.keySet()) {
            Assert.isTrue(productoId > 0, "El id de algún producto es inválido");
            final BigDecimal cantidadDevolver = cantidades.get(productoId);
            Assert.isTrue(NumericUtils.gtZero(NumericUtils.safeBg(cantidadDevolver)), "La cantidad a devolver de un producto es cero");
            final ProductoVentaDto original = (ProductoVentaDto) ventasOriginales.get(productoId);
            Assert.notNull(original, "Algún producto no fué utilizado en la venta original con el id: " + productoId);
            // Paquete and Menu lines cannot be returned. A discounted line can only be returned in
            // full, because its whole discount is copied unchanged to the return line rather than
            // prorated.
            Assert.isTrue(!"Paquete".equals(original.getProductoTipo()) && !"Menu".equals(original.getProductoTipo()), "No se pueden devolver paquetes o menus");
            Assert.isTrue(NumericUtils.lte(cantidadDevolver, original.getCantidad()), "La cantidad a devolver (" + CofacUtils.formatMillions(cantidadDevolver) + ") es mayor a la cantidad (" + CofacUtils.formatMillions(original.getCantidad()) + ") para el producto: " + original.getProductoDescripcion());
            if (NumericUtils.gtZero(original.getDescuento()) && NumericUtils.lt(cantidadDevolver, original.getCantidad())) {
                throw new RuntimeException("El producto " + original.getProductoDescripcion() + " tiene un descuento aplicado, no se permite devolver parcialmente");
            }
            // A line that produced a real exit must still belong to a product kept in inventory,
            // because the return will create a stock entry for it.
            if (original.getMovimientoId() > 0) {
                Assert.isTrue(this.dataContext.productoDao().findProducto(FilterBuilder.filterById(original.getProductoId())).isInventario(), "El producto no se puede devolver por que no se lleva en inventario: " + original.getProductoDescripcion());
            }
        }
        final CajaDto caja = this.dataContext.cajaDao().findCaja(FilterBuilder.filterById(terminalId));
        Assert.notNull(caja, "La terminalno existe con el id proporcionado");
        // The return is booked in the session given by the caller, which must be an open sales
        // session (tipo 1).
        final VentaCajaDto ventaCaja = this.dataContext.ventaCajaDao().findVentaCaja(FilterFactory.toList(FilterFactory.eq("e.id", ventaCajaId)));
        Assert.notNull(ventaCaja, "La caja no ha sido abierta");
        Assert.isNull(ventaCaja.getCierre(), "La caja ya fué cerrada");
        Assert.isTrue(ventaCaja.getTipo() == 1, "La devolución se está asociando a una caja que no es para ventas");
        // The cashier of a return is always getTenant(), whatever cajero the original had.
        final String cajero = this.getTenant();
        // impuestosBase and impuestosMonto accumulate, per tax name, the bases and amounts over
        // all returned lines for the ticket-level tax detail.
        final Map impuestosBase = new HashMap<>();
        final Map impuestosMonto = new HashMap<>();
        BigDecimal subtotal = NumericUtils.ZERO;
        BigDecimal descuentos = NumericUtils.ZERO;
        BigDecimal impuestosTotal = NumericUtils.ZERO;
        final List devueltos = new ArrayList<>();
        // One return line is built per entry; it carries the original line id in its id so the
        // second pass can find the original again, and gets its own id only at insert time.
        for (final Integer productoId2 : cantidades.keySet()) {
            final BigDecimal cantidad = cantidades.get(productoId2);
            final ProductoVentaDto original = (ProductoVentaDto) ventasOriginales.get(productoId2);
            final ProductoVentaDto devuelto = new ProductoVentaDto();
            devuelto.setId(productoId2);
            devuelto.setProductoId(original.getProductoId());
            devuelto.setProductoPerecedero(original.isProductoPerecedero());
            devuelto.setCantidad(cantidad);
            devuelto.setPrecio(original.getPrecio());
            devuelto.setDescuento(original.getDescuento());
            devuelto.setEntidadId(original.getEntidadId());
            devueltos.add(devuelto);
            // A full return copies importe, impuestos, total and tax JSON from the original and
            // adds each tax's base and amount to the running totals.
            if (NumericUtils.eq(cantidad, original.getCantidad())) {
                devuelto.setImporte(original.getImporte());
                devuelto.setImpuestos(original.getImpuestos());
                devuelto.setTotal(original.getTotal());
                devuelto.setImpuestosJson(original.getImpuestosJson());
                final JSONObject impuestosOriginal = new JSONObject(original.getImpuestosJson());
                for (final String impuestoName : impuestosOriginal.keySet()) {
                    final JSONObject impuestoJson = impuestosOriginal.getJSONObject(impuestoName);
                    final BigDecimal base = impuestoJson.getBigDecimal("b");
                    final BigDecimal valor = impuestoJson.optBigDecimal("v", NumericUtils.ZERO);
                    impuestosMonto.put(impuestoName, CurrencyUtils.addAmounts(NumericUtils.safeBg((BigDecimal) impuestosMonto.get(impuestoName)), valor));
                    impuestosBase.put(impuestoName, CurrencyUtils.addAmounts(NumericUtils.safeBg((BigDecimal) impuestosBase.get(impuestoName)), base));
                }
            } else {
                // A partial return recomputes importe as cantidad × precio rounded to money (2
                // units at 10.00 give 20.00), then each tax amount from that importe and the
                // line's 'por' rate, rewriting 'b' and 'v' in the copied JSON. total is importe
                // plus the recomputed taxes.
                final BigDecimal importe = CurrencyUtils.roundMoney(NumericUtils.bgMuliply(devuelto.getCantidad(), devuelto.getPrecio()));
                final JSONObject impuestosOriginal = new JSONObject(original.getImpuestosJson());
                BigDecimal impuestosLinea = NumericUtils.ZERO;
                for (final String impuestoName : impuestosOriginal.keySet()) {
                    final JSONObject impuestoJson = impuestosOriginal.getJSONObject(impuestoName);
                    final BigDecimal monto = CurrencyUtils.roundMoney(NumericUtils.bgAmountOfPercent(importe, impuestoJson.getBigDecimal("por")));
                    impuestosLinea = NumericUtils.bgAdd(impuestosLinea, monto);
                    impuestoJson.put("b", importe);
                    impuestoJson.put("v", monto);
                    impuestosMonto.put(impuestoName, CurrencyUtils.addAmounts(NumericUtils.safeBg((BigDecimal) impuestosMonto.get(impuestoName)), monto));
                    impuestosBase.put(impuestoName, CurrencyUtils.addAmounts(NumericUtils.safeBg((BigDecimal) impuestosBase.get(impuestoName)), importe));
                }
                devuelto.setImporte(importe);
                devuelto.setImpuestos(impuestosLinea);
                devuelto.setTotal(NumericUtils.bgAdd(devuelto.getImporte(), impuestosLinea));
                devuelto.setImpuestosJson(impuestosOriginal.toString());
            }
            // Ticket totals accumulate per line; descuento is the original line's whole discount,
            // which the checks above only allow for full returns.
            subtotal = NumericUtils.bgAdd(subtotal, devuelto.getImporte());
            descuentos = NumericUtils.bgAdd(descuentos, devuelto.getDescuento());
            impuestosTotal = NumericUtils.bgAdd(impuestosTotal, devuelto.getImpuestos());
        }
        // Same tax detail as in createVenta, but only Factura taxes present in the returned lines
        // get an entry, using the accumulated amounts and bases.
        final List<ImpuestoDto> impuestos = this.dataContext.impuestoDao().findImpuestos("Factura");
        final JSONObject impuestosDetalle = new JSONObject();
        for (final ImpuestoDto impuesto : impuestos) {
            if (impuestosMonto.containsKey(impuesto.getNombreUnico())) {
                final BigDecimal monto2 = (BigDecimal) impuestosMonto.get(impuesto.getNombreUnico());
                final JSONObject detalle2 = new JSONObject();
                if (NumericUtils.gtZero(impuesto.getPorcentaje())) {
                    detalle2.put("b", CurrencyUtils.calculateBase(monto2, impuesto.getPorcentaje(), (BigDecimal) impuestosBase.get(impuesto.getNombreUnico()), ""));
                } else {
                    detalle2.put("b", impuestosBase.get(impuesto.getNombreUnico()));
                }
                detalle2.put("s", impuesto.getSiglas());
                detalle2.put("pos", impuesto.getPosicion());
                detalle2.put("por", impuesto.getPorcentaje());
                detalle2.put("t", impuesto.getTipo());
                detalle2.put("l", impuesto.isLocal());
                detalle2.put("v", monto2);
                impuestosDetalle.put(impuesto.getNombreUnico(), detalle2);
            }
        }
        final int nuevaVentaId = this.queryInt(Query.fromSequence(this.getQueryContext().getSchema(), "cofac_sequence"));
        // The return total is computed from subtotal and descuentos through bgDel and then
        // increased by impuestosTotal; the same amount is applied to the receivable for credit
        // returns.
        final BigDecimal totalDevolucion = NumericUtils.bgAdd(NumericUtils.bgDel(subtotal, descuentos), impuestosTotal);
        final Object[] folio;
        // The return gets its own folio in the same series as the original (remision or not),
        // dated now and for the session's sucursal, under LOCK as in createVenta and
        // convertRemision.
        synchronized (LOCK) {
            folio = this.generateFolio(ventaCaja.getSucursalId(), ventaCaja.getSucursalAlias(), now, venta.isRemision());
        // Payment fields are zero, the currency MXN and restaurant fields empty. devuelta_id links
        // the return to the original, which is what blocks a second return and a later
        // cancelVenta.
        this.executeUpdate(Query.insert(this.getQueryContext().getSchema(), "venta")
                .addValue("id", nuevaVentaId)
                .addValue("tipo", "Devolución")
                .addValue("fecha", now)
                .addValue("ventacaja_id", ventaCaja.getId())
                .addValue("terminal_id", caja.getId())
                .addValue("sucursal_id", caja.getSucursalId() == 0 ? null : caja.getSucursalId())
                .addValue("folio", folio[0])
                .addValue("folioi", folio[1])
                .addValue("remision", venta.isRemision())
                .addValue("cajero", cajero)
                .addValue("subtotal", subtotal)
                .addValue("descuento", descuentos)
                .addValue("impuestos", impuestosTotal)
                .addValue("total", totalDevolucion)
                .addValue("pago", NumericUtils.ZERO)
                .addValue("cambio", NumericUtils.ZERO)
                .addValue("moneda", "MXN")
                .addValue("montousd", NumericUtils.ZERO)
                .addValue("metodopago", metodoPago)
                .addValue("documento", null)
                .addValue("documentodos", null)
                .addValue("documentotres", null)
                .addValue("cliente_id", venta.getClienteId() > 0 ? venta.getClienteId() : null)
                .addValue("domicilio_id", venta.getDomicilioId() > 0 ? venta.getDomicilioId() : null)
                .addValue("ingreso_id", null)
                .addValue("fechaentrega", null)
                .addValue("parallevar", null)
                .addValue("entregadomicilio", null)
                .addValue("mesero", null)
                .addValue("mesa_id", null)
                .addValue("numero", null)
                .addValue("personas", null)
                .addValue("status", "Vigente")
                .addValue("mpdetalle", null)
                .addValue("productos", devueltos.size())
                .addValue("impuestosjson", impuestosDetalle.toString())
                .addValue("devuelta_id", venta.getId())
                .addValue("convertida_id", null)
                .addValue("observaciones", (venta.isRemision() ? "Devolución del Ticket de Remisión: " : "Devolución del Ticket de Venta: ") + venta.getFolio())
                .addValue("impresiones", 0)
                .addValue("statusbanco", null)
                .addValue("tipodocumento", null));
        }
        // The warehouse is read once, only when some line touched inventory; lines without real or
        // virtual movements are stored with no inventory effect.
        int almacenId = 0;
        for (final ProductoVentaDto devuelto2 : (List<ProductoVentaDto>) devueltos) {
            final ProductoVentaDto original2 = (ProductoVentaDto) ventasOriginales.get(devuelto2.getId());
            int movimientoId = 0;
            if (original2.getMovimientoId() > 0 || original2.getVirtualId() > 0) {
                if (almacenId == 0) {
                    almacenId = this.dataContext.configuracionDao().getJson("__707__").optInt(Integer.toString(caja.getSucursalId()), 0);
                }
                // When the original line has a virtual movement that is not fully consumed, the
                // return first shrinks that virtual movement, and only what remains in cantidad2
                // goes back as a stock entry.
                final ProductoMovimientoVirtualDto virtual = (original2.getVirtualId() > 0 ? this.dataContext.productoMovimientoDao().findMovimientoVirtual(FilterBuilder.filterById(original2.getVirtualId())) : null);
                BigDecimal cantidad2 = devuelto2.getCantidad();
                // Tracing a virtual cantidad of 5: with 2 consumed, 3 remain, and returning 4
                // lowers it to 2 and sends 1 to stock. With none consumed, returning 5 or more
                // deletes it and unlinks the line, sending any excess to stock, while returning 3
                // lowers it to 2 and sends nothing. A fully consumed virtual movement is left as
                // is and the whole quantity goes to stock.
                if (virtual != null && NumericUtils.lt(virtual.getConsumido(), virtual.getCantidad())) {
                    if (!NumericUtils.eqZero(virtual.getConsumido())) {
                        final BigDecimal disponible = CurrencyUtils.subtract(virtual.getCantidad(), virtual.getConsumido());
                        final BigDecimal aDescontar = (NumericUtils.gt(devuelto2.getCantidad(), disponible) ? disponible : devuelto2.getCantidad());
                        final BigDecimal restante = CurrencyUtils.subtract(virtual.getCantidad(), aDescontar);
                        this.executeUpdate(Query.update(this.getQueryContext().getSchema(), "productomovimientovirtual")
                                .addValue("cantidad", restante)
                                .add(Restrictions.eq("id", virtual.getId())));
                        cantidad2 = CurrencyUtils.subtract(cantidad2, aDescontar);
                    } else if (NumericUtils.gte(devuelto2.getCantidad(), virtual.getCantidad())) {
                        this.executeUpdate(Query.update(this.getQueryContext().getSchema(), "productoventa")
                                .addValue("virtual_id", null)
                                .add(Restrictions.eq("id", original2.getId())));
                        this.executeUpdate(Query.delete(this.getQueryContext().getSchema(), "productomovimientovirtual")
                                .add(Restrictions.eq("id", virtual.getId())));
                        // Clearing the id on the in-memory original keeps the cost lookup below
                        // from searching consumptions of the deleted virtual movement.
                        original2.setVirtualId(0);
                        cantidad2 = CurrencyUtils.subtract(cantidad2, virtual.getCantidad());
                    } else {
                        final BigDecimal restante2 = CurrencyUtils.subtract(virtual.getCantidad(), devuelto2.getCantidad());
                        this.executeUpdate(Query.update(this.getQueryContext().getSchema(), "productomovimientovirtual")
                                .addValue("cantidad", restante2)
                                .add(Restrictions.eq("id", virtual.getId())));
                        cantidad2 = NumericUtils.ZERO;
                    }
                }
                // The stock entry's cost comes from the exits that served the sale: the line's
                // real exit plus every exit recorded as a consumption of its virtual movement.
                if (NumericUtils.gtZero(cantidad2)) {
                    final List movimientoIds = new ArrayList<>();
                    if (original2.getMovimientoId() > 0) {
                        movimientoIds.add(original2.getMovimientoId());
                    }
                    if (original2.getVirtualId() > 0) {
                        movimientoIds.addAll(this.queryIntegers(Query.select(this.getQueryContext().getSchema(), "productomovimientovirtualconsumo as e").setProjection(Projections.property("e.salida_id")).add(Restrictions.eq("e.virtual_id", original2.getVirtualId()))));
                    }
                    BigDecimal costo = null;
                    Date caducidad = null;
                    // Non-perishable products take the average exit cost; perishable ones also
                    // take the earliest caducidad among the entries those exits drew from.
                    if (!original2.isProductoPerecedero()) {
                        costo = this.queryBigDecimal(Query.select(this.getQueryContext().getSchema(), "productomovimientosalida as e").setProjection(Projections.free("avg(e.costo)", "costo")).add(Restrictions.in("e.salida_id", movimientoIds)));
                    } else {
                        final Pair pair = (Pair) this.queryOne(Query.select(this.getQueryContext().getSchema(), "productomovimientosalida as e").setProjection(Projections.createList().add(Projections.free("avg(e.costo)", "costo")).add(Projections.min("ent.caducidad"))).add(Restrictions.in("e.salida_id", movimientoIds)).leftJoin("productomovimiento as ent", "ent.id", "e.entrada_id"), (resultSet, index) -> Pair.of(resultSet.getBigDecimal(1), resultSet.getTimestamp(2)));
                        costo = (BigDecimal) pair.getLeft();
                        caducidad = (Date) pair.getRight();
                    }
                    final ProductoMovimientoDto movimiento = new ProductoMovimientoDto();
                    movimiento.setAlmacenId(almacenId);
                    movimiento.setProductoId(original2.getProductoId());
                    movimiento.setEntidadId(original2.getEntidadId());
                    movimiento.setUbicacion("");
                    movimiento.setVentaCajaId(ventaCaja.getId());
                    movimiento.setCaducidad(caducidad);
                    movimiento.setCosto(costo);
                    movimiento.setCantidad(cantidad2);
                    movimiento.setObservaciones("Devolución de Ticket: " + folio[0]);
                    // createEntrada returns the entry id, stored on the return line as
                    // movimiento_id; the insert gives the return line no virtual_id.
                    movimientoId = this.dataContext.productoMovimientoDao().createEntrada(movimiento, false);
                }
            }
            final int nuevoProductoVentaId = this.queryInt(Query.fromSequence(this.getQueryContext().getSchema(), "cofac_sequence"));
            this.executeUpdate(Query.insert(this.getQueryContext().getSchema(), "productoventa")
                    .addValue("id", nuevoProductoVentaId)
                    .addValue("venta_id", nuevaVentaId)
                    .addValue("producto_id", devuelto2.getProductoId())
                    .addValue("descripcion", devuelto2.getDescripcion())
                    .addValue("cantidad", devuelto2.getCantidad())
                    .addValue("precio", devuelto2.getPrecio())
                    .addValue("importe", devuelto2.getImporte())
                    .addValue("descuento", devuelto2.getDescuento())
                    .addValue("impuestos", devuelto2.getImpuestos())
                    .addValue("total", devuelto2.getTotal())
                    .addValue("entidad_id", devuelto2.getEntidadId() > 0 ? devuelto2.getEntidadId() : null)
                    .addValue("impuestosjson", devuelto2.getImpuestosJson())
                    .addValue("movimiento_id", movimientoId > 0 ? movimientoId : null)
                    .addValue("padre_id", null)
                    .addValue("extra", null));
        }
        // For a credit return, and only when the original sale has a receivable, a receivable is
        // created for the return and applyToAccounts applies totalDevolucion from it to the
        // original account.
        if ("Crédito".equals(metodoPago)) {
            final AccountsReceivableService receivables = this.dataContext.cuentaPorCobrarDao();
            final CuentaPorCobrarDto cuentaDevolucion = receivables.findCuentaPorCobrar(FilterBuilder.filterEq("e.venta_id", ventaId));
            if (cuentaDevolucion != null) {
                final int cuentaId = receivables.createFromVenta(nuevaVentaId, now, "Ticket " + folio[0].toString(), null);
                final Map mapa = new HashMap();
                mapa.put(cuentaDevolucion.getId(), totalDevolucion);
                receivables.applyToAccounts(cuentaId, mapa);
            }
        }
        return nuevaVentaId;
    }

    /**
     * Cancels a Vigente sale (not a return) when its cash session is still open, its CFDI, if any,
     * is already cancelled and it has not been returned. Goods go back by cancelling each line's
     * movements; once the session is closed, a return is needed instead.
     */
    @Override
    public void cancelVenta(int ventaId) {
        Assert.isTrue(ventaId > 0, "El id de la venta es inválido");
        final VentaDto venta = this.findVenta(FilterFactory.toList(FilterFactory.eq("e.id", ventaId)));
        Assert.notNull(venta, "La venta no existe con el identificador");
        Assert.isTrue("Vigente".equals(venta.getStatus()), "La venta ya fué cancelada");
        Assert.isTrue("Venta".equals(venta.getTipo()), "La venta con ticket " + venta.getFolio() + " es de tipo devolución");
        if (venta.getVentaCajaId() > 0) {
            Assert.isNull(this.dataContext.ventaCajaDao().findVentaCaja(FilterBuilder.filterById(venta.getVentaCajaId())).getCierre(), "La caja donde se generó la venta ya fué cerrada, para regresar el producto al inventario debe ejecutar una devolución");
        }
        if (venta.getIngresoId() > 0) {
            Assert.isTrue("Cancelado".equals(this.dataContext.ingresoDao().findIngreso(FilterFactory.toList(FilterFactory.eq("e.id", venta.getIngresoId()))).getStatus()), "El CFDI generado de la venta no ha sido cancelado");
        }
        Assert.isTrue(this.queryInt(Query.select(this.getQueryContext().getSchema(), "venta as e").setProjection(Projections.count("e.id")).add(Restrictions.eq("e.devuelta_id", venta.getId()))) == 0, "La venta ya fué devuelta");
        CuentaPorCobrarDto cuenta = null;
        // For tipodocumento CxC the receivable must have no collections and no account referencing
        // it through cuentadebito_id; it is then marked Cancelada before the sale.
        if ("CxC".equals(venta.getTipoDocumento())) {
            cuenta = this.dataContext.cuentaPorCobrarDao().findCuentaPorCobrar(FilterBuilder.filterEq("e.venta_id", venta.getId()));
            Assert.isTrue(this.dataContext.cobroRealizadoDao().countMovimientos(FilterBuilder.filterEq("e.cuenta_id", cuenta.getId())) == 0, "No se puede cancelar la venta por que la cuenta por cobrar que generó ya posee cobros");
            Assert.isTrue(this.dataContext.cuentaPorCobrarDao().countCuentasPorCobrar(FilterBuilder.filterEq("e.cuentadebito_id", cuenta.getId())) == 0, "No se puede cancelar la venta por que la cuenta por cobrar tiene descuentos aplicados, quítelos primero");
        }
        // Lines are read before any update so their movement ids are still available after the
        // links are cleared.
        final List<ProductoVentaDto> productos = this.findProductoVentas(FilterBuilder.filterEq("e.venta_id", venta.getId()), null, -1, -1);
        if (cuenta != null) {
            this.executeUpdate(Query.update(this.getQueryContext().getSchema(), "cuentaporcobrar")
                    .addValue("status", "Cancelada")
                    .add(Restrictions.eq("id", cuenta.getId())));
        }
        this.executeUpdate(Query.update(this.getQueryContext().getSchema(), "venta")
                .addValue("status", "Cancelada")
                .add(Restrictions.eq("id", ventaId)));
        // Each line's links are cleared before cancelMovimientos, so the line no longer points at
        // movements being undone; lines with no movements only get the cleared links.
        for (final ProductoVentaDto producto : productos) {
            this.executeUpdate(Query.update(this.getQueryContext().getSchema(), "productoventa")
                    .addValue("movimiento_id", null)
                    .addValue("virtual_id", null)
                    .add(Restrictions.eq("id", producto.getId())));
            if (producto.getMovimientoId() <= 0 && producto.getVirtualId() <= 0) {
                continue;
            }
            this.dataContext.productoMovimientoDao().cancelMovimientos(producto.getMovimientoId(), producto.getVirtualId());
        }
        // Service orders lose their link to the cancelled sale.
        this.executeUpdate(Query.update(this.getQueryContext().getSchema(), "ordenservicio")
                .addValue("venta_id", null)
                .add(Restrictions.eq("venta_id", ventaId)));
    }

    /**
     * Creates one CFDI (ingreso) for one or more uninvoiced, Vigente, non-remision sales, links
     * them to it and sets their client to the ingreso's persona. Credit sales must be invoiced
     * alone, and when the single sale is on credit a receivable is created from the ingreso.
     * Returns the ingreso id.
     */
    @Override
    public int invoiceVentas(List<Integer> ventaIds, IngresoDto ingreso, List<PartidaIngresoDto> partidas, List<CfdiRelacionadoDto> relacionados) {
        Assert.notEmpty(ventaIds, "Las ventas a utilizar están vacías");
        Assert.notNull(ingreso, "El objeto de factura es nulo");
        Assert.notEmpty(partidas, "El listado de partidas es inválido");
        // All checks run before createIngreso, so a sale that fails them stops the call before any
        // ingreso is created.
        final List ventas = new ArrayList();
        for (final Integer ventaId : ventaIds) {
            final VentaDto venta = this.findVenta(FilterFactory.toList(FilterFactory.eq("e.id", ventaId)));
            Assert.notNull(venta, "La venta no existe con el id proporcionado");
            Assert.isTrue(!venta.isRemision(), "Debe convertir las remisiones a ventas para poderse facturar");
            ventas.add(venta);
            Assert.isTrue(venta.getIngresoId() == 0, "La venta ya fue facturada para el ticket: " + ventaId);
            Assert.isTrue("Vigente".equals(venta.getStatus()), "La venta esta cancelada para el ticket " + ventaId);
            if (ventaIds.size() > 1) {
                Assert.isTrue(!"Crédito".equals(venta.getMetodoPago()), "La venta '" + venta.getFolio() + "' fué a crédito, debe generar su propio CFDI");
            }
        }
        final int ingresoId = this.dataContext.ingresoDao().createIngreso(ingreso, partidas, relacionados);
        Query query = Query.update(this.getQueryContext().getSchema(), "venta")
                .addValue("cliente_id", ingreso.getPersonaId())
                .addValue("ingreso_id", ingresoId)
                .add(Restrictions.anyEq("id", ventaIds));
        // For a single sale whose cajero is "Importación", metodopago is aligned with the
        // ingreso's forma de pago, using the text after the first "/": "A/B" gives "B", and a
        // value without "/" is used whole. The column is written only when it differs.
        if (ventas.size() == 1 && "Importación".equals(((VentaDto) ventas.get(0)).getCajero())) {
            final int indexOf = StringUtils.indexOf(ingreso.getFormaPago(), "/");
            final String formaPago = (indexOf < 0 ? ingreso.getFormaPago() : StringUtils.substring(ingreso.getFormaPago(), indexOf + 1));
            if (!((VentaDto) ventas.get(0)).getMetodoPago().equals(formaPago)) {
                query = query.addValue("metodopago", formaPago);
            }
        }
        this.executeUpdate(query);
        if ("Crédito".equals(((VentaDto) ventas.get(0)).getMetodoPago())) {
            this.dataContext.cuentaPorCobrarDao().createFromIngreso(ingresoId, ingreso.getFechaExpedicion(), "CFDI " + CurrencyUtils.cfdiLabel(ingreso), null);
        }
        return ingresoId;
    }

    /**
     * Increments in SQL (impresiones+1) instead of reading and rewriting the count, so concurrent
     * prints do not overwrite each other; an unknown id updates nothing.
     */
    @Override
    public void incrementPrintCount(int ventaId) {
        this.executeUpdate(Query.update(this.getQueryContext().getSchema(), "venta")
                .addSqlValue("impresiones", "impresiones+?", 1)
                .add(Restrictions.eq("id", ventaId)));
    }

    /**
     * Uses the same aliases and joins as findVentas (e, vc, c, t, s, p, i, mes), so one filter
     * list serves both the count and the page.
     */
    @Override
    public int countVentas(List<Filter> filters) {
        final Query query = Query.select(this.getQueryContext().getSchema(), "venta as e")
                .setProjection(Projections.count("e.id"))
                .leftJoin("ventacaja as vc", "vc.id", "e.ventacaja_id")
                .leftJoin("caja as c", "c.id", "vc.caja_id")
                .leftJoin("caja as t", "t.id", "e.terminal_id")
                .leftJoin("sucursal as s", "s.id", "e.sucursal_id")
                .leftJoin("persona as p", "p.id", "e.cliente_id")
                .leftJoin("ingreso as i", "i.id", "e.ingreso_id")
                .leftJoin("mesaventa as mes", "mes.id", "e.mesa_id");
        this.applyFilters(query, filters);
        return this.queryInt(query);
    }

    /**
     * Column aliases match what VentaMapper reads; pageSize and pageNumber go straight to the
     * query, and callers here pass -1, -1 when loading one ticket. sucursalAlias becomes "Tienda
     * Matriz" when the sale has no sucursal, matching how sucursal 0 is stored as null.
     */
    @Override
    public List<VentaDto> findVentas(List<Filter> filters, List<Order> orders, int pageSize, int pageNumber) {
        final Query query = Query.select(this.getQueryContext().getSchema(), "venta as e")
                .setProjection(Projections.createList()
                        .add(Projections.property("e.id"))
                        .add(Projections.property("e.tipo"))
                        .add(Projections.property("e.fecha"))
                        .add(Projections.property("e.fechapago"))
                        .add(Projections.property("vc.id", "ventaCajaId"))
                        .add(Projections.property("c.id", "cajaId"))
                        .add(Projections.property("c.nombre", "cajaNombre"))
                        .add(Projections.property("t.id", "terminalId"))
                        .add(Projections.property("t.nombre", "terminalNombre"))
                        .add(Projections.property("s.id", "sucursalId"))
                        .add(Projections.free("coalesce(s.alias, 'Tienda Matriz')", "sucursalAlias"))
                        .add(Projections.property("e.folio"))
                        .add(Projections.property("e.folioi"))
                        .add(Projections.property("e.remision"))
                        .add(Projections.property("e.cajero"))
                        .add(Projections.property("e.subtotal"))
                        .add(Projections.property("e.descuento"))
                        .add(Projections.property("e.impuestos"))
                        .add(Projections.property("e.total"))
                        .add(Projections.property("e.pago"))
                        .add(Projections.property("e.cambio"))
                        .add(Projections.property("e.moneda"))
                        .add(Projections.property("e.montousd"))
                        .add(Projections.property("e.metodopago"))
                        .add(Projections.property("e.documento"))
                        .add(Projections.property("e.documentodos"))
                        .add(Projections.property("e.documentotres"))
                        .add(Projections.property("p.id", "clienteId"))
                        .add(Projections.property("p.nombre", "clienteNombre"))
                        .add(Projections.property("p.rfc", "clienteRfc"))
                        .add(Projections.property("e.domicilio_id", "domicilioId"))
                        .add(Projections.property("i.id", "ingresoId"))
                        .add(Projections.property("i.serie", "ingresoSerie"))
                        .add(Projections.property("i.folio", "ingresoFolio"))
                        .add(Projections.property("i.uuid", "ingresoUuid"))
                        .add(Projections.property("i.xml_id", "ingresoXmlId"))
                        .add(Projections.property("i.enviado", "ingresoEnviado"))
                        .add(Projections.property("e.fechaentrega"))
                        .add(Projections.property("e.parallevar"))
                        .add(Projections.property("e.entregadomicilio"))
                        .add(Projections.property("e.mesero"))
                        .add(Projections.property("mes.id", "mesaId"))
                        .add(Projections.property("mes.nombre", "mesa"))
                        .add(Projections.property("e.numero"))
                        .add(Projections.property("e.personas"))
                        .add(Projections.property("e.status"))
                        .add(Projections.property("e.productos"))
                        .add(Projections.property("e.mpdetalle"))
                        .add(Projections.property("e.impuestosjson"))
                        .add(Projections.property("e.devuelta_id", "devueltaId"))
                        .add(Projections.property("e.convertida_id", "convertidaId"))
                        .add(Projections.property("e.observaciones"))
                        .add(Projections.property("e.impresiones"))
                        .add(Projections.property("e.statusbanco"))
                        .add(Projections.property("e.tipodocumento")))
                .leftJoin("ventacaja as vc", "vc.id", "e.ventacaja_id")
                .leftJoin("caja as c", "c.id", "vc.caja_id")
                .leftJoin("caja as t", "t.id", "e.terminal_id")
                .leftJoin("sucursal as s", "s.id", "e.sucursal_id")
                .leftJoin("persona as p", "p.id", "e.cliente_id")
                .leftJoin("ingreso as i", "i.id", "e.ingreso_id")
                .leftJoin("mesaventa as mes", "mes.id", "e.mesa_id")
                .setPageSize(pageSize)
                .setPageNumber(pageNumber);
        this.applyFilters(query, filters);
        this.applyOrders(query, orders);
        return this.queryList(query, new VentaMapper());
    }

    /**
     * Returns the single match or null through singleOrNull; most write methods above load tickets
     * through it by id.
     */
    public VentaDto findVenta(List<Filter> filters) {
        return this.singleOrNull(this.findVentas(filters, null, -1, -1));
    }

    /**
     * Counts lines with the same product and entity joins as findProductoVentas.
     */
    @Override
    public int countProductoVentas(List<Filter> filters) {
        final Query query = Query.select(this.getQueryContext().getSchema(), "productoventa as e")
                .setProjection(Projections.count("e.id"))
                .leftJoin("producto as p", "p.id", "e.producto_id")
                .leftJoin("entidadatributo as ent", "ent.id", "e.entidad_id");
        this.applyFilters(query, filters);
        return this.queryInt(query);
    }

    /**
     * Product fields come from the producto join; descripcion prefers the line's own text over the
     * product's. padreId holds the stored parent line id, which convertRemision remaps when
     * copying lines.
     */
    @Override
    public List<ProductoVentaDto> findProductoVentas(List<Filter> filters, List<Order> orders, int pageSize, int pageNumber) {
        final Query query = Query.select(this.getQueryContext().getSchema(), "productoventa as e")
                .setProjection(Projections.createList()
                        .add(Projections.property("e.id"))
                        .add(Projections.property("e.venta_id", "ventaId"))
                        .add(Projections.property("p.id", "productoId"))
                        .add(Projections.property("p.codigosat", "productoCodigoSat"))
                        .add(Projections.property("p.unidadsat", "productoUnidadSat"))
                        .add(Projections.property("p.codigo", "productoCodigo"))
                        .add(Projections.property("p.codigointerno", "productoCodigoInterno"))
                        .add(Projections.property("p.unidad", "productoUnidad"))
                        .add(Projections.property("p.descripcion", "productoDescripcion"))
                        .add(Projections.property("p.tipo", "productoTipo"))
                        .add(Projections.property("p.seccion", "productoSeccion"))
                        .add(Projections.property("p.familia", "productoFamilia"))
                        .add(Projections.property("p.perecedero", "productoPerecedero"))
                        .add(Projections.property("p.incluyeimpuestos", "productoIncluyeImpuestos"))
                        .add(Projections.free("coalesce(e.descripcion, p.descripcion)", "descripcion"))
                        .add(Projections.property("e.cantidad"))
                        .add(Projections.property("e.precio"))
                        .add(Projections.property("e.importe"))
                        .add(Projections.property("e.descuento"))
                        .add(Projections.property("e.impuestos"))
                        .add(Projections.property("e.total"))
                        .add(Projections.property("e.impuestosjson"))
                        .add(Projections.property("ent.id", "entidadId"))
                        .add(Projections.property("ent.atributos", "entidadAtributos"))
                        .add(Projections.property("ent.descripcion", "entidadDescripcion"))
                        .add(Projections.property("e.movimiento_id", "movimientoId"))
                        .add(Projections.property("e.virtual_id", "virtualId"))
                        .add(Projections.property("e.padre_id", "padreId"))
                        .add(Projections.property("e.extra")))
                .leftJoin("producto as p", "p.id", "e.producto_id")
                .leftJoin("entidadatributo as ent", "ent.id", "e.entidad_id")
                .setPageSize(pageSize)
                .setPageNumber(pageNumber);
        this.applyFilters(query, filters);
        this.applyOrders(query, orders);
        return this.queryList(query, new ProductoVentaMapper());
    }

    /**
     * Returns the single matching line or null through singleOrNull.
     */
    @Override
    public ProductoVentaDto findProductoVenta(List<Filter> filters) {
        return this.singleOrNull(this.findProductoVentas(filters, null, -1, -1));
    }

    /**
     * Counts lines with the venta, producto and entidadatributo joins.
     */
    @Override
    public int countProductoVentaConsultas(List<Filter> filters) {
        final Query query = Query.select(this.getQueryContext().getSchema(), "productoventa as e")
                .setProjection(Projections.count("e.id"))
                .leftJoin("venta as v", "v.id", "e.venta_id")
                .leftJoin("producto as p", "p.id", "e.producto_id")
                .leftJoin("entidadatributo as ent", "ent.id", "e.entidad_id");
        this.applyFilters(query, filters);
        return this.queryInt(query);
    }

    /**
     * Extends the line projection with sale header fields and the quantities of the linked real
     * and virtual movements; the joins are left joins, so lines without movements still appear
     * with null quantities.
     */
    @Override
    public List<ProductoVentaConsultaDto> findProductoVentaConsultas(List<Filter> filters, List<Order> orders, int pageSize, int pageNumber) {
        final Query query = Query.select(this.getQueryContext().getSchema(), "productoventa as e")
                .setProjection(Projections.createList()
                        .add(Projections.property("e.id"))
                        .add(Projections.property("e.venta_id", "ventaId"))
                        .add(Projections.property("p.id", "productoId"))
                        .add(Projections.property("p.codigosat", "productoCodigoSat"))
                        .add(Projections.property("p.unidadsat", "productoUnidadSat"))
                        .add(Projections.property("p.codigo", "productoCodigo"))
                        .add(Projections.property("p.codigointerno", "productoCodigoInterno"))
                        .add(Projections.property("p.unidad", "productoUnidad"))
                        .add(Projections.property("p.descripcion", "productoDescripcion"))
                        .add(Projections.property("p.tipo", "productoTipo"))
                        .add(Projections.property("p.seccion", "productoSeccion"))
                        .add(Projections.property("p.familia", "productoFamilia"))
                        .add(Projections.property("p.perecedero", "productoPerecedero"))
                        .add(Projections.property("p.incluyeimpuestos", "productoIncluyeImpuestos"))
                        .add(Projections.free("coalesce(e.descripcion, p.descripcion)", "descripcion"))
                        .add(Projections.property("e.cantidad"))
                        .add(Projections.property("e.precio"))
                        .add(Projections.property("e.importe"))
                        .add(Projections.property("e.descuento"))
                        .add(Projections.property("e.impuestos"))
                        .add(Projections.property("e.total"))
                        .add(Projections.property("e.impuestosjson"))
                        .add(Projections.property("ent.id", "entidadId"))
                        .add(Projections.property("ent.atributos", "entidadAtributos"))
                        .add(Projections.property("ent.descripcion", "entidadDescripcion"))
                        .add(Projections.property("e.movimiento_id", "movimientoId"))
                        .add(Projections.property("e.virtual_id", "virtualId"))
                        .add(Projections.property("e.padre_id", "padreId"))
                        .add(Projections.property("e.extra"))
                        .add(Projections.property("v.fecha", "ventaFecha"))
                        .add(Projections.property("v.fechapago", "ventaFechaPago"))
                        .add(Projections.property("v.tipo", "ventaTipo"))
                        .add(Projections.property("v.folio", "ventaFolio"))
                        .add(Projections.property("v.remision", "ventaRemision"))
                        .add(Projections.property("v.status", "ventaStatus"))
                        .add(Projections.property("pm.cantidad", "movimientoCantidad"))
                        .add(Projections.property("vm.cantidad", "virtualCantidad")))
                .leftJoin("venta as v", "v.id", "e.venta_id")
                .leftJoin("producto as p", "p.id", "e.producto_id")
                .leftJoin("entidadatributo as ent", "ent.id", "e.entidad_id")
                .leftJoin("productomovimiento as pm", "pm.id", "e.movimiento_id")
                .leftJoin("productomovimientovirtual as vm", "vm.id", "e.virtual_id")
                .setPageSize(pageSize)
                .setPageNumber(pageNumber);
        this.applyFilters(query, filters);
        this.applyOrders(query, orders);
        return this.queryList(query, new ProductoVentaConsultaMapper());
    }

    /**
     * Returns totals for Vigente tickets between desde and hasta, per fecha, tipo, mpdetalle and
     * either cajero (byCajero) or metodopago; a null remision includes both kinds. Rows are mapped
     * by SaleSumRowMapper.
     */
    @Override
    public List<VentaDto> reportVentas(Date desde, Date hasta, List<Integer> excludedProductoIds, boolean byCajero, Boolean remision) {
        Query query;
        // With excluded products the report sums line totals instead of ticket totals, so excluded
        // lines drop out. Sale ids are gathered first, and an empty result returns at once instead
        // of running the line query with no ids.
        if (excludedProductoIds != null && excludedProductoIds.size() != 0) {
            final Query ventaIdsQuery = Query.select(this.getQueryContext().getSchema(), "venta as e")
                    .setProjection(Projections.property("e.id"))
                    .add(Restrictions.bw("e.fecha", desde, hasta))
                    .add(Restrictions.eq("e.status", "Vigente"));
            if (remision != null) {
                ventaIdsQuery.add(Restrictions.eq("e.remision", remision));
            }
            final List ventaIds = this.queryIntegers(ventaIdsQuery);
            if (ventaIds.size() == 0) {
                return Collections.EMPTY_LIST;
            }
            query = Query.select(this.getQueryContext().getSchema(), "productoventa as e")
                    .setProjection(Projections.createList()
                            .add(Projections.property("v.fecha"))
                            .add(byCajero ? Projections.property("v.cajero") : Projections.property("v.metodopago"))
                            .add(Projections.property("v.tipo"))
                            .add(Projections.property("v.mpdetalle"))
                            .add(Projections.sum("e.total"))
                            .add(Projections.sum("v.cambio")))
                    .add(Restrictions.anyEq("e.venta_id", ventaIds))
                    .add(Restrictions.not(Restrictions.in("e.producto_id", excludedProductoIds)))
                    .leftJoin("venta as v", "v.id", "e.venta_id")
                    .addGroupBy("v.fecha")
                    .addGroupBy(byCajero ? "v.cajero" : "v.metodopago")
                    .addGroupBy("v.tipo")
                    .addGroupBy("v.mpdetalle");
        } else {
            // Without exclusions each Vigente ticket gives one row with its own total and cambio,
            // without grouping.
            query = Query.select(this.getQueryContext().getSchema(), "venta as v")
                    .setProjection(Projections.createList()
                            .add(Projections.property("v.fecha"))
                            .add(byCajero ? Projections.property("v.cajero") : Projections.property("v.metodopago"))
                            .add(Projections.property("v.tipo"))
                            .add(Projections.property("v.mpdetalle"))
                            .add(Projections.property("v.total"))
                            .add(Projections.property("v.cambio")))
                    .add(Restrictions.bw("v.fecha", desde, hasta))
                    .add(Restrictions.eq("v.status", "Vigente"));
        }
        // The remision filter uses alias v, which both query shapes define.
        if (remision != null) {
            query.add(Restrictions.eq("v.remision", remision));
        }
        return this.queryList(query, new SaleSumRowMapper(this));
    }

    /**
     * Sums quantity and total per product, ticket tipo and attribute entity for Vigente tickets in
     * the range, ordered by product and entity description. The entity comes through the line's
     * inventory movement, so lines without a movement group under a null entity.
     */
    @Override
    public List<ProductoVentaDto> reportProductoVentas(Date desde, Date hasta, boolean groupByDay, Boolean remision) {
        final Query query = Query.select(this.getQueryContext().getSchema(), "productoventa as e")
                .setProjection(Projections.createList()
                        .add(Projections.property("p.id"))
                        .add(Projections.property("p.codigo"))
                        .add(Projections.property("p.codigointerno"))
                        .add(Projections.property("p.descripcion"))
                        .add(Projections.property("v.tipo", "tipo"))
                        .add(Projections.property("ent.descripcion", "entidad"))
                        .add(Projections.sum("e.cantidad", "cantidad"))
                        .add(Projections.sum("e.total", "total")))
                .leftJoin("venta as v", "v.id", "e.venta_id")
                .leftJoin("producto as p", "p.id", "e.producto_id")
                .leftJoin("productomovimiento as mov", "mov.id", "e.movimiento_id")
                .leftJoin("entidadatributo as ent", "ent.id", "mov.entidad_id")
                .add(Restrictions.bw("v.fecha", desde, hasta))
                .add(Restrictions.eq("v.status", "Vigente"))
                .addGroupBy("p.id")
                .addGroupBy("p.codigo")
                .addGroupBy("p.codigointerno")
                .addGroupBy("p.descripcion")
                .addGroupBy("v.tipo")
                .addGroupBy("ent.descripcion")
                .orderAsc("p.descripcion")
                .orderAsc("ent.descripcion");
        // groupByDay appends fecha as the last column and grouping key; the same flag is passed to
        // ProductoVentaRowMapper.
        if (groupByDay) {
            ((ProjectionList) query.getProjection()).add(Projections.property("v.fecha", "fecha"));
            query.addGroupBy("v.fecha");
        }
        if (remision != null) {
            query.add(Restrictions.eq("v.remision", remision));
        }
        return this.queryList(query, new ProductoVentaRowMapper(this, groupByDay));
    }

    /**
     * Distinct, sorted values of the cliente column, mapped by ClienteNameMapper.
     */
    @Override
    public List<String> findClienteNames() {
        return this.queryList(Query.select(this.getQueryContext().getSchema(), "venta as e")
                .setProjection(Projections.distinct("e.cliente"))
                .orderAsc("e.cliente"), new ClienteNameMapper());
    }

    /**
     * Products bought by the client within the last N months, N being setting __702__ with 0
     * meaning 3. Returns them ordered by description, or an empty list when the client bought
     * nothing in that window.
     */
    @Override
    public List<ProductoDto> findFrequentProducts(int clienteId) {
        final int meses = this.dataContext.configuracionDao().getInt("__702__");
        final LocalDateTime desde = LocalDateTime.now().minusMonths((meses == 0 ? 3L : meses));
        final List productoIds = this.queryIntegers(Query.select(this.getQueryContext().getSchema(), "productoventa as e")
                .setProjection(Projections.createList().add(Projections.distinct("e.producto_id")))
                .add(Restrictions.eq("v.cliente_id", clienteId))
                .add(Restrictions.ge("v.fecha", desde))
                .add(Restrictions.ge("v.status", "Vigente"))
                .leftJoin("venta as v", "v.id", "e.venta_id")
                .addGroupBy("e.producto_id"));
        // The product lookup runs only with a non-empty id list, so it is never asked for an IN
        // over no ids.
        if (productoIds.size() > 0) {
            return this.dataContext.productoDao().findProductos(FilterBuilder.filterIn("e.id", productoIds), Order.toList(Order.asc("e.descripcion")), -1, -1);
        }
        return new ArrayList();
    }

    /**
     * Builds the next folio for a sucursal from its object in setting __700__, sucursal 0 being
     * Tienda Matriz. Returns [display string, integer], the integer being one more than the
     * highest folioi among ventas and temporary tickets of the same sucursal and remision kind,
     * counted from the start of the month or year when those parts appear in the folio. Callers
     * hold LOCK around this call and the insert that stores the result.
     */
    @Override
    public Object[] generateFolio(int sucursalId, String sucursalAlias, Date fecha, boolean remision) {
        final Calendar calendar = DateUtils.getCalendar();
        calendar.setTime(fecha);
        // Calendar field 1 is YEAR and field 2 is the zero-based MONTH, hence the +1 before
        // formatting it as two digits.
        final String anio = Integer.toString(calendar.get(1));
        final String mes = FormatUtils.TwoDigitsFormat.format(calendar.get(2) + 1);
        final String sucursalKey = Integer.toString(sucursalId);
        final JSONObject folioConfig = this.dataContext.configuracionDao().getJson("__700__");
        // Each sucursal needs its own entry in __700__, keyed by its id as text; without it no
        // folio can be issued.
        Assert.isTrue(folioConfig.has(sucursalKey), "No se ha definido la configuración para el folio de la " + (sucursalId > 0 ? "sucursal: " + sucursalAlias : "Tienda Matriz"));
        final JSONObject config = folioConfig.getJSONObject(sucursalKey);
        final StringBuilder builder = new StringBuilder();
        // The prefix is "R" for remisiones and config 'f' otherwise; then optional "-" (fss),
        // four-digit year (ca4) and two-digit year (ca2), "-" (cass), month (cm), "-" (cmss), and
        // the number left-padded with zeros to length 'p'. With f "T", fss, ca2, cm, cmss and p 4,
        // a highest folioi of 41 gives "T-YYMM-0042", YY and MM being the year's last two digits
        // and the month.
        if (remision) {
            builder.append("R");
        } else {
            builder.append(config.getString("f"));
        }
        if (config.getBoolean("fss")) {
            builder.append("-");
        }
        if (config.getBoolean("ca4")) {
            builder.append(anio);
        }
        if (config.getBoolean("ca2")) {
            builder.append(StringUtils.substring(anio, 2));
        }
        if (config.getBoolean("cass")) {
            builder.append("-");
        }
        if (config.getBoolean("cm")) {
            builder.append(mes);
        }
        if (config.getBoolean("cmss")) {
            builder.append("-");
        }
        final int padLength = config.getInt("p");
        // Fields 11 to 14 (hour, minute, second, millisecond) are zeroed; with the month in the
        // folio, day of month (5) is set to 1, otherwise with a year part day of year (6) is.
        // resetPeriod then limits the maximum to rows from that start, so numbering restarts at 1
        // each month or year; with neither part it never restarts.
        boolean resetPeriod = false;
        calendar.set(11, 0);
        calendar.set(12, 0);
        calendar.set(13, 0);
        calendar.set(14, 0);
        if (config.getBoolean("cm")) {
            calendar.set(5, 1);
            resetPeriod = true;
        } else if (config.getBoolean("ca2") || config.getBoolean("ca4")) {
            calendar.set(6, 1);
            resetPeriod = true;
        }
        // Sucursal 0 is matched by a null sucursal_id, as the inserts in this class store it.
        final Query ventaQuery = Query.select(this.getQueryContext().getSchema(), "venta as v").setProjection(Projections.max("v.folioi")).add(Restrictions.eq("v.remision", remision));
        if (sucursalId == 0) {
            ventaQuery.add(Restrictions.isNull("v.sucursal_id"));
        } else {
            ventaQuery.add(Restrictions.eq("v.sucursal_id", sucursalId));
        }
        if (resetPeriod) {
            ventaQuery.add(Restrictions.ge("v.fecha", calendar.getTime()));
        }
        // Temporary tickets hold folios too, so their highest folioi is counted as well, filtered
        // by creation date in the same period.
        final Query ticketQuery = Query.select(this.getQueryContext().getSchema(), "tickettemporal as t").setProjection(Projections.max("t.folioi")).add(Restrictions.eq("t.remision", remision));
        if (sucursalId == 0) {
            ticketQuery.add(Restrictions.isNull("t.sucursal_id"));
        } else {
            ticketQuery.add(Restrictions.eq("t.sucursal_id", sucursalId));
        }
        if (resetPeriod) {
            ticketQuery.add(Restrictions.ge("t.creacion", calendar.getTime()));
        }
        // The larger of the two maxima plus one: ventas up to 41 and tickets up to 43 give 44.
        final int ultimo = Math.max(this.queryInt(ventaQuery), this.queryInt(ticketQuery)) + 1;
        builder.append(StringUtils.leftPad(Integer.toString(ultimo), padLength, '0'));
        return new Object[]{builder.toString(), ultimo};
    }

    /**
     * Returns the ingreso_id of every venta linked to an ingreso without xml_id; an ingreso shared
     * by several ventas appears once per venta. When no such ingreso exists, an empty list is
     * returned without the second query.
     */
    @Override
    public List<Integer> findIngresoVentaIds() {
        final List ingresoIds = this.queryIntegers(Query.select(this.getQueryContext().getSchema(), "ingreso as e").setProjection(Projections.property("e.id")).add(Restrictions.isNull("e.xml_id")));
        if (ingresoIds.size() == 0) {
            return Collections.EMPTY_LIST;
        }
        return this.queryIntegers(Query.select(this.getQueryContext().getSchema(), "venta as e").setProjection(Projections.property("e.ingreso_id")).add(Restrictions.anyEq("e.ingreso_id", ingresoIds)));
    }

    /**
     * Distinct sucursal ids, 0 standing for a null sucursal, that still have ventas without an
     * ingreso.
     */
    @Override
    public List<Integer> findSucursalIdsWithoutIngreso() {
        return this.queryIntegers(Query.select(this.getQueryContext().getSchema(), "venta as e").setProjection(Projections.distinct("coalesce(e.sucursal_id, 0)")).add(Restrictions.isNull("e.ingreso_id")));
    }

    /**
     * Distinct days, truncated with PostgreSQL date_trunc, of ventas of a sucursal (0 meaning null
     * sucursal_id) that have no ingreso and are dated before hasta. The built SQL runs directly on
     * the JdbcTemplate, reading each row as a Date.
     */
    @Override
    public List<Date> findDistinctDays(int sucursalId, Date hasta) {
        Assert.notNull(hasta, "La fecha hasta es inválida");
        final Query query = Query.select("venta as e")
                .setProjection(Projections.free("distinct date_trunc('day', e.fecha)", "f"))
                .add(sucursalId == 0 ? Restrictions.isNull("e.sucursal_id") : Restrictions.eq("e.sucursal_id", sucursalId))
                .add(Restrictions.isNull("e.ingreso_id"))
                .add(Restrictions.lt("e.fecha", hasta))
                .orderAsc("f", false);
        return this.getJdbcTemplate().queryForList(query.getSql(), query.getArgs(), query.getTypes(), Date.class);
    }

    /**
     * Untyped delegate to findVenta for callers that hold only a raw filter list.
     */
    @Override
    public Object findVentaObject(List list) {
        return this.findVenta(list);
    }
}
