/*
 * Records sales, remissions and return tickets in the venta and productoventa tables, and keeps
 * stock movements, receivable charges and ticket folios consistent with them.
 * insertSaleWithOptions validates a ticket, takes a folio from buildSaleRow and writes the header
 * under the shared LOCK, then writes each line with any stock exit. A pending remission is later
 * settled by updateSaleInvoice, copied into a sale by convertRemisionToSale, or partly refunded by
 * returnSaleItems, which relies on buildReturnableProducts for the quantities still open.
 * markSaleReturned cancels a sale and removes its movements, and linkSaleToIncome ties sales to a
 * saved invoice. The remaining methods are queries whose count and list pairs share join aliases,
 * so one filter list fits both.
 */
package com.belnovio.cofac.Aux.AUx.aux.sales;

import com.belnovio.aux.catalog.PaymentFormCatalog;
import com.belnovio.aux.catalog.PaymentCatalog;
import com.belnovio.cofac.ledger.ReceivableAccountService;
import com.belnovio.cofac.sales.SaleInvoiceService;
import com.belnovio.cofac.dao.BaseQueryDao;
import com.belnovio.cofac.mapper.common.StringRowMapper;
import com.belnovio.cofac.mapper.ventas.ProductoVentaConsultaRowMapper;
import com.belnovio.cofac.mapper.ventas.ProductoVentaRowMapper;
import com.belnovio.cofac.mapper.ventas.VentaRowMapper;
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
import com.belnovio.cofac.dto.empresa.ventas.CajaDto;
import com.belnovio.cofac.dto.empresa.ventas.ProductoVentaDto;
import com.belnovio.cofac.dto.empresa.ventas.TicketTemporalDto;
import com.belnovio.cofac.dto.empresa.ventas.VentaCajaDto;
import com.belnovio.cofac.dto.empresa.ventas.VentaDto;
import com.belnovio.cofac.dto.empresa.ventas.support.DevolverSupport;
import com.belnovio.cofac.dto.empresa.ventas.support.ProductoVentaConsultaDto;
import com.belnovio.cofac.dto.empresa.ventas.support.ProductoVentaPorDevolverSupport;
import com.belnovio.cofac.spring.main.EmpresaDataContext;
import com.belnovio.cofac.util.FormUtils;
import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Filters;
import com.belnovio.common.querier.Order;
import com.belnovio.common.util.DateUtils;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.querier.Query;
import com.belnovio.querier.projection.ProjectionList;
import com.belnovio.querier.projection.Projections;
import com.belnovio.cofac.util2.FilterBuilders;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.time.LocalDate;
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

import static com.belnovio.cofac.util2.CfdiReportUtils.movimientoLabel;
import static com.belnovio.cofac.util2.CfdiReportUtils.round2;
import static com.belnovio.cofac.util2.CfdiReportUtils.sumAmounts;
import static com.belnovio.cofac.util2.CfdiReportUtils.ventaOrIngresoId;
import static com.belnovio.cofac.util2.FilterBuilders.byId;
import static com.belnovio.cofac.util2.FilterBuilders.eqOrNull;
import static com.belnovio.common.querier.Order.asc;
import static com.belnovio.common.util.CollectionUtils.toList;
import static com.belnovio.common.util.DateUtils.getDatesDifferenceInDays;
import static com.belnovio.common.util.FormatUtils.TwoDigitsFormat;
import static com.belnovio.common.util.LocalDateUtils.fromLocalDate;
import static com.belnovio.common.util.NumericUtils.bgAdd;
import static com.belnovio.common.util.NumericUtils.bgAmountOfPercent;
import static com.belnovio.common.util.NumericUtils.bgDel;
import static com.belnovio.common.util.NumericUtils.bgMuliply;
import static com.belnovio.common.util.NumericUtils.safeBg;
import static com.belnovio.querier.Helper.isDiff;
import static com.belnovio.querier.projection.Projections.count;
import static com.belnovio.querier.projection.Projections.createList;
import static com.belnovio.querier.projection.Projections.distinct;
import static com.belnovio.querier.projection.Projections.max;
import static com.belnovio.querier.projection.Projections.property;
import static com.belnovio.querier.projection.Projections.sql;
import static com.belnovio.querier.projection.Projections.sum;
import static com.belnovio.querier.restriction.Restrictions.anyEq;
import static com.belnovio.querier.restriction.Restrictions.bw;
import static com.belnovio.querier.restriction.Restrictions.eq;
import static com.belnovio.querier.restriction.Restrictions.ge;
import static com.belnovio.querier.restriction.Restrictions.in;
import static com.belnovio.querier.restriction.Restrictions.isNotNull;
import static com.belnovio.querier.restriction.Restrictions.isNull;
import static com.belnovio.querier.restriction.Restrictions.lt;
import static com.belnovio.querier.restriction.Restrictions.not;

/**
 * Sales service over the venta and productoventa tables. Branch 0 is stored as a null sucursal_id
 * throughout.
 */
public class SaleServiceImpl extends BaseQueryDao implements SaleInvoiceService {

    /**
     * Shared monitor that orders folio allocation with the sale insert.
     */
    public static final Object LOCK = new Object();

    /**
     * Gives access to the DAOs for personas, products, cash sessions, configuration, taxes,
     * receivables, movements and invoices. It must be injected before any method that reads
     * configuration or related records is called.
     */
    @Autowired
    private EmpresaDataContext dataContext;

    /**
     * Delegates with asientosManuales false, so stock exits are made unless the payment method or
     * the __705__ setting turns them off.
     */
    @Override
    public int insertSale(VentaDto venta, List<ProductoVentaDto> productos, List<Integer> remisionesId, int ticketId) {
        return insertSaleWithOptions(venta, productos, remisionesId, ticketId, false);
    }

    /**
     * Inserts one ticket and returns its venta id. The input checks and record lookups finish
     * before the header insert. The header is written first, then each line with its stock
     * movement, then the remission updates, the credit charge and the ticket clean-up. With
     * asientosManuales true, the sale and its lines are stored without any inventory movement. A
     * failed Spring Assert throws IllegalArgumentException carrying the Spanish message.
     */
    @Override
    public int insertSaleWithOptions(VentaDto venta, List<ProductoVentaDto> productos, List<Integer> remisionesId, int ticketId, boolean asientosManuales) {
        Assert.notNull(venta, "La venta es inválida");
        // The id must arrive as 0 because it is assigned here, either from the temporary ticket or
        // from cofac_sequence.
        Assert.isTrue(venta.getId() == 0, "El id de la venta es inválido");
        // A terminal is required in every case, because its branch decides the folio series, the
        // default warehouse and the stored sucursal_id.
        Assert.isTrue(venta.getTerminalId() > 0, "El id de la terminal es inválido");
        Assert.notNull(venta.getSubtotal(), "El subtotal es inválido");
        Assert.notNull(venta.getDescuento(), "El descuento es inválido");
        Assert.notNull(venta.getTotal(), "El total es inválido");
        // pago and cambio must be non-null even for credit or pending sales. Credit also requires
        // pago to be exactly zero further down.
        Assert.notNull(venta.getPago(), "El pago es inválido");
        Assert.notNull(venta.getCambio(), "El cambio es inválido");
        Assert.hasText(venta.getMoneda(), "La moneda es requerida");
        Assert.notNull(venta.getMontoUsd(), "El monto en dolares es inválido");
        Assert.hasText(venta.getMetodoPago(), "El método de pago es inválido");
        // "Cancelado" sales skip the non-empty product list and the positive-amount checks. All
        // other methods need products and positive totals.
        if (!"Cancelado".equals(venta.getMetodoPago())) {
            // For "Cancelado" the list may be empty. The header still stores productos.size() as
            // its product count.
            Assert.notEmpty(productos, "La venta no posee productos");
            Assert.isTrue(NumericUtils.gtZero(venta.getSubtotal()), "El subtotal debe ser mayor que cero");
            Assert.isTrue(NumericUtils.gteZero(venta.getDescuento()), "El descuento debe ser mayor o igual que cero");
            Assert.isTrue(NumericUtils.gtZero(venta.getTotal()), "El total debe ser mayor que cero");
            Assert.isTrue(NumericUtils.gteZero(venta.getCambio()), "El cambio debe ser mayor o igual que cero");
        }
        // A USD sale must carry a positive montoUsd. For any other currency, montoUsd only has to
        // be non-null, and it is stored as given.
        if ("USD".equals(venta.getMoneda())) {
            Assert.isTrue(NumericUtils.gtZero(venta.getMontoUsd()), "El pago en dolares debe ser mayor que cero");
        }
        // "Pendiente" is only for remissions and must not be tied to a cash session. Every other
        // method, including "Cancelado", needs a session id.
        if ("Pendiente".equals(venta.getMetodoPago())) {
            Assert.isTrue(venta.isRemision(), "El método de pago pendiente solo aplica a remisiones");
            Assert.isTrue(venta.getVentaCajaId() == 0, "El id de la ventaja no debe indicarse");
        } else {
            Assert.isTrue(venta.getVentaCajaId() > 0, "El id de la ventacaja es inválido");
        }
        // A credit sale needs a client with credit enabled and a payment of zero, and its total
        // must not exceed the client's available credit balance. The other non-cash methods here
        // ("Pendiente", "Cancelado") skip the payment checks.
        if ("Crédito".equals(venta.getMetodoPago()) || "Pendiente".equals(venta.getMetodoPago()) || "Cancelado".equals(venta.getMetodoPago())) {
            if ("Crédito".equals(venta.getMetodoPago())) {
                Assert.isTrue(venta.getClienteId() > 0, "Debe especificar un cliente cuando el pago es a crédito");
                Assert.isTrue(NumericUtils.eqZero(venta.getPago()), "El pago debe ser igual a cero cuando es crédito");
                // The client is loaded here for the credit checks and loaded again further down to
                // fill cliente_id, so a credit sale performs both lookups.
                PersonaDto cliente = dataContext.personaDao().findOne(byId(venta.getClienteId()));
                Assert.notNull(cliente, "El cliente no existe con el id proporcionado");
                Assert.isTrue(cliente.isClienteCredito(), "El cliente tiene deshabilitado el crédito");
                // The total must not exceed the current credit balance. With a balance of 400, a
                // total of 500 fails and the message shows 400 formatted, while a total of exactly
                // 400 passes because lte allows equality.
                BigDecimal saldo = dataContext.cuentaPorCobrarDao().getCreditBalance(venta.getClienteId());
                Assert.isTrue(NumericUtils.lte(venta.getTotal(), saldo), "El crédito disponible actual del cliente es: " + FormatUtils.MillionFormat.format(saldo));
            }
        } else {
            String mp = venta.getMetodoPago();
            // The nominative check is matched against its catalog description, while the two card
            // kinds are matched against their catalog names. mp must equal whichever text is
            // compared.
            if (PaymentFormCatalog.nominativeCheck.getDescription().equals(mp)) {
                // A nominative check needs the check number, the issuer name and the issuing bank,
                // in documento, documentoDos and documentoTres.
                Assert.hasText(venta.getDocumento(), "El No. de cheque es requerido");
                Assert.hasText(venta.getDocumentoDos(), "El nombre del emisor del cheque es requerido");
                Assert.hasText(venta.getDocumentoTres(), "El banco emisor del cheque es requerido");
            } else if (PaymentFormCatalog.creditCard.getName().equals(mp) || PaymentFormCatalog.debitCard.getName().equals(mp)) {
                // Card payments need the last four digits in documento and the authorisation
                // number in documentoDos. documentoTres is not required for them.
                Assert.hasText(venta.getDocumento(), "Los ultimos 4 dígitos de la tarjeta son requeridos");
                Assert.hasText(venta.getDocumentoDos(), "El número de autorización del pago con tarjeta es requerido");
            } else if ("Varios".equals(mp)) {
                // "Varios" needs mpDetalle. setSaleInvoiceNote later refuses to change the method
                // of such a sale.
                Assert.hasText(venta.getMpDetalle(), "Se deben expecificar los métodos de pago cuando la venta se realiza con varios método");
            }
            // Direct payment methods must cover the total; any excess is expected in cambio.
            Assert.isTrue(NumericUtils.gte(venta.getPago(), venta.getTotal()), "El pago debe ser mayor o igual que el total de la venta");
        }
        // These per-line checks also run for "Cancelado" sales, so any lines such a sale carries
        // must still have a positive quantity, price and amount and a non-negative discount.
        for (ProductoVentaDto producto : productos) {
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
        Map<Integer, ProductoDto> productosById = new HashMap<>();
        // Header tax JSON, written to venta.impuestosjson. It uses the same keys as each line's
        // JSON, so a key seen on several lines becomes one header entry.
        JSONObject impuestos = new JSONObject();
        // The per-line tax JSON is merged into one header object per tax key. The first line that
        // has a key copies its descriptors (s, pos, por, t, l). After that, only b (base) and v
        // (amount) are summed. For example, lines with b 100/v 16 and b 50/v 8 under the same key
        // give b 150/v 24.
        for (ProductoVentaDto producto : productos) {
            // Each product must exist. When it does not, the message can only use the code sent on
            // the line, because productoDb is null at that point.
            ProductoDto productoDb = dataContext.productoDao().findOne(toList(FilterFactory.eq("e.id", producto.getProductoId())));
            Assert.notNull(productoDb, "El producto no existe: " + producto.getProductoCodigo());
            productosById.put(productoDb.getId(), productoDb);
            // A line's impuestosJson must be JSON object text. Anything else throws from the
            // JSONObject constructor before any row is written.
            JSONObject pimpuestos = new JSONObject(producto.getImpuestosJson());
            for (String clave : pimpuestos.keySet()) {
                JSONObject pimpuesto = pimpuestos.getJSONObject(clave);
                // The header entry starts with b and v at zero, so the sums below handle the first
                // contributing line the same way as later ones.
                if (!impuestos.has(clave)) {
                    JSONObject impuesto = new JSONObject();
                    impuesto.put("b", NumericUtils.ZERO);
                    impuesto.put("s", pimpuesto.getString("s"));                    
                    impuesto.put("pos", pimpuesto.getInt("pos"));
                    impuesto.put("por", pimpuesto.getBigDecimal("por"));
                    impuesto.put("t", pimpuesto.getString("t"));
                    impuesto.put("l", pimpuesto.getBoolean("l"));
                    impuesto.put("v", NumericUtils.ZERO);
                    impuestos.put(clave, impuesto);
                }
                JSONObject impuesto = impuestos.getJSONObject(clave);
                impuesto.put("b", sumAmounts(impuesto.getBigDecimal("b"), pimpuesto.getBigDecimal("b")));
                impuesto.put("v", sumAmounts(impuesto.getBigDecimal("v"), pimpuesto.getBigDecimal("v")));
            }
            // A line with a positive tax total must bring its breakdown. Otherwise the header tax
            // JSON would not match the totals.
            if (NumericUtils.gtZero(producto.getImpuestos())) {
                Assert.isTrue(pimpuestos.length() > 0, "El producto trae impuestos pero no viene su desglose: " + productoDb.getDescripcion());
            }
            // A line that names an attribute entity must use one from its product's attribute
            // group. Entity 0 means no entity and is stored as null.
            if (producto.getEntidadId() > 0) {
                EntidadAtributoDto entidad = dataContext.atributoProductoDao().findOne(byId(producto.getEntidadId()));
                Assert.notNull(entidad, "La entidad de atributos no existe con el id proporcionado");
                Assert.isTrue(entidad.getGrupoId() == productoDb.getGrupoId(), "El grupo de atributos no coincide en el producto y entidad");
            }
        }
        CajaDto terminal = dataContext.cajaDao().findOne(byId(venta.getTerminalId()));
        Assert.notNull(terminal, "La terminal no existe con el id proporcionado");
        VentaCajaDto ventaCaja = null;
        // For "Pendiente", ventaCajaId is 0, so ventaCaja stays null and the header stores a null
        // ventacaja_id.
        if (venta.getVentaCajaId() > 0) {
            ventaCaja = dataContext.ventaCajaDao().findOne(toList(FilterFactory.eq("e.id", venta.getVentaCajaId())));
            Assert.notNull(ventaCaja, "La caja no ha sido abierta");
            // The session must still be open (no cierre) and of type 1, the type these sales and
            // returns accept.
            Assert.isNull(ventaCaja.getCierre(), "La caja ya fué cerrada");
            Assert.isTrue(ventaCaja.getTipo() == 1, "La venta se está asociando a una caja que no es para ventas");
            // Session and terminal must belong to the same branch, because the terminal's branch
            // picks the folio and the warehouse while the session id goes on the header and the
            // movements.
            Assert.isTrue(ventaCaja.getSucursalId() == terminal.getSucursalId(), "La sucursal de la terminal y de la caja son diferentes");
        }
        PersonaDto cliente = null;
        // A client is optional for non-credit sales. When one is given it must exist, and its id
        // fills cliente_id.
        if (venta.getClienteId() > 0) {
            cliente = dataContext.personaDao().findOne(toList(FilterFactory.eq("e.id", venta.getClienteId())));
            Assert.notNull(cliente, "El cliente no existe con el id proporcionado");
        }
        DomicilioFiscalDto domicilio = null;
        // A fiscal address is optional. When given, its id is checked through the persona DAO's
        // address lookup.
        if (venta.getDomicilioId() > 0) {
            domicilio = dataContext.personaDao().findDomicilio(byId(venta.getDomicilioId()));
            Assert.notNull(domicilio, "El domicilio no existe con el id proporcionado");
        }
        // No stock moves when entries are manual, when the sale is "Pendiente" or "Cancelado", or
        // when the __705__ flag is set. A pending remission gets its movements later, in
        // updateSaleInvoice.
        boolean modificarInventario = !asientosManuales && !"Pendiente".equals(venta.getMetodoPago()) && !"Cancelado".equals(venta.getMetodoPago()) && !dataContext.configuracionDao().getBoolean("__705__");
        // Stays 0 when no movements are made. It is only read inside the movement branch below.
        int almacenPredeterminadoId = 0;
        if (modificarInventario) {
            JSONObject almacenessucursales = dataContext.configuracionDao().getJsonObject("__707__");
            // The default warehouse is looked up per branch in the __707__ JSON, keyed by branch
            // id as a string. A missing key gives 0, which fails the assertion.
            almacenPredeterminadoId = almacenessucursales.optInt(Integer.toString(terminal.getSucursalId()), 0);
            Assert.isTrue(almacenPredeterminadoId > 0, "No existe almacén predeterminado de donde se toman los productos para venta");
        }
        // A null list means no remissions are converted. Each listed remission must be a pending
        // remission of the terminal's branch. The list is checked here, before the insert, and
        // updated only after the new sale exists.
        if (remisionesId != null) {
            for (int remisionId : remisionesId) {
                VentaDto remisionVenta = findSale(byId(remisionId));
                Assert.notNull(remisionVenta, "La remisión  no existe con el id proporcionado");
                Assert.isTrue(remisionVenta.isRemision(), "La remisión no es remisión");
                Assert.isTrue("Pendiente".equals(remisionVenta.getMetodoPago()), "La remisión  no se encuentra pendiente de pago");
                Assert.isTrue(remisionVenta.getSucursalId() == terminal.getSucursalId(), "La remisión pertenece a otra sucursal");
            }
        }
        TicketTemporalDto ticketTemporal = null;
        if (ticketId > 0) {
            ticketTemporal = dataContext.ticketTemporalDao().findOne(byId(ticketId));
            Assert.notNull(ticketTemporal, "El ticket temporal no existe con el id proporcionado");
        }
        if ("Pendiente".equals(venta.getMetodoPago())) {
            // A preventa (pending remission) can only be created from a temporary ticket that is
            // itself a remission.
            Assert.isTrue(ticketTemporal != null && ticketTemporal.isRemision(), "La preventa no se puede hacer para un ticket que no es de remision");
            Assert.isTrue(venta.isRemision(), "La preventa no se puede hacer si la terminal no es de remision");
        }
        List<ImpuestoDto> impuestosFactura = dataContext.impuestoDao().findByTipo("Factura");
        Map<String, ImpuestoDto> impuestosPorCodigo = new HashMap<>();
        for (ImpuestoDto impuesto : impuestosFactura) {
            impuestosPorCodigo.put(impuesto.getNombreUnico(), impuesto);
        }
        //insertar    
        int ventaIdi = ticketTemporal != null ? ticketTemporal.getId() : queryInt(Query.fromSequence(getConnectionProvider().getConnection(), "cofac_sequence"));
        // Using the ticket's creation date places the sale, and its folio period, at the moment
        // the ticket was opened. Without a ticket, the current time is used.
        Date ventaFecha = ticketTemporal != null ? ticketTemporal.getCreacion() : new Date();
        // A ticket's pair {folio, folioi} has the same shape that buildSaleRow returns. Without a
        // ticket, folios stays null until the locked block fills it.
        Object[] folios = ticketTemporal != null ? new Object[]{ticketTemporal.getFolio(), ticketTemporal.getFolioi()} : null;
        // True only for a ticket that had already reserved an integer folio. It marks the header
        // as a remission at a "Remisiones" terminal, and it later triggers the automatic
        // conversion.
        boolean existenFolios = ticketTemporal != null && ticketTemporal.getFolioi() > 0;
        // With no cashier given, the schema name is recorded as the cashier.
        String cajero = venta.getCajero() != null ? venta.getCajero() : getSchemaName();
        // Folio calculation and the header insert run under the static LOCK, so two sales started
        // in this JVM cannot both read the same maximum folioi before either is saved. The lock
        // only orders threads that share this class; it does not coordinate with other processes.
        synchronized (LOCK) {
            // A temporary ticket that already reserved a folio (folioi > 0) keeps it. Every other
            // case gets a fresh folio here, so folios is never null after this block.
            if (ticketTemporal == null || ticketTemporal.getFolioi() == 0) {
                // Because ventaFecha may be the ticket's creation date, a ticket opened in one
                // month and charged in the next takes its counter from the opening month when the
                // format restarts monthly.
                folios = buildSaleRow(terminal.getSucursalId(), terminal.getSucursalAlias(), ventaFecha, venta.isRemision());
            }
            // The status follows the method: "Pendiente" stays Pendiente, "Cancelado" becomes
            // Cancelada, and any other method gives Vigente. Those first two methods also get a
            // null fechapago. Branch 0 is written as null. The table fields parallevar,
            // entregadomicilio and mesa_id are filled only when a table id is given. ingreso_id
            // starts null and is set later by linkSaleToIncome.
            this.executeUpdate2(Query.insert(getConnectionProvider().getConnection(), "venta")
                    .addValue("id", ventaIdi)
                    .addValue("tipo", "Venta")
                    .addValue("fecha", ventaFecha)
                    .addValue("fechapago", (("Pendiente".equals(venta.getMetodoPago()) || "Cancelado".equals(venta.getMetodoPago())) ? null : new Date()))
                    .addValue("ventacaja_id", ventaCaja == null ? null : ventaCaja.getId())
                    .addValue("terminal_id", terminal.getId())
                    .addValue("sucursal_id", terminal.getSucursalId() == 0 ? null : terminal.getSucursalId())
                    .addValue("folio", folios[0])
                    .addValue("folioi", folios[1])
                    .addValue("remision", venta.isRemision() || (existenFolios && "Remisiones".equals(terminal.getTipo())))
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
                    .addValue("status", "Pendiente".equals(venta.getMetodoPago()) ? "Pendiente" : ("Cancelado".equals(venta.getMetodoPago()) ? "Cancelada" : "Vigente"))
                    .addValue("productos", productos.size())
                    .addValue("mpdetalle", venta.getMpDetalle())
                    .addValue("impuestosjson", impuestos.toString())
                    .addValue("devuelta_id", null)
                    .addValue("convertida_id", null)
                    .addValue("observaciones", StringUtils.trimToNull(venta.getObservaciones()))
                    .addValue("impresiones", 0)
                    .addValue("statusbanco", null)
                    .addValue("tipodocumento", null));
        }
        // Holds the id of the most recent top-level line inserted in this loop. It starts at 0.
        int ventaProductoPadreId = 0;
        for (ProductoVentaDto producto : productos) {
            // Both ids stay 0 for child lines and when stock is not modified, and 0 is stored as
            // null on the line.
            int movimientoSalidaId = 0;
            int movimientoVirtualId = 0;
            // In this list, padreId works as a flag. A line with 0 is a top-level line: it gets
            // the stock movement and becomes the parent for the lines after it. A line with 1 is a
            // child of the most recent top-level line. Children must therefore come after their
            // parent in the list. Child lines never move stock themselves; the parent's
            // subproductos JSON is passed to the movement instead.
            if (modificarInventario && producto.getPadreId() == 0) {
                //hacer la salida del producto del inventario
                ProductoMovimientoDto movimiento = new ProductoMovimientoDto();
                // Exits come from the branch's default warehouse, not from a warehouse chosen per
                // line.
                movimiento.setAlmacenId(almacenPredeterminadoId);
                movimiento.setProductoId(producto.getProductoId());
                movimiento.setEntidadId(producto.getEntidadId());
                // ventaCaja is non-null here, because inventory is only modified for payment
                // methods other than "Pendiente", and all of those required ventaCajaId > 0 and a
                // loaded open session above.
                movimiento.setVentaCajaId(ventaCaja.getId());
                // The movement's costo is the line's sale price.
                movimiento.setCosto(producto.getPrecio());
                movimiento.setCantidad(producto.getCantidad());
                // The observation carries the folio text, such as "Ticket: F-YYYY-03-00012".
                movimiento.setObservaciones("Ticket: " + folios[0]);
                JSONObject subproductos = null;
                // A blank extra gives no JSON. Otherwise extra must be a JSON object, and only its
                // subproductos member is passed on to the movement.
                JSONObject productosextra = StringUtils.isNotBlank(producto.getExtra()) ? new JSONObject(producto.getExtra()) : null;
                if (productosextra != null && productosextra.has("subproductos")) {
                    subproductos = productosextra.getJSONObject("subproductos");
                }
                // ids[0] is the exit movement and ids[1] the pending-delivery (virtual) movement.
                // Either one may be 0, and 0 is stored as null on the line.
                int ids[] = dataContext.productoMovimientoDao().applyMovement(movimiento, subproductos, true, true);
                movimientoSalidaId = ids[0];
                movimientoVirtualId = ids[1];
            }
            // The line id is drawn after the movement is applied, so both movement ids go into
            // this single insert.
            int ventaProductoId = queryInt(Query.fromSequence(getConnectionProvider().getConnection(), "cofac_sequence"));
            // descripcion is trimmed to null when blank. findSaleProducts then falls back to the
            // product's description through coalesce.
            this.executeUpdate2(Query.insert(getConnectionProvider().getConnection(), "productoventa")
                    .addValue("id", ventaProductoId)
                    .addValue("venta_id", ventaIdi)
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
                    .addValue("movimiento_id", movimientoSalidaId == 0 ? null : movimientoSalidaId)
                    .addValue("virtual_id", movimientoVirtualId == 0 ? null : movimientoVirtualId)
                    .addValue("padre_id", producto.getPadreId() == 1 ? ventaProductoPadreId : null)
                    .addValue("devuelto_id", null)
                    .addValue("extra", producto.getExtra()));
            // Only a top-level line updates the parent id, so every following padreId == 1 line
            // points to it until the next top-level line.
            if (producto.getPadreId() == 0) {
                ventaProductoPadreId = ventaProductoId;
            }
        }
        // The converted remissions were checked before the insert. They are cancelled only after
        // the new sale exists, so convertida_id can point to it. A "Cancelado" sale leaves them
        // untouched.
        if (remisionesId != null && !"Cancelado".equals(venta.getMetodoPago())) {
            // Each listed remission is cancelled and pointed at this sale. Its observaciones text
            // is replaced, not appended, with a note naming the new folio. The note says
            // "Remisión" when the new ticket is itself a remission.
            for (int remisionId : remisionesId) {
                this.executeUpdate2(Query.update(getConnectionProvider().getConnection(), "venta")
                        .addValue("status", "Cancelada")
                        .addValue("convertida_id", ventaIdi)
                        .addValue("observaciones", (venta.isRemision() ? "Se convirtió en la Remisión: " : "Se convirtió en la Venta: ") + folios[0])
                        .add(eq("id", remisionId)));
            }
        }
        if ("Crédito".equals(venta.getMetodoPago())) {
            // The charge concept uses the folio text, such as "Ticket F-YYYY-03-00012". Its date
            // is ventaFecha, which is the ticket's creation date when a ticket was used.
            dataContext.cuentaPorCobrarDao().registerCharge(ventaIdi, ventaFecha, "Ticket " + folios[0].toString(), null);
        }
        // The temporary ticket is deleted only after the sale and its lines exist, because the
        // sale reused the ticket's id, date and folio.
        if (ticketTemporal != null) {
            dataContext.ticketTemporalDao().cancelTemporaryTicket(ticketTemporal.getId());
        }
        // A non-remission sale made from a ticket with a reserved folio at a "Remisiones" terminal
        // was stored above as a remission, and it is copied here into a separate sale. The value
        // returned below is still ventaIdi, the row the conversion marks Cancelada.
        if (existenFolios && "Remisiones".equals(terminal.getTipo()) && !venta.isRemision()) {
            convertRemisionToSale(ventaIdi);
        }
        return ventaIdi;
    }

    /**
     * Creates the stock exit after the fact for one sold line that has none. The line must be a
     * top-level Kit/Receta or Paquete line whose product is not kept in inventory. The exit comes
     * from the default warehouse of the sale's branch, and the new movement ids are written back
     * onto the line.
     */
    @Override
    public void cancelSaleInvoice(int id) {
        Assert.isTrue(id > 0, "El id es requerido");
        ProductoVentaDto ventaProducto = findSaleProduct(byId(id));
        Assert.notNull(ventaProducto, "El producto vendido no existe para el id proporcionado");
        // Together, these three checks stop the method from moving stock twice for one line and
        // from moving a child line of a package.
        Assert.isTrue(ventaProducto.getMovimientoId() == 0, "El producto vendido generó su movimiento de salida");
        Assert.isTrue(ventaProducto.getVirtualId() == 0, "El producto vendido generó un movimiento de producto pendiente de entregar");
        Assert.isTrue(ventaProducto.getPadreId() == 0, "No se generan movimientos de inventario de subproductos de un paquete");
        ProductoDto producto = dataContext.productoDao().findOne(byId(ventaProducto.getProductoId()));
        Assert.isTrue("Kit/Receta".equals(producto.getTipo()) || "Paquete".equals(producto.getTipo()), "El producto de la venta debe ser de tipo Kit/Receta o Paquete");
        Assert.isTrue(!producto.isInventario(), "El producto si se lleva en inventario: " + producto.getDescripcion());
        // The sale must be settled and not cancelled. A pending remission gets its movements from
        // updateSaleInvoice instead.
        VentaDto venta = findSale(byId(ventaProducto.getVentaId()));
        Assert.isTrue(!"Pendiente".equals(venta.getMetodoPago()), "La venta está como pendiente");
        Assert.isTrue(!"Cancelado".equals(venta.getMetodoPago()), "La venta está cancelada");
        // This is the same __705__ switch as in the insert, but here a set flag makes the method
        // refuse instead of quietly skipping.
        Assert.isTrue(!dataContext.configuracionDao().getBoolean("__705__"), "Los movimientos de inventario están deshabilitado");
        JSONObject almacenessucursales = dataContext.configuracionDao().getJsonObject("__707__");
        // The warehouse is looked up by the sale's branch id as a string, with "0" for the main
        // branch.
        int almacenPredeterminadoId = almacenessucursales.optInt(Integer.toString(venta.getSucursalId()), 0);
        Assert.isTrue(almacenPredeterminadoId > 0, "No existe almacén predeterminado de donde se toman los productos para venta");
        ProductoMovimientoDto movimiento = new ProductoMovimientoDto();
        // The movement is dated at the original sale date, not now.
        movimiento.setFecha(venta.getFecha());
        movimiento.setAlmacenId(almacenPredeterminadoId);
        movimiento.setProductoId(ventaProducto.getProductoId());
        movimiento.setEntidadId(ventaProducto.getEntidadId());
        // The movement is tied to the sale's own cash session, and its cost is the line's sale
        // price.
        movimiento.setVentaCajaId(venta.getVentaCajaId());
        movimiento.setCosto(ventaProducto.getPrecio());
        movimiento.setCantidad(ventaProducto.getCantidad());
        movimiento.setObservaciones("Ticket: " + venta.getFolio());
        JSONObject subproductos = null;
        JSONObject productosextra = StringUtils.isNotBlank(ventaProducto.getExtra()) ? new JSONObject(ventaProducto.getExtra()) : null;
        if (productosextra != null && productosextra.has("subproductos")) {
            subproductos = productosextra.getJSONObject("subproductos");
        }
        int ids[] = dataContext.productoMovimientoDao().applyMovement(movimiento, subproductos, true, true);
        // At least one movement must come out. Otherwise the line would still look as if it never
        // moved stock.
        Assert.isTrue(ids[0] > 0 || ids[1] > 0, "No se generó movimiento de salida ni virtual");
        this.executeUpdate2(Query.update(getConnectionProvider().getConnection(), "productoventa")
                .addValue("movimiento_id", ids[0] == 0 ? null : ids[0])
                .addValue("virtual_id", ids[1] == 0 ? null : ids[1])
                .add(eq("id", id)));
    }

    /**
     * Settles a pending remission. It stores the payment data on the header, switches the status
     * to Vigente, makes the stock exits that insertSaleWithOptions skipped for "Pendiente", and
     * registers a receivable charge when the remission is settled on credit. Subtotal and total
     * are not changed here.
     */
    @Override
    public void updateSaleInvoice(int ventaId, int ventaCajaId, BigDecimal pago, BigDecimal cambio, String moneda, BigDecimal montoUsd, String metodoPago, String documento, String documentoDos, String documentoTres, String mpDetalle) {
        VentaDto venta = this.findSale(byId(ventaId));
        Assert.notNull(venta, "La remisión no existe con el id proporcionado");
        Assert.isTrue(venta.isRemision(), "La venta no es remisión");
        // The remission must be pending in both status and method, which is how
        // insertSaleWithOptions stores a "Pendiente" remission.
        Assert.isTrue("Pendiente".equals(venta.getStatus()), "La remisión no se encuentra pendiente");
        Assert.isTrue("Pendiente".equals(venta.getMetodoPago()), "La remisión no se encuentra pendiente de pago");
        // The session passed in is attached to the header, since a pending remission was stored
        // without one. Its branch picks the default warehouse.
        VentaCajaDto ventaCaja = dataContext.ventaCajaDao().findOne(toList(FilterFactory.eq("e.id", ventaCajaId)));
        Assert.notNull(ventaCaja, "La caja es inválida");
        Assert.isNull(ventaCaja.getCierre(), "La caja ya fué cerrada");
        Assert.isTrue(ventaCaja.getTipo() == 1, "La venta se está asociando a una caja que no es para ventas");
        Assert.notNull(pago, "El pago es inválido");
        Assert.notNull(cambio, "El cambio es inválido");
        // cambio must be non-negative. pago only has to be non-null.
        Assert.isTrue(NumericUtils.gteZero(cambio), "El cambio debe ser mayor o igual que cero");
        Assert.hasText(moneda, "La moneda es requerida");
        Assert.notNull(montoUsd, "El monto en dolares es inválido");
        Assert.hasText(metodoPago, "El método de pago es inválido");
        // The new method cannot be "Pendiente", because the remission is being taken out of that
        // state.
        Assert.isTrue(!"Pendiente".equals(metodoPago), "El método de pago no puede ser pendiente");
        // Here only __705__ can stop the movements. There is no manual-entries option as in the
        // insert.
        boolean modificarInventario = !dataContext.configuracionDao().getBoolean("__705__");
        int almacenPredeterminadoId = 0;
        if (modificarInventario) {
            JSONObject almacenessucursales = dataContext.configuracionDao().getJsonObject("__707__");
            almacenPredeterminadoId = almacenessucursales.optInt(Integer.toString(ventaCaja.getSucursalId()), 0);
            Assert.isTrue(almacenPredeterminadoId > 0, "No existe almacén predeterminado de donde se toman los productos para venta");
        }
        //guardar el pago y los totales
        this.executeUpdate2(Query.update(getConnectionProvider().getConnection(), "venta")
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
                .add(eq("id", venta.getId())));
        //insertar los movimientos
        if (modificarInventario) {
            // All lines of the remission are moved, each linked back through movimiento_id and
            // virtual_id.
            for (ProductoVentaDto ventaProducto : findSaleProducts(eqOrNull("e.venta_id", venta.getId()), null, -1, -1)) {
                //hacer la salida del producto del inventario
                ProductoMovimientoDto movimiento = new ProductoMovimientoDto();
                // Every line reads the same default warehouse, the one for the session's branch.
                movimiento.setAlmacenId(almacenPredeterminadoId);
                movimiento.setProductoId(ventaProducto.getProductoId());
                movimiento.setEntidadId(ventaProducto.getEntidadId());
                movimiento.setVentaCajaId(ventaCaja.getId());
                movimiento.setCosto(ventaProducto.getPrecio());
                movimiento.setCantidad(ventaProducto.getCantidad());
                // The observation uses the folio text already stored on the remission, because no
                // new folio is issued when it is settled.
                movimiento.setObservaciones("Ticket: " + venta.getFolio());
                JSONObject subproductos = null;
                JSONObject productosextra = StringUtils.isNotBlank(ventaProducto.getExtra()) ? new JSONObject(ventaProducto.getExtra()) : null;
                if (productosextra != null && productosextra.has("subproductos")) {
                    subproductos = productosextra.getJSONObject("subproductos");
                }
                int ids[] = dataContext.productoMovimientoDao().applyMovement(movimiento, subproductos, true, true);
                int movimientoSalidaId = ids[0];
                int movimientoVirtualId = ids[1];
                // The movement ids on each line are overwritten with the new ones, with 0 stored
                // as null.
                this.executeUpdate2(Query.update(getConnectionProvider().getConnection(), "productoventa")
                        .addValue("movimiento_id", movimientoSalidaId == 0 ? null : movimientoSalidaId)
                        .addValue("virtual_id", movimientoVirtualId == 0 ? null : movimientoVirtualId)
                        .add(eq("id", ventaProducto.getId())));
            }
        }
        // A remission settled on credit gets its receivable charge only now, dated at the
        // remission's original date.
        if ("Crédito".equals(metodoPago)) {
            dataContext.cuentaPorCobrarDao().registerCharge(venta.getId(), venta.getFecha(), "Ticket " + venta.getFolio(), null);
        }
    }

    /**
     * Changes the payment method of a current, uninvoiced sale or remission, and moves the
     * receivable charge to match. A charge is cancelled when leaving "Crédito" and registered when
     * entering it.
     */
    @Override
    public void setSaleInvoiceNote(int ventaId, String metodoPago) {
        VentaDto venta = findSale(byId(ventaId));
        Assert.notNull(venta, "La venta o remisión no existe con el id proporcionado");
        Assert.isTrue("Vigente".equals(venta.getStatus()), "La venta o remisión no se encuentra en status Vigente");
        Assert.isTrue(!"Varios".equals(venta.getMetodoPago()), "Las ventas con varios métodos de pago no se permiten modificar");
        // isDiff must report the two methods as different, so setting the same method again is
        // refused.
        Assert.isTrue(isDiff(venta.getMetodoPago(), metodoPago), "El método de pago no es diferente del actual");
        Assert.isTrue(venta.getIngresoId() == 0, "La venta ya fué facturada");
        // The sale's session is loaded here, and the check below reads its cierre only when the
        // current method is not check, transfer or credit card.
        VentaCajaDto ventaCaja = dataContext.ventaCajaDao().findOne(toList(FilterFactory.eq("e.id", venta.getVentaCajaId())));
        // After the cash session is closed, only sales whose current method is check, transfer or
        // credit card may change. Any other method requires the session to still be open.
        Assert.isTrue(PaymentCatalog.CHECK.getDescription().equals(venta.getMetodoPago()) || PaymentCatalog.TRANSFER.getDescription().equals(venta.getMetodoPago()) || PaymentCatalog.CREDIT_CARD.getDescription().equals(venta.getMetodoPago()) || ventaCaja.getCierre() == null, "No se puede modificar el método de pago por que la caja ya fué cerrada");
        this.executeUpdate2(Query.update(getConnectionProvider().getConnection(), "venta")
                .addValue("metodopago", metodoPago)
                .add(eq("id", venta.getId())));
        // The old credit charge is cancelled before any new one is registered, so a sale never
        // carries two charges. Going from credit to credit is already blocked by the isDiff check
        // above.
        if ("Crédito".equals(venta.getMetodoPago())) {
            // The account is found by the sale's id. When there is no account, there is nothing to
            // cancel.
            CuentaPorCobrarDto cuentaPorCobrar = dataContext.cuentaPorCobrarDao().findOne(eqOrNull("e.venta_id", venta.getId()));
            if (cuentaPorCobrar != null) {
                dataContext.cuentaPorCobrarDao().cancelCharge(cuentaPorCobrar.getId());
            }
        }
        if ("Crédito".equals(metodoPago)) {
            // The new charge is dated at the sale date, not at the moment of the change.
            dataContext.cuentaPorCobrarDao().registerCharge(venta.getId(), venta.getFecha(), "Ticket " + venta.getFolio(), null);
        }
    }

    /**
     * Changes the client of a current, uninvoiced sale or remission. For credit sales, the
     * receivable charge is cancelled and registered again so that it follows the new client.
     */
    @Override
    public void setSaleInvoiceStatus(int ventaId, int clienteId) {
        VentaDto venta = findSale(byId(ventaId));
        Assert.notNull(venta, "La venta o remisión no existe con el id proporcionado");
        Assert.isTrue("Vigente".equals(venta.getStatus()), "La venta o remisión no se encuentra en status Vigente");
        Assert.isTrue(venta.getClienteId() != clienteId, "El cliente no es diferente del actual");
        Assert.isTrue(venta.getIngresoId() == 0, "La venta ya fué facturada");
        // A clienteId of 0 or less writes a null cliente_id.
        this.executeUpdate2(Query.update(getConnectionProvider().getConnection(), "venta")
                .addValue("cliente_id", clienteId > 0 ? clienteId : null)
                .add(eq("id", venta.getId())));
        // For credit sales the charge is cancelled and registered again after the update, so the
        // new charge is only registered once the row already holds the new client.
        if ("Crédito".equals(venta.getMetodoPago())) {
            CuentaPorCobrarDto cuentaPorCobrar = dataContext.cuentaPorCobrarDao().findOne(eqOrNull("e.venta_id", venta.getId()));
            if (cuentaPorCobrar != null) {
                dataContext.cuentaPorCobrarDao().cancelCharge(cuentaPorCobrar.getId());
            }
            dataContext.cuentaPorCobrarDao().registerCharge(venta.getId(), venta.getFecha(), "Ticket " + venta.getFolio(), null);
        }
    }

    /**
     * Copies a settled remission into a new non-remission sale with its own folio. The line
     * movements, service orders and any receivable move to the copy, and the remission is
     * cancelled. Returns the id of the new sale.
     */
    @Override
    public int convertRemisionToSale(int remisionId) {
        VentaDto remision = findSale(byId(remisionId));
        Assert.notNull(remision, "La remisión no existe con el id proporcionado");
        Assert.isTrue(remision.isRemision(), "La venta no es remisión");
        Assert.isTrue(remision.getDevueltaId() == 0, "La remisión fué devuelta, no se puede convertir a venta");
        // Both the status and the method must be settled. A pending remission must first go
        // through updateSaleInvoice.
        Assert.isTrue(!"Pendiente".equals(remision.getStatus()), "La remisión se encuentra pendiente");
        Assert.isTrue(!"Cancelada".equals(remision.getStatus()), "La remisión se encuentra cancelada");
        Assert.isTrue(!"Pendiente".equals(remision.getMetodoPago()), "La remisión se encuentra pendiente de pago");
        // Lines are read in id order, so a parent line, inserted before its children, is copied
        // before them. The padre_id assertion below depends on this.
        List<ProductoVentaDto> ventaProductos = findSaleProducts(eqOrNull("e.venta_id", remision.getId()), toList(asc("e.id")), -1, -1);
        //crear la venta, con los datos de la remision
        JSONObject impuestos = new JSONObject(remision.getImpuestosJson());
        JSONObject nuevosImpuestos = new JSONObject();
        for (String nombre : impuestos.keySet()) {
            JSONObject impuesto = impuestos.getJSONObject(nombre);
            nuevosImpuestos.put(nombre, impuesto.optBigDecimal("v", NumericUtils.ZERO));
        }
        // The new id is drawn before the lock, so the lock spans only the folio read and the
        // header insert.
        int ventaId = queryInt(Query.fromSequence(getConnectionProvider().getConnection(), "cofac_sequence"));
        // The folio is read and inserted under the static LOCK, as in the sale insert.
        Object[] rowVenta;
        synchronized (LOCK) {
        // remision false puts the folio in the sale series. The period comes from the remission's
        // date, so a remission converted in a later month gets a counter from its own month when
        // the format restarts monthly.
        rowVenta = buildSaleRow(remision.getSucursalId(), remision.getSucursalAlias(), remision.getFecha(), false);
        // Totals, payment data, bank status and document type are copied as they are. The copy
        // gets remision false, status Vigente, impresiones 0, no invoice, and a convertida_id
        // pointing back at the remission. The remission is then pointed forward at the copy, so
        // the two rows reference each other.
        this.executeUpdate2(Query.insert(getConnectionProvider().getConnection(), "venta")
                .addValue("id", ventaId)
                .addValue("tipo", remision.getTipo())
                .addValue("fecha", remision.getFecha())
                .addValue("ventacaja_id", remision.getVentaCajaId())
                .addValue("terminal_id", remision.getTerminalId())
                .addValue("sucursal_id", remision.getSucursalId() == 0 ? null : remision.getSucursalId())
                .addValue("folio", rowVenta[0])
                .addValue("folioi", rowVenta[1])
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
                .addValue("tipodocumento", remision.getTipoDocumento()));
        }
        //insertar los productos de la venta 
        Map<Integer, Integer> productosRemisionIdVentaId = new HashMap<>();
        // productosRemisionIdVentaId maps old line ids to new ones, so the copied children point
        // to the copied parent.
        for (ProductoVentaDto remisionProducto : ventaProductos) {
            if (remisionProducto.getPadreId() > 0) {
                Assert.isTrue(productosRemisionIdVentaId.containsKey(remisionProducto.getPadreId()), "No se ha convertido la relación padre de un producto");
            }
            // The new id is mapped before the insert, so any later line whose padre_id is this
            // line finds the copied parent's id.
            int ventaProductoId = queryInt(Query.fromSequence(getConnectionProvider().getConnection(), "cofac_sequence"));
            productosRemisionIdVentaId.put(remisionProducto.getId(), ventaProductoId);
            // The copy takes over the old line's movement ids, and the following update clears
            // them on the remission's line, so each movement stays linked to one line. descripcion
            // is copied as read, which is the coalesced value, so a line that relied on the
            // product's text now stores that text.
            this.executeUpdate2(Query.insert(getConnectionProvider().getConnection(), "productoventa")
                    .addValue("id", ventaProductoId)
                    .addValue("venta_id", ventaId)
                    .addValue("producto_id", remisionProducto.getProductoId())
                    .addValue("descripcion", remisionProducto.getDescripcion())
                    .addValue("cantidad", remisionProducto.getCantidad())
                    .addValue("precio", remisionProducto.getPrecio())
                    .addValue("importe", remisionProducto.getImporte())
                    .addValue("descuento", remisionProducto.getDescuento())
                    .addValue("impuestos", remisionProducto.getImpuestos())
                    .addValue("total", remisionProducto.getTotal())
                    .addValue("impuestosjson", remisionProducto.getImpuestosJson())
                    .addValue("entidad_id", remisionProducto.getEntidadId() == 0 ? null : remisionProducto.getEntidadId())
                    .addValue("movimiento_id", remisionProducto.getMovimientoId() == 0 ? null : remisionProducto.getMovimientoId())
                    .addValue("virtual_id", remisionProducto.getVirtualId() == 0 ? null : remisionProducto.getVirtualId())
                    .addValue("padre_id", remisionProducto.getPadreId() > 0 ? productosRemisionIdVentaId.get(remisionProducto.getPadreId()) : null)
                    .addValue("devuelto_id", null)
                    .addValue("extra", remisionProducto.getExtra()));
            //quitar el movimiento del producto
            this.executeUpdate2(Query.update(getConnectionProvider().getConnection(), "productoventa")
                    .addValue("movimiento_id", null)
                    .addValue("virtual_id", null)
                    .add(eq("id", remisionProducto.getId())));
        }
        //cancelar la remision
        StringBuilder mensaje = new StringBuilder(StringUtils.trimToEmpty(remision.getObservaciones()));
        // The existing note gets ". " added unless it already ends with a dot. So "Nota" becomes
        // "Nota. Se convirtió…", and "Nota." becomes "Nota.Se convirtió…".
        if (mensaje.length() > 0 && !StringUtils.endsWith(mensaje.toString(), ".")) {
            mensaje.append(". ");
        }
        mensaje.append("Se convirtió en la Venta: " + rowVenta[0]);
        // The remission keeps no bank status or document type; those now live only on the new
        // sale.
        this.executeUpdate2(Query.update(getConnectionProvider().getConnection(), "venta")
                .addValue("status", "Cancelada")
                .addValue("convertida_id", ventaId)
                .addValue("observaciones", mensaje.toString())
                .addValue("statusbanco", null)
                .addValue("tipodocumento", null)
                .add(eq("id", remision.getId())));
        // Service orders that pointed to the remission are moved to the new sale.
        this.executeUpdate2(Query.update(getConnectionProvider().getConnection(), "ordenservicio")
                .addValue("venta_id", ventaId)
                .add(eq("venta_id", remisionId)));
        // Only remissions with a bank status carry a receivable. It is moved to the new sale, and
        // each payment's tax JSON is re-keyed from movimientoLabel(pago) to the new sale's key, so
        // later reports find the amounts under the sale.
        if (remision.getStatusBanco() != null) {
            CuentaPorCobrarDto cuentaPorCobrar = dataContext.cuentaPorCobrarDao().findOne(eqOrNull("e.venta_id", remision.getId()));
            if (cuentaPorCobrar != null) {
                // Payments are read before the account is moved. The filter uses the account id,
                // which does not change.
                List<CuentaPorCobrarMovimientoDto> pagos = dataContext.cobroRealizadoDao().listCobros(eqOrNull("e.cuenta_id", cuentaPorCobrar.getId()), null, -1, -1);
                // The account now belongs to the new sale, and its concept is rewritten with the
                // new folio text.
                this.executeUpdate2(Query.update(getConnectionProvider().getConnection(), "cuentaporcobrar")
                        .addValue("venta_id", ventaId)
                        .addValue("concepto", "Ticket " + rowVenta[0].toString())
                        .add(eq("id", cuentaPorCobrar.getId())));
                for (CuentaPorCobrarMovimientoDto pago : pagos) {
                    // Each payment's cobro is loaded by its id, and its impuestosMxn must be JSON
                    // object text.
                    CobroRealizadoDto cobro = dataContext.cobroRealizadoDao().findOne(byId(pago.getCobroRealizadoId()));
                    JSONObject impuestosCobro = new JSONObject(cobro.getImpuestosMxn());
                    JSONObject impuesto = impuestosCobro.optJSONObject(movimientoLabel(pago));
                    if (impuesto != null) {
                        impuestosCobro.remove(movimientoLabel(pago));
                        // The new key comes from ventaOrIngresoId(0, ventaId). Payments that have
                        // no entry under the old key are left untouched.
                        impuestosCobro.put(ventaOrIngresoId(0, ventaId), impuesto);
                        this.executeUpdate2(Query.update(getConnectionProvider().getConnection(), "cobrorealizado")
                                .addValue("impuestosmxn", impuestosCobro.toString())
                                .add(eq("id", cobro.getId())));
                    }
                }
            }
        }
        return ventaId;
    }

    /**
     * Creates a return ticket ("Devolución") for some lines of a current sale and returns its id.
     * Real quantities go back to stock in almacenId at the weighted cost of the original exits.
     * Pending quantities are taken off the virtual movement. The ticket's totals are rebuilt from
     * the returned lines, and credit returns are applied against the sale's receivable.
     */
    @Override
    public int returnSaleItems(int saleId, List<DevolverSupport> devoluciones, String metodoPago, int terminalId, int ventaCajaId, int almacenId) {
        Assert.isTrue(saleId > 0, "El id de la venta que se está devolviendo es inválido");
        Assert.notEmpty(devoluciones, "El listado de productos a devolver está vacío");
        Assert.hasText(metodoPago, "El método de pago es inválido");
        Assert.isTrue(terminalId > 0, "El id de la terminal es inválido");
        Assert.isTrue(ventaCajaId > 0, "El id de la venta de caja es inválido");
        VentaDto venta = this.findSale(toList(FilterFactory.eq("e.id", saleId)));
        Assert.notNull(venta, "La venta no existe con el id proporcionado");
        // A return ticket cannot itself be returned, and the sale must be Vigente.
        Assert.isTrue("Venta".equals(venta.getTipo()), "No se puede devolver por que el ticket es de devolución");
        Assert.isTrue("Vigente".equals(venta.getStatus()), "La ticket está cancelada");
        Assert.isTrue(!"Pendiente".equals(venta.getMetodoPago()), "La remisión está pendiente de pago no se puede devolver");
        // The refund must use the same kind of payment as the sale: credit sales return on credit,
        // and paid sales never do.
        if ("Crédito".equals(venta.getMetodoPago())) {
            Assert.isTrue("Crédito".equals(metodoPago), "El método de pago de la devolución debe ser crédito pues la venta fué a crédito");
        } else {
            Assert.isTrue(!"Crédito".equals(metodoPago), "El método de pago de la devolución no debe ser crédito pues la venta fué pagada");
        }
        // One timestamp serves for the day-limit check, the ticket date and payment date, the
        // folio period and the credit charge.
        Date ventaFecha = new Date();
        // __715__ is the limit in days for returns, and 0 or less turns returns off. The limit is
        // checked against the day of the return, not the day the sale was paid.
        int numeroDiasDevolucion = dataContext.configuracionDao().getInt("__715__");
        Assert.isTrue(numeroDiasDevolucion > 0, "La devolución se encuentra desactivada, incremente los días permitidos para devolver");
        // With __715__ set to 30, a difference of 30 days passes and 31 fails.
        Assert.isTrue(getDatesDifferenceInDays(venta.getFecha(), ventaFecha) <= numeroDiasDevolucion, "El límite de días para devolver la venta ha terminado");
        //validar los importes y cantidades a devolver
        List<ProductoVentaPorDevolverSupport> todoProductosVenta = this.buildReturnableProducts(venta);
        // The map is keyed by line id, so every entry in devoluciones must name a line of this
        // sale.
        Map<Integer, ProductoVentaPorDevolverSupport> todoProductosVentaMap = todoProductosVenta.stream().collect(Collectors.toMap(e -> e.getId(), e -> e));
        for (DevolverSupport devolverProducto : devoluciones) {
            Assert.isTrue(devolverProducto.getId() > 0, "El id de algún producto es inválido");
            // The request objects are modified in place: their real and virtual values pass
            // through safeBg before any comparison, and the later loop reads the same objects.
            devolverProducto.setReal(NumericUtils.safeBg(devolverProducto.getReal()));
            devolverProducto.setVirtual(NumericUtils.safeBg(devolverProducto.getVirtual()));
            // Each entry must return something, either real (delivered) or virtual (pending
            // delivery) quantity.
            Assert.isTrue(NumericUtils.gtZero(devolverProducto.getReal()) || NumericUtils.gtZero(devolverProducto.getVirtual()), "No hay cantidad a devolver de un producto");
            ProductoVentaPorDevolverSupport ventaProducto = todoProductosVentaMap.get(devolverProducto.getId());
            Assert.notNull(ventaProducto, "Algún producto no fué utilizado en la venta original con el id: " + devolverProducto.getId());
            // Packages and menus cannot be returned as a whole, only their component lines.
            Assert.isTrue(!"Paquete".equals(ventaProducto.getProductoTipo()) && !"Menu".equals(ventaProducto.getProductoTipo()), "No se pueden devolver paquetes o menus");
            if (NumericUtils.gtZero(devolverProducto.getReal())) {
                // For example, with 3 delivered units open, asking to return 4 real fails, and the
                // message shows both amounts formatted.
                Assert.isTrue(NumericUtils.lte(devolverProducto.getReal(), ventaProducto.getReal()), "La cantidad a devolver real (" + FormUtils.formatAmount(devolverProducto.getReal()) + ") es mayor a la cantidad disponible (" + FormUtils.formatAmount(ventaProducto.getReal()) + ") para el producto: " + ventaProducto.getProductoDescripcion());
            }
            if (NumericUtils.gtZero(devolverProducto.getVirtual())) {
                Assert.isTrue(NumericUtils.lte(devolverProducto.getVirtual(), ventaProducto.getVirtual()), "La cantidad a devolver pendiente de entregar (" + FormUtils.formatAmount(devolverProducto.getVirtual()) + ") es mayor a la cantidad disponible (" + FormUtils.formatAmount(ventaProducto.getVirtual()) + ") para el producto: " + ventaProducto.getProductoDescripcion());
            }
            // A discounted line must be returned in full, meaning real plus virtual requested
            // equals real plus virtual still available. Otherwise the discount could not be split.
            if (NumericUtils.gtZero(ventaProducto.getDescuento())) {
                Assert.isTrue(NumericUtils.eq(bgAdd(ventaProducto.getReal(), ventaProducto.getVirtual()), bgAdd(devolverProducto.getReal(), devolverProducto.getVirtual())), String.format("El producto %s tiene un descuento aplicado, se debe devolver todo", ventaProducto.getProductoDescripcion()));
            }
            // Returning real quantity puts stock back, so it needs a warehouse and a product
            // tracked in inventory. Perishables also need an expiry date.
            if (NumericUtils.gtZero(devolverProducto.getReal())) {
                Assert.isTrue(almacenId > 0, "Al devolver producto se requiere el almacén de reingreso");
                Assert.isTrue(ventaProducto.isProductoInventario(), "El producto no se puede devolver por que no se lleva en inventario: " + ventaProducto.getProductoDescripcion());
                // A perishable line needs the caducidad sent on the request, which becomes the
                // expiry date of the re-entered lot.
                Assert.isTrue(!ventaProducto.isProductoPerecedero() || devolverProducto.getCaducidad() != null, "El producto es perecedero y no tiene fecha de caducidad: " + ventaProducto.getProductoDescripcion());
            }
        }
        // The terminal is only read for its id and branch on the return header.
        CajaDto terminal = dataContext.cajaDao().findOne(byId(terminalId));
        Assert.notNull(terminal, "La terminalno existe con el id proporcionado");
        VentaCajaDto ventaCaja = dataContext.ventaCajaDao().findOne(toList(FilterFactory.eq("e.id", ventaCajaId)));
        Assert.notNull(ventaCaja, "La caja no ha sido abierta");
        Assert.isNull(ventaCaja.getCierre(), "La caja ya fué cerrada");
        Assert.isTrue(ventaCaja.getTipo() == 1, "La devolución se está asociando a una caja que no es para ventas");
        // Unlike the insert, there is no cashier parameter, so the schema name is stored as the
        // cashier.
        String cajero = getSchemaName();
        //convertir los productos devueltos en un ticket de devolucion
        Map<String, BigDecimal> baseImpuestoProductoVenta = new HashMap<>();
        Map<String, BigDecimal> importeImpuestoProductoVenta = new HashMap<>();
        // Running header totals. The return's total is derived from them after the loop.
        BigDecimal subtotalVenta = NumericUtils.ZERO;
        BigDecimal descuentoVenta = NumericUtils.ZERO;
        BigDecimal impuestoVenta = NumericUtils.ZERO;
        // One ReportRow per requested return, in request order. The insert loop reads them back in
        // that order.
        List<ReportRow> devolucionesReport = new ArrayList<>();
        for (DevolverSupport devolucion : devoluciones) {
            ProductoVentaPorDevolverSupport ventaProducto = todoProductosVentaMap.get(devolucion.getId());
            // The ReportRow fields carry the returned line as follows: sequence = original line
            // id, count = product id, label = description, subtotal = real qty, tax = virtual qty,
            // discount = total qty, shipping = unit price, grandTotal = line discount, quantity =
            // entity id, issueDate = expiry date. Later, unitPrice = amount, balance = taxes, rate
            // = total, and reference = tax JSON.
            ReportRow devolucionReport = new ReportRow(this);
            devolucionReport.sequence = devolucion.getId();
            devolucionReport.count = ventaProducto.getProductoId();
            devolucionReport.label = ventaProducto.getProductoDescripcion();
            devolucionReport.subtotal = devolucion.getReal();
            devolucionReport.tax = devolucion.getVirtual();
            devolucionReport.discount = bgAdd(devolucionReport.subtotal, devolucionReport.tax);
            devolucionReport.shipping = ventaProducto.getPrecio();
            devolucionReport.grandTotal = ventaProducto.getDescuento();
            devolucionReport.quantity = ventaProducto.getEntidadId();
            devolucionReport.issueDate = devolucion.getCaducidad();
            devolucionesReport.add(devolucionReport);
            // When the returned quantity equals the quantity sold, the original amounts and tax
            // JSON are copied exactly, which avoids rounding drift on a full return.
            if (NumericUtils.eq(devolucionReport.discount, ventaProducto.getVendido())) {
                devolucionReport.unitPrice = ventaProducto.getImporte();
                devolucionReport.balance = ventaProducto.getImpuestos();
                devolucionReport.rate = ventaProducto.getTotal();
                devolucionReport.reference = ventaProducto.getImpuestosJson();
                // A full return adds the line's original b and v for each tax to the header sums,
                // without recalculating them.
                JSONObject productoImpuestos = new JSONObject(ventaProducto.getImpuestosJson());
                for (String impuestoId : productoImpuestos.keySet()) {
                    JSONObject impuestoProducto = productoImpuestos.getJSONObject(impuestoId);
                    BigDecimal impuestoImporte = impuestoProducto.getBigDecimal("b");
                    BigDecimal impuestoImporteProducto = impuestoProducto.optBigDecimal("v", NumericUtils.ZERO);
                    importeImpuestoProductoVenta.put(impuestoId, sumAmounts(safeBg(importeImpuestoProductoVenta.get(impuestoId)), impuestoImporteProducto));
                    baseImpuestoProductoVenta.put(impuestoId, sumAmounts(safeBg(baseImpuestoProductoVenta.get(impuestoId)), impuestoImporte));
                }
            } else {
                // For a partial return, the base is round2(quantity × price); for example, 2 ×
                // 12.50 gives 25.00. Each tax is then recomputed from that base and its "por" and
                // rounded to two places, and the line total is base plus taxes.
                BigDecimal base = round2(bgMuliply(devolucionReport.discount, devolucionReport.shipping));
                // The JSON parsed here is changed in place. Every tax gets the same base and its
                // own recomputed value, and the changed text becomes the return line's
                // impuestosjson.
                JSONObject productoImpuestos = new JSONObject(ventaProducto.getImpuestosJson());
                //procesar impuestos
                BigDecimal impuestosSuma = NumericUtils.ZERO;
                for (String impuestoId : productoImpuestos.keySet()) {
                    JSONObject impuestoProducto = productoImpuestos.getJSONObject(impuestoId);
                    BigDecimal impuestoImporte = round2(bgAmountOfPercent(base, impuestoProducto.getBigDecimal("por")));
                    impuestosSuma = bgAdd(impuestosSuma, impuestoImporte);
                    impuestoProducto.put("b", base);
                    impuestoProducto.put("v", impuestoImporte);
                    importeImpuestoProductoVenta.put(impuestoId, sumAmounts(safeBg(importeImpuestoProductoVenta.get(impuestoId)), impuestoImporte));
                    baseImpuestoProductoVenta.put(impuestoId, sumAmounts(safeBg(baseImpuestoProductoVenta.get(impuestoId)), base));
                }
                devolucionReport.unitPrice = base;
                devolucionReport.balance = impuestosSuma;
                devolucionReport.rate = bgAdd(devolucionReport.unitPrice, impuestosSuma);
                devolucionReport.reference = productoImpuestos.toString();
            }
            // The header totals are sums of the per-line amount, discount and taxes.
            subtotalVenta = bgAdd(subtotalVenta, devolucionReport.unitPrice);
            descuentoVenta = bgAdd(descuentoVenta, devolucionReport.grandTotal);
            impuestoVenta = bgAdd(impuestoVenta, devolucionReport.balance);
        }
        List<ImpuestoDto> impuestosFactura = dataContext.impuestoDao().findByTipo("Factura");
        JSONObject impuestosVenta = new JSONObject();
        // Only "Factura" taxes that appear in some returned line go into the header JSON. For a
        // tax with a percentage, the base is solved from its total and the summed bases; a
        // zero-percent tax keeps the summed base.
        for (ImpuestoDto impuesto : impuestosFactura) {
            if (!importeImpuestoProductoVenta.containsKey(impuesto.getNombreUnico())) {
                continue;
            }
            BigDecimal totalImpuesto = importeImpuestoProductoVenta.get(impuesto.getNombreUnico());
            JSONObject impuestoJson = new JSONObject();
            if (NumericUtils.gtZero(impuesto.getPorcentaje())) {
                BigDecimal baseImpuesto = CfdiReportUtils.solveTaxBase(totalImpuesto, impuesto.getPorcentaje(), baseImpuestoProductoVenta.get(impuesto.getNombreUnico()), "");
                impuestoJson.put("b", baseImpuesto);
            } else {
                impuestoJson.put("b", baseImpuestoProductoVenta.get(impuesto.getNombreUnico()));
            }
            // The header entry takes its siglas, position, percentage, type and local flag from
            // the tax catalog, not from the line JSON.
            impuestoJson.put("s", impuesto.getSiglas());            
            impuestoJson.put("pos", impuesto.getPosicion());
            impuestoJson.put("por", impuesto.getPorcentaje());
            impuestoJson.put("t", impuesto.getTipo());
            impuestoJson.put("l", impuesto.isLocal());
            impuestoJson.put("v", totalImpuesto);
            impuestosVenta.put(impuesto.getNombreUnico(), impuestoJson);                       
        }
        int ventaDevolucionId = queryInt(Query.fromSequence(getConnectionProvider().getConnection(), "cofac_sequence"));
        // total = subtotal − discount + taxes; for example, 100 − 0 + 16 = 116.
        BigDecimal totalVenta = bgAdd(bgDel(subtotalVenta, descuentoVenta), impuestoVenta);
        // The return ticket uses the original sale's remission flag, so a remission's return takes
        // the "R" series. The folio is read and inserted under the static LOCK, as in the sale
        // insert.
        Object[] rowVenta;
        synchronized (LOCK) {
        // The folio is built for the cash session's branch, dated now, in the series given by the
        // sale's remission flag.
        rowVenta = buildSaleRow(ventaCaja.getSucursalId(), ventaCaja.getSucursalAlias(), ventaFecha, venta.isRemision());
        // The return records pago, cambio and montousd as zero in MXN, copies the client and
        // address of the sale, and sets devuelta_id to the sale. markSaleReturned and
        // buildReturnableProducts find returns through that column.
        this.executeUpdate2(Query.insert(getConnectionProvider().getConnection(), "venta")
                .addValue("id", ventaDevolucionId)
                .addValue("tipo", "Devolución")
                .addValue("fecha", ventaFecha)
                .addValue("fechapago", ventaFecha)
                .addValue("ventacaja_id", ventaCaja.getId())
                .addValue("terminal_id", terminal.getId())
                .addValue("sucursal_id", terminal.getSucursalId() == 0 ? null : terminal.getSucursalId())
                .addValue("folio", rowVenta[0])
                .addValue("folioi", rowVenta[1])
                .addValue("remision", venta.isRemision())
                .addValue("cajero", cajero)
                .addValue("subtotal", subtotalVenta)
                .addValue("descuento", descuentoVenta)
                .addValue("impuestos", impuestoVenta)
                .addValue("total", totalVenta)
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
                .addValue("productos", devolucionesReport.size())
                .addValue("impuestosjson", impuestosVenta.toString())
                .addValue("devuelta_id", venta.getId())
                .addValue("convertida_id", null)
                .addValue("observaciones", (venta.isRemision() ? "Devolución del Ticket de Remisión: " : "Devolución del Ticket de Venta: ") + venta.getFolio())
                .addValue("impresiones", 0)
                .addValue("statusbanco", null)
                .addValue("tipodocumento", null));
        }
        //insertar los productos devueltos
        for (ReportRow productoDevolucion : devolucionesReport) {
            // The original line is found through the id kept in sequence.
            ProductoVentaPorDevolverSupport ventaProducto = todoProductosVentaMap.get(productoDevolucion.sequence);
            // A returned pending quantity is recorded as a consumption row tagged with the
            // original line (prodventadev_id). The virtual movement's entregado, devuelto and
            // consumido are then recomputed from all of its consumption rows rather than
            // incremented.
            if (NumericUtils.gtZero(productoDevolucion.tax)) {
                //generar la devolucion del consumo y calcular el consumo del producto virtual
                int consumoId = queryInt(Query.fromSequence(getConnectionProvider().getConnection(), "cofac_sequence"));
                this.executeUpdate2(Query.insert(getConnectionProvider().getConnection(), "productomovimientovirtualconsumo")
                        .addValue("id", consumoId)
                        .addValue("entrada_id", null)
                        .addValue("salida_id", null)
                        .addValue("prodventadev_id", ventaProducto.getId())
                        .addValue("virtual_id", ventaProducto.getVirtualId())
                        .addValue("consumo", productoDevolucion.tax));
                // The sums cover every consumption row of the virtual movement, including the one
                // just inserted. Rows with entrada_id count as delivered, and rows with
                // prodventadev_id count as returned. With deliveries of 3 and returns of 2, this
                // stores entregado 3, devuelto 2 and consumido 5.
                Pair<BigDecimal, BigDecimal> entregadoDevuelto = this.queryOne(Query.select(getConnectionProvider().getConnection(), "productomovimientovirtualconsumo as e")
                        .setProjection(Projections.createList()
                                .add(Projections.sql("sum(case when e.entrada_id is not null then e.consumo else 0 end)", "entregado"))
                                .add(Projections.sql("sum(case when e.prodventadev_id is not null then e.consumo else 0 end)", "devuelto")))
                        .add(eq("e.virtual_id", ventaProducto.getVirtualId())),
                        (ResultSet rs, int rowNum) -> Pair.of(rs.getBigDecimal(1), rs.getBigDecimal(2)));
                this.executeUpdate2(Query.update(getConnectionProvider().getConnection(), "productomovimientovirtual")
                        .addValue("entregado", entregadoDevuelto.getLeft())
                        .addValue("devuelto", entregadoDevuelto.getRight())
                        .addValue("consumido", bgAdd(entregadoDevuelto.getLeft(), entregadoDevuelto.getRight()))
                        .add(eq("id", ventaProducto.getVirtualId())));
            }
            // Stays 0 when nothing goes back to stock, and the return line then stores a null
            // movimiento_id.
            int movimientoId = 0;
            // Stock goes back only when real quantity is returned and the line had a movement to
            // take cost from.
            if ((ventaProducto.getMovimientoId() > 0 || ventaProducto.getVirtualId() > 0) && NumericUtils.gtZero(productoDevolucion.subtotal)) {
                //calcular el costo de salida
                List<Integer> salidaIds = new ArrayList<>();
                // The cost sources are the line's own exit and, for a virtual movement, each exit
                // recorded in its consumption rows.
                if (ventaProducto.getMovimientoId() > 0) {
                    salidaIds.add(ventaProducto.getMovimientoId());
                }
                if (ventaProducto.getVirtualId() > 0) {
                    salidaIds.addAll(this.queryIntegers(Query.select(getConnectionProvider().getConnection(), "productomovimientovirtualconsumo as e").setProjection(Projections.property("e.salida_id")).add(eq("e.virtual_id", ventaProducto.getVirtualId()))));
                }
                // The re-entry cost is the weighted average of the original exits: 2 units at 10
                // and 3 at 15 give (20 + 45) / 5 = 13.
                BigDecimal costoProducto = this.queryBigDecimal(Query.select(getConnectionProvider().getConnection(), "productomovimientosalida as e")
                        .setProjection(Projections.sql("sum(e.costo*e.cantidad)/sum(e.cantidad)", "costo"))
                        .add(in("e.salida_id", salidaIds)));
                //generar el movimiento de inventario de reingreso
                ProductoMovimientoDto movimiento = new ProductoMovimientoDto();
                // The re-entry goes to the warehouse chosen for the return, which need not be the
                // branch's default sale warehouse.
                movimiento.setAlmacenId(almacenId);
                movimiento.setProductoId(ventaProducto.getProductoId());
                movimiento.setEntidadId(ventaProducto.getEntidadId());
                movimiento.setUbicacion("");
                movimiento.setVentaCajaId(ventaCaja.getId());
                // The expiry date comes from the request as a LocalDate, converted with
                // fromLocalDate. A non-perishable may leave it null.
                movimiento.setCaducidad(productoDevolucion.issueDate != null ? fromLocalDate(productoDevolucion.issueDate) : null);
                movimiento.setCosto(costoProducto);
                movimiento.setCantidad(productoDevolucion.subtotal);
                movimiento.setObservaciones("Devolución de Ticket: " + rowVenta[0]);
                // saveMovement is called with false as its second argument, and its returned id is
                // kept on the return line.
                movimientoId = dataContext.productoMovimientoDao().saveMovement(movimiento, false);
            }
            int ventaProductoId = queryInt(Query.fromSequence(getConnectionProvider().getConnection(), "cofac_sequence"));
            // The return line stores the total returned quantity (real plus virtual), the original
            // price, the copied or recomputed amounts, and a devuelto_id pointing at the original
            // line. buildReturnableProducts sums these lines later.
            this.executeUpdate2(Query.insert(getConnectionProvider().getConnection(), "productoventa")
                    .addValue("id", ventaProductoId)
                    .addValue("venta_id", ventaDevolucionId)
                    .addValue("producto_id", productoDevolucion.count)
                    .addValue("descripcion", productoDevolucion.label)
                    .addValue("cantidad", productoDevolucion.discount)
                    .addValue("precio", productoDevolucion.shipping)
                    .addValue("importe", productoDevolucion.unitPrice)
                    .addValue("descuento", productoDevolucion.grandTotal)
                    .addValue("impuestos", productoDevolucion.balance)
                    .addValue("total", productoDevolucion.rate)
                    .addValue("entidad_id", productoDevolucion.quantity > 0 ? productoDevolucion.quantity : null)
                    .addValue("impuestosjson", productoDevolucion.reference)
                    .addValue("movimiento_id", movimientoId > 0 ? movimientoId : null)
                    .addValue("virtual_id", null)
                    .addValue("padre_id", null)
                    .addValue("devuelto_id", productoDevolucion.sequence)
                    .addValue("extra", null));
        }
        // The return is charged to the receivable and applied to the sale's original account for
        // the full return total. A credit sale without an account gets no charge.
        if ("Crédito".equals(metodoPago)) {
            ReceivableAccountService cuentaPorCobrarDao = dataContext.cuentaPorCobrarDao();
            CuentaPorCobrarDto cuentaPorCobrar = cuentaPorCobrarDao.findOne(eqOrNull("e.venta_id", saleId));
            if (cuentaPorCobrar != null) {
                // The return gets its own charge. applyAmounts then applies the full return total
                // against the sale's account id.
                int cuentaCargoId = cuentaPorCobrarDao.registerCharge(ventaDevolucionId, ventaFecha, "Ticket " + rowVenta[0].toString(), null);
                Map<Integer, BigDecimal> montos = new HashMap<>();
                montos.put(cuentaPorCobrar.getId(), totalVenta);
                cuentaPorCobrarDao.applyAmounts(cuentaCargoId, montos);
            }
        }
        return ventaDevolucionId;
    }

    /**
     * Cancels a whole current sale. It marks the receivable of a "CxC" document and the sale as
     * Cancelada, clears the movement ids on every line and removes those movements, and detaches
     * service orders. It refuses once the cash session is closed, while an invoice is still
     * active, or when a return ticket exists.
     */
    @Override
    public void markSaleReturned(int ventaId) {
        Assert.isTrue(ventaId > 0, "El id de la venta es inválido");
        VentaDto venta = this.findSale(toList(FilterFactory.eq("e.id", ventaId)));
        Assert.notNull(venta, "La venta no existe con el identificador");
        Assert.isTrue("Vigente".equals(venta.getStatus()), "La venta ya fué cancelada");
        Assert.isTrue("Venta".equals(venta.getTipo()), "La venta con ticket " + venta.getFolio() + " es de tipo devolución");
        // A sale with no session (ventaCajaId 0) skips this check.
        if (venta.getVentaCajaId() > 0) {
            Assert.isNull(dataContext.ventaCajaDao().findOne(byId(venta.getVentaCajaId())).getCierre(), "La caja donde se generó la venta ya fué cerrada, para regresar el producto al inventario debe ejecutar una devolución");
        }
        if (venta.getIngresoId() > 0) {
            // An invoiced sale can be cancelled only after its CFDI ingreso has the status
            // "Cancelado".
            Assert.isTrue("Cancelado".equals(dataContext.ingresoDao().getOneById(venta.getIngresoId()).getStatus()), "El CFDI generado de la venta no ha sido cancelado");
        }
        // Any return ticket whose devuelta_id points at this sale blocks cancellation.
        Assert.isTrue(this.queryInt(Query.select(getConnectionProvider().getConnection(), "venta as e").setProjection(Projections.count("e.id")).add(eq("e.devuelta_id", venta.getId()))) == 0, "La venta ya fué devuelta");
        CuentaPorCobrarDto cuentaPorCobrar = null;
        // A "CxC" sale cannot be cancelled once its receivable has payments or discount
        // applications.
        if ("CxC".equals(venta.getTipoDocumento())) {
            cuentaPorCobrar = dataContext.cuentaPorCobrarDao().findOne(eqOrNull("e.venta_id", venta.getId()));
            Assert.isTrue(dataContext.cobroRealizadoDao().countCobros(eqOrNull("e.cuenta_id", cuentaPorCobrar.getId())) == 0, "No se puede cancelar la venta por que la cuenta por cobrar que generó ya posee cobros");
            Assert.isTrue(dataContext.cuentaPorCobrarDao().countCharges(eqOrNull("e.cuentadebito_id", cuentaPorCobrar.getId())) == 0, "No se puede cancelar la venta por que la cuenta por cobrar tiene descuentos aplicados, quítelos primero");
        }
        // The lines are read before their movement ids are cleared below. The ids from this list
        // are what cancelMovements receives.
        List<ProductoVentaDto> productos = findSaleProducts(eqOrNull("e.venta_id", venta.getId()), null, -1, -1);
        // cuentaPorCobrar is loaded only for "CxC" documents, so any other receivable is left
        // unchanged here.
        if (cuentaPorCobrar != null) {
            this.executeUpdate2(Query.update(getConnectionProvider().getConnection(), "cuentaporcobrar")
                    .addValue("status", "Cancelada")
                    .add(eq("id", cuentaPorCobrar.getId())));
        }
        this.executeUpdate2(Query.update(getConnectionProvider().getConnection(), "venta")
                .addValue("status", "Cancelada")
                .add(eq("id", ventaId)));
        // Each line's ids are cleared before deleteOutgoingMovement runs with the ids read
        // earlier, so no line ends up pointing at a deleted movement.
        for (ProductoVentaDto ventaProducto : productos) {
            this.executeUpdate2(Query.update(getConnectionProvider().getConnection(), "productoventa")
                    .addValue("movimiento_id", null)
                    .addValue("virtual_id", null)
                    .add(eq("id", ventaProducto.getId())));
            if (ventaProducto.getMovimientoId() > 0 || ventaProducto.getVirtualId() > 0) {
                dataContext.productoMovimientoDao().deleteOutgoingMovement(ventaProducto.getMovimientoId(), ventaProducto.getVirtualId());
            }
        }
        // The sale's service orders lose their link rather than being moved to another sale.
        this.executeUpdate2(Query.update(getConnectionProvider().getConnection(), "ordenservicio")
                .addValue("venta_id", null)
                .add(eq("venta_id", ventaId)));
    }

    /**
     * Saves an invoice with its items and related CFDIs, points the listed sales at it, and
     * returns the invoice id. Every sale must be current, not a remission and not yet invoiced. A
     * credit sale must be invoiced alone.
     */
    @Override
    public int linkSaleToIncome(List<Integer> ventasId, IngresoDto ingreso, List<PartidaIngresoDto> partidas, List<CfdiRelacionadoDto> cfdiRelacionados) {
        Assert.notEmpty(ventasId, "Las ventas a utilizar están vacías");
        Assert.notNull(ingreso, "El objeto de factura es nulo");
        Assert.notEmpty(partidas, "El listado de partidas es inválido");
        List<VentaDto> ventas = new ArrayList<>();
        for (int ventaId : ventasId) {
            VentaDto venta = findSale(toList(FilterFactory.eq("e.id", ventaId)));
            Assert.notNull(venta, "La venta no existe con el id proporcionado");
            Assert.isTrue(!venta.isRemision(), "Debe convertir las remisiones a ventas para poderse facturar");
            ventas.add(venta);
            // The message names the sale by the id sent, not by its folio.
            Assert.isTrue(venta.getIngresoId() == 0, "La venta ya fue facturada para el ticket: " + ventaId);
            Assert.isTrue("Vigente".equals(venta.getStatus()), "La venta esta cancelada para el ticket " + ventaId);
            // Credit sales may only be invoiced alone, so the credit check on the first sale below
            // covers the whole group.
            if (ventasId.size() > 1) {
                Assert.isTrue(!"Crédito".equals(venta.getMetodoPago()), "La venta '" + venta.getFolio() + "' fué a crédito, debe generar su propio CFDI");
            }
        }
        // The invoice is saved only after every listed sale has passed its checks.
        int ingresoId = dataContext.ingresoDao().saveWithDetails(ingreso, partidas, cfdiRelacionados);
        // anyEq updates every listed sale in one statement and replaces each sale's client with
        // the invoice's persona.
        Query q = Query.update(getConnectionProvider().getConnection(), "venta")
                .addValue("cliente_id", ingreso.getPersonaId())
                .addValue("ingreso_id", ingresoId)
                .add(anyEq("id", ventasId));
        // For a single sale with cashier "Importación", the payment method is replaced by the part
        // of the CFDI forma de pago after "/". "X/Y" gives "Y", and text without a slash is used
        // whole.
        if (ventas.size() == 1 && "Importación".equals(ventas.get(0).getCajero())) {
            // Only the first slash splits, so "A/B/C" gives "B/C". The value is written only when
            // it differs from the sale's current method.
            int indexOf = StringUtils.indexOf(ingreso.getFormaPago(), "/");
            String formaPago = indexOf < 0 ? ingreso.getFormaPago() : StringUtils.substring(ingreso.getFormaPago(), indexOf + 1);
            if (!ventas.get(0).getMetodoPago().equals(formaPago)) {
                q = q.addValue("metodopago", formaPago);
            }
        }
        this.executeUpdate2(q);
        // A credit invoice gets its own receivable charge, labelled with the CFDI.
        if ("Crédito".equals(ventas.get(0).getMetodoPago())) {
            // This is checked on the first sale, which for a credit invoice is the only one. The
            // charge is tied to the invoice id and dated at the invoice's issue date.
            dataContext.cuentaPorCobrarDao().insertCharge(ingresoId, ingreso.getFechaExpedicion(), "CFDI " + CfdiReportUtils.ingresoLabel(ingreso), null);
        }
        return ingresoId;
    }

    /**
     * Adds one to impresiones inside the UPDATE itself, so the database performs the increment
     * rather than writing back a count read earlier.
     */
    @Override
    public void clearSaleInvoice(int ventaId) {
        this.executeUpdate2(Query.update(getConnectionProvider().getConnection(), "venta")
                .addSqlValue("impresiones", "impresiones+?", 1)
                .add(eq("id", ventaId)));
    }

    @Override
    public int countSales(List<Filter> filtros) {
        // The joins must match findSales, because filters may refer to any of these aliases.
        Query q = Query.select(getConnectionProvider().getConnection(), "venta as e")
                .setProjection(Projections.count("e.id"))
                .leftJoin("ventacaja as vc", "vc.id", "e.ventacaja_id")
                .leftJoin("caja as c", "c.id", "vc.caja_id")
                .leftJoin("caja as t", "t.id", "e.terminal_id")
                .leftJoin("sucursal as s", "s.id", "e.sucursal_id")
                .leftJoin("persona as p", "p.id", "e.cliente_id")
                .leftJoin("ingreso as i", "i.id", "e.ingreso_id")
                .leftJoin("mesaventa as mes", "mes.id", "e.mesa_id");
        this.applyFilters(q, filtros);
        return this.queryInt(q);
    }

    /**
     * Lists sale headers with session, terminal, branch, client, invoice and table details. The
     * branch alias falls back to 'Tienda Matriz' when sucursal_id is null, which is how branch 0
     * is stored.
     */
    @Override
    public List<VentaDto> findSales(List<Filter> filtros, List<Order> orders, int pageSize, int pageNumber) {
        Query q = Query.select(getConnectionProvider().getConnection(), "venta as e")
                .setProjection(createList()
                        .add(property("e.id"))
                        .add(property("e.tipo"))
                        .add(property("e.fecha"))
                        .add(property("e.fechapago"))
                        .add(property("vc.id", "ventaCajaId"))
                        .add(property("c.id", "cajaId"))
                        .add(property("c.nombre", "cajaNombre"))
                        .add(property("t.id", "terminalId"))
                        .add(property("t.nombre", "terminalNombre"))
                        .add(property("s.id", "sucursalId"))
                        .add(sql("coalesce(s.alias, 'Tienda Matriz')", "sucursalAlias"))
                        .add(property("e.folio"))
                        .add(property("e.folioi"))
                        .add(property("e.remision"))
                        .add(property("e.cajero"))
                        .add(property("e.subtotal"))
                        .add(property("e.descuento"))
                        .add(property("e.impuestos"))
                        .add(property("e.total"))
                        .add(property("e.pago"))
                        .add(property("e.cambio"))
                        .add(property("e.moneda"))
                        .add(property("e.montousd"))
                        .add(property("e.metodopago"))
                        .add(property("e.documento"))
                        .add(property("e.documentodos"))
                        .add(property("e.documentotres"))
                        .add(property("p.id", "clienteId"))
                        .add(property("p.nombre", "clienteNombre"))
                        .add(property("p.rfc", "clienteRfc"))
                        .add(property("e.domicilio_id", "domicilioId"))
                        .add(property("i.id", "ingresoId"))
                        .add(property("i.serie", "ingresoSerie"))
                        .add(property("i.folio", "ingresoFolio"))
                        .add(property("i.uuid", "ingresoUuid"))
                        .add(property("i.xml_id", "ingresoXmlId"))
                        .add(property("i.enviado", "ingresoEnviado"))
                        .add(property("e.fechaentrega"))
                        .add(property("e.parallevar"))
                        .add(property("e.entregadomicilio"))
                        .add(property("e.mesero"))
                        .add(property("mes.id", "mesaId"))
                        .add(property("mes.nombre", "mesa"))
                        .add(property("e.numero"))
                        .add(property("e.personas"))
                        .add(property("e.status"))
                        .add(property("e.productos"))
                        .add(property("e.mpdetalle"))
                        .add(property("e.impuestosjson"))
                        .add(property("e.devuelta_id", "devueltaId"))
                        .add(property("e.convertida_id", "convertidaId"))
                        .add(property("e.observaciones"))
                        .add(property("e.impresiones"))
                        .add(property("e.statusbanco"))
                        .add(property("e.tipodocumento")))
                .leftJoin("ventacaja as vc", "vc.id", "e.ventacaja_id")
                .leftJoin("caja as c", "c.id", "vc.caja_id")
                .leftJoin("caja as t", "t.id", "e.terminal_id")
                .leftJoin("sucursal as s", "s.id", "e.sucursal_id")
                .leftJoin("persona as p", "p.id", "e.cliente_id")
                .leftJoin("ingreso as i", "i.id", "e.ingreso_id")
                .leftJoin("mesaventa as mes", "mes.id", "e.mesa_id")
                .setPageSize(pageSize)
                .setPageNumber(pageNumber);
        this.applyFilters(q, filtros);
        this.applyOrders(q, orders);
        // Each row is mapped by VentaRowMapper using the aliases projected above.
        return this.queryList(q, new VentaRowMapper());
    }

    public VentaDto findSale(List<Filter> filtros) {
        // Callers check for null when no sale matches.
        return singleOrNull(findSales(filtros, null, -1, -1));
    }

    /**
     * Counts productoventa rows, that is sold lines, not venta rows.
     */
    @Override
    public int countSaleInvoices(List<Filter> filtros) {
        // Uses the same joins as findSaleProducts, so the same filters apply.
        Query q = Query.select(getConnectionProvider().getConnection(), "productoventa as e")
                .setProjection(Projections.count("e.id"))
                .leftJoin("producto as p", "p.id", "e.producto_id")
                .leftJoin("entidadatributo as ent", "ent.id", "e.entidad_id");
        this.applyFilters(q, filtros);
        return this.queryInt(q);
    }

    /**
     * Lists sale lines joined to their product and attribute entity. descripcion is the line's own
     * text, or the product's text when the line's is null.
     */
    @Override
    public List<ProductoVentaDto> findSaleProducts(List<Filter> filtros, List<Order> orders, int pageSize, int pageNumber) {
        Query q = Query.select(getConnectionProvider().getConnection(), "productoventa as e")
                .setProjection(createList()
                        .add(property("e.id"))
                        .add(property("e.venta_id", "ventaId"))
                        .add(property("p.id", "productoId"))
                        .add(property("p.codigosat", "productoCodigoSat"))
                        .add(property("p.unidadsat", "productoUnidadSat"))
                        .add(property("p.codigo", "productoCodigo"))
                        .add(property("p.codigointerno", "productoCodigoInterno"))
                        .add(property("p.unidad", "productoUnidad"))
                        .add(property("p.descripcion", "productoDescripcion"))
                        .add(property("p.tipo", "productoTipo"))
                        .add(property("p.seccion", "productoSeccion"))
                        .add(property("p.familia", "productoFamilia"))
                        .add(property("p.perecedero", "productoPerecedero"))
                        .add(property("p.incluyeimpuestos", "productoIncluyeImpuestos"))
                        .add(sql("coalesce(e.descripcion, p.descripcion)", "descripcion"))
                        .add(property("e.cantidad"))
                        .add(property("e.precio"))
                        .add(property("e.importe"))
                        .add(property("e.descuento"))
                        .add(property("e.impuestos"))
                        .add(property("e.total"))
                        .add(property("e.impuestosjson"))
                        .add(property("ent.id", "entidadId"))
                        .add(property("ent.atributos", "entidadAtributos"))
                        .add(property("ent.descripcion", "entidadDescripcion"))
                        .add(property("e.movimiento_id", "movimientoId"))
                        .add(property("e.virtual_id", "virtualId"))
                        .add(property("e.padre_id", "padreId"))
                        .add(property("e.devuelto_id", "devueltoId"))
                        .add(property("e.extra")))
                .leftJoin("producto as p", "p.id", "e.producto_id")
                .leftJoin("entidadatributo as ent", "ent.id", "e.entidad_id")
                .setPageSize(pageSize)
                .setPageNumber(pageNumber);
        this.applyFilters(q, filtros);
        this.applyOrders(q, orders);
        return this.queryList(q, new ProductoVentaRowMapper());
    }

    @Override
    public ProductoVentaDto findSaleProduct(List<Filter> filtros) {
        // Returns singleOrNull of the unpaged findSaleProducts result for the given filters.
        return singleOrNull(findSaleProducts(filtros, null, -1, -1));
    }

    @Override
    public int countSaleProducts(List<Filter> filtros) {
        // Also joins venta as v, so filters may use sale columns.
        Query q = Query.select(getConnectionProvider().getConnection(), "productoventa as e")
                .setProjection(Projections.count("e.id"))
                .leftJoin("venta as v", "v.id", "e.venta_id")
                .leftJoin("producto as p", "p.id", "e.producto_id")
                .leftJoin("entidadatributo as ent", "ent.id", "e.entidad_id");
        this.applyFilters(q, filtros);
        return this.queryInt(q);
    }

    /**
     * Works like findSaleProducts, and adds the sale header fields and the quantities of the
     * line's exit and virtual movements. Rows are mapped by ProductoVentaConsultaRowMapper.
     */
    @Override
    public List<ProductoVentaConsultaDto> findSaleProductQueries(List<Filter> filtros, List<Order> orders, int pageSize, int pageNumber) {
        Query q = Query.select(getConnectionProvider().getConnection(), "productoventa as e")
                .setProjection(createList()
                        .add(property("e.id"))
                        .add(property("e.venta_id", "ventaId"))
                        .add(property("p.id", "productoId"))
                        .add(property("p.codigosat", "productoCodigoSat"))
                        .add(property("p.unidadsat", "productoUnidadSat"))
                        .add(property("p.codigo", "productoCodigo"))
                        .add(property("p.codigointerno", "productoCodigoInterno"))
                        .add(property("p.unidad", "productoUnidad"))
                        .add(property("p.descripcion", "productoDescripcion"))
                        .add(property("p.tipo", "productoTipo"))
                        .add(property("p.seccion", "productoSeccion"))
                        .add(property("p.familia", "productoFamilia"))
                        .add(property("p.perecedero", "productoPerecedero"))
                        .add(property("p.incluyeimpuestos", "productoIncluyeImpuestos"))
                        .add(sql("coalesce(e.descripcion, p.descripcion)", "descripcion"))
                        .add(property("e.cantidad"))
                        .add(property("e.precio"))
                        .add(property("e.importe"))
                        .add(property("e.descuento"))
                        .add(property("e.impuestos"))
                        .add(property("e.total"))
                        .add(property("e.impuestosjson"))
                        .add(property("ent.id", "entidadId"))
                        .add(property("ent.atributos", "entidadAtributos"))
                        .add(property("ent.descripcion", "entidadDescripcion"))
                        .add(property("e.movimiento_id", "movimientoId"))
                        .add(property("e.virtual_id", "virtualId"))
                        .add(property("e.padre_id", "padreId"))
                        .add(property("e.devuelto_id", "devueltoId"))
                        .add(property("e.extra"))
                        .add(property("v.fecha", "ventaFecha"))
                        .add(property("v.fechapago", "ventaFechaPago"))
                        .add(property("v.tipo", "ventaTipo"))
                        .add(property("v.folio", "ventaFolio"))
                        .add(property("v.remision", "ventaRemision"))
                        .add(property("v.status", "ventaStatus"))
                        .add(property("pm.cantidad", "movimientoCantidad"))
                        .add(property("vm.cantidad", "virtualCantidad")))
                .leftJoin("venta as v", "v.id", "e.venta_id")
                .leftJoin("producto as p", "p.id", "e.producto_id")
                .leftJoin("entidadatributo as ent", "ent.id", "e.entidad_id")
                .leftJoin("productomovimiento as pm", "pm.id", "e.movimiento_id")
                .leftJoin("productomovimientovirtual as vm", "vm.id", "e.virtual_id")
                .setPageSize(pageSize)
                .setPageNumber(pageNumber);
        this.applyFilters(q, filtros);
        this.applyOrders(q, orders);
        return this.queryList(q, new ProductoVentaConsultaRowMapper());
    }

    /**
     * Builds rows for a sales summary over Vigente sales between two dates. The second column is
     * the cashier when porCajero is true and the payment method otherwise. With no product list,
     * each sale gives one row with its total and cambio. With a list, lines of those products are
     * excluded and the remaining line totals are summed per date, cashier or method, type and
     * detail.
     */
    @Override
    public List<VentaDto> findSalesByDateRange(Date fechaInicial, Date fechaFinal, List<Integer> productosId, boolean porCajero, Boolean remision) {
        Query q;
        if (productosId == null || productosId.size() == 0) {
            q = Query.select(getConnectionProvider().getConnection(), "venta as v")
                    .setProjection(createList()
                            .add(property("v.fecha"))
                            .add(porCajero ? property("v.cajero") : property("v.metodopago"))
                            .add(property("v.tipo"))
                            .add(property("v.mpdetalle"))
                            .add(property("v.total"))
                            .add(property("v.cambio")))
                    .add(bw("v.fecha", fechaInicial, fechaFinal))
                    .add(eq("v.status", "Vigente"));
        } else {
            // The current sale ids in the range are fetched first. If there are none, an empty
            // list is returned before running the grouped query.
            Query consultaVentasId = Query.select(getConnectionProvider().getConnection(), "venta as e")
                    .setProjection(property("e.id"))
                    .add(bw("e.fecha", fechaInicial, fechaFinal))
                    .add(eq("e.status", "Vigente"));
            if (remision != null) {
                consultaVentasId.add(eq("e.remision", remision));
            }
            List<Integer> ventasId = queryIntegers(consultaVentasId);
            if (ventasId.size() == 0) {
                // The empty list returned here is immutable.
                return Collections.EMPTY_LIST;
            }
            q = Query.select(getConnectionProvider().getConnection(), "productoventa as e")
                    .setProjection(createList()
                            .add(property("v.fecha"))
                            .add(porCajero ? property("v.cajero") : property("v.metodopago"))
                            .add(property("v.tipo"))
                            .add(property("v.mpdetalle"))
                            .add(sum("e.total"))
                            .add(sum("v.cambio")))
                    .add(anyEq("e.venta_id", ventasId))
                    .add(not(in("e.producto_id", productosId)))
                    .leftJoin("venta as v", "v.id", "e.venta_id")
                    .addGroupBy("v.fecha")
                    .addGroupBy(porCajero ? "v.cajero" : "v.metodopago")
                    .addGroupBy("v.tipo")
                    .addGroupBy("v.mpdetalle");
        }
        // In the product branch the remission filter was already applied to the id query, and it
        // is added again here on the joined sale.
        if (remision != null) {
            q.add(eq("v.remision", remision));
        }
        return this.queryList(q, new SaleRowMapper(this));
    }

    /**
     * Sums quantity and total per product, sale type and entity for Vigente sales between the
     * dates, sorted by description. The entity comes from the stock movement (mov.entidad_id), so
     * lines without a movement group under a null entity.
     */
    @Override
    public List<ProductoVentaDto> findSaleProductsByDateRange(Date fechaInicial, Date fechaFinal, boolean porDia, Boolean remision) {
        ProjectionList projection = Projections.createList()
                .add(property("p.id"))
                .add(property("p.codigo"))
                .add(property("p.codigointerno"))
                .add(property("p.descripcion"))
                .add(property("v.tipo", "tipo"))
                .add(property("ent.descripcion", "entidad"))
                .add(sum("e.cantidad", "cantidad"))
                .add(sum("e.total", "total"));
        Query q = Query.select(getConnectionProvider().getConnection(), "productoventa as e")
                .setProjection(projection)
                .leftJoin("venta as v", "v.id", "e.venta_id")
                .leftJoin("producto as p", "p.id", "e.producto_id")
                .leftJoin("productomovimiento as mov", "mov.id", "e.movimiento_id")
                .leftJoin("entidadatributo as ent", "ent.id", "mov.entidad_id")
                .add(bw("v.fecha", fechaInicial, fechaFinal))
                .add(eq("v.status", "Vigente"))
                .addGroupBy("p.id")
                .addGroupBy("p.codigo")
                .addGroupBy("p.codigointerno")
                .addGroupBy("p.descripcion")
                .addGroupBy("v.tipo")
                .addGroupBy("ent.descripcion")
                .sortAsc("p.descripcion")
                .sortAsc("ent.descripcion");
        if (porDia) {
            // With porDia, the date column is added to the same ProjectionList object already
            // given to setProjection, and the mapper is told to read it.
            projection.add(property("v.fecha", "fecha"));
            q.addGroupBy("v.fecha");
        }
        if (remision != null) {
            q.add(eq("v.remision", remision));
        }
        return this.queryList(q, new ProductSalesSummaryRowMapper(this, porDia));
    }

    /**
     * Returns the distinct values of venta.cliente in ascending order, read as strings.
     */
    @Override
    public List<String> listSaleInvoiceCodes() {
        return queryList(Query.select(getConnectionProvider().getConnection(), "venta as e")
                .setProjection(distinct("e.cliente"))
                .sortAsc("e.cliente"), new StringRowMapper());
    }

    @Override
    public List<ProductoDto> listSaleProducts(int clienteId) {
        // Looks back __702__ months for the client's purchases, or 3 months when that value is 0.
        int meses = dataContext.configuracionDao().getInt("__702__");
        LocalDateTime desde = LocalDateTime.now().minusMonths(meses == 0 ? 3 : meses);
        // The join to venta supplies the client, date and status restrictions. The distinct
        // projection and the group by both give one row per product.
        List<Integer> productosIds = this.queryIntegers(Query.select(getConnectionProvider().getConnection(), "productoventa as e")
                .setProjection(distinct("e.producto_id"))
                .add(eq("v.cliente_id", clienteId))
                .add(ge("v.fecha", desde))
                .add(ge("v.status", "Vigente"))
                .leftJoin("venta as v", "v.id", "e.venta_id")
                .addGroupBy("e.producto_id"));
        if (productosIds.size() > 0) {
            // Product details come from the product DAO, ordered by description. When there are no
            // sales in the window, the result is an empty list.
            return dataContext.productoDao().findProductos(FilterBuilders.in("e.id", productosIds), toList(asc("e.descripcion")), -1, -1);
        }
        return new ArrayList<>();
    }

    /**
     * Builds the next ticket folio for a branch and returns it as {folio text, integer counter}.
     * The format comes from the __700__ configuration, read under the branch id as a string key;
     * branch 0 has its own entry. An example with f = "F", fss, ca4, cass, cm and cmss all true
     * and p = 5: the 12th ticket of month 3 in year YYYY gets "F-YYYY-03-00012". Remissions always
     * start with "R" instead of f.
     */
    @Override
    public Object[] buildSaleRow(int sucursalId, String sucursalAlias, Date fecha, boolean remision) {
        // The Calendar from DateUtils is set to the given date, and its fields give the year and
        // month that appear in the folio text.
        Calendar date = DateUtils.getCalendar();
        date.setTime(fecha);
        String year = Integer.toString(date.get(Calendar.YEAR));
        // Calendar.MONTH is zero-based, so March is 2 and becomes "03".
        String month = TwoDigitsFormat.format(date.get(Calendar.MONTH) + 1);
        //obtener la configuración del folio de la sucursal
        JSONObject foliosjson = dataContext.configuracionDao().getJsonObject("__700__");
        // Every branch that sells needs its own folio configuration entry.
        Assert.isTrue(foliosjson.has(Integer.toString(sucursalId)), "No se ha definido la configuración para el folio de la " + (sucursalId > 0 ? "sucursal: " + sucursalAlias : "Tienda Matriz"));
        JSONObject foliojson = foliosjson.getJSONObject(Integer.toString(sucursalId));
        StringBuilder folio = new StringBuilder();
        if (remision) {
            folio.append("R");
        } else {
            folio.append(foliojson.getString("f"));
        }
        // fss puts a separator after the prefix, and cass and cmss put separators after the year
        // and month parts. Each separator flag is independent of whether its part is shown.
        if (foliojson.getBoolean("fss")) {
            folio.append("-");
        }
        // If both ca4 and ca2 are set, both the four-digit and the two-digit year are appended.
        if (foliojson.getBoolean("ca4")) {
            folio.append(year);
        }
        if (foliojson.getBoolean("ca2")) {
            // A substring from index 2 keeps the last two digits of a four-digit year.
            folio.append(StringUtils.substring(year, 2));
        }
        if (foliojson.getBoolean("cass")) {
            folio.append("-");
        }
        if (foliojson.getBoolean("cm")) {
            folio.append(month);
        }
        if (foliojson.getBoolean("cmss")) {
            folio.append("-");
        }
        // p is the minimum digit count of the counter part.
        int folioPadding = foliojson.getInt("p");
        boolean periodIsRequired = false;
        // Midnight is set before the period start is chosen, so the restart boundary is the first
        // instant of the month or year.
        date.set(Calendar.HOUR_OF_DAY, 0);
        date.set(Calendar.MINUTE, 0);
        date.set(Calendar.SECOND, 0);
        date.set(Calendar.MILLISECOND, 0);
        // The counter restarts each period. With cm it counts from day 1 of the sale's month,
        // otherwise with ca2 or ca4 from day 1 of the sale's year, and otherwise it never
        // restarts. The period comes from the date passed in, not from the current clock.
        if (foliojson.getBoolean("cm")) {
            date.set(Calendar.DAY_OF_MONTH, 1);
            periodIsRequired = true;
        } else if (foliojson.getBoolean("ca2") || foliojson.getBoolean("ca4")) {
            date.set(Calendar.DAY_OF_YEAR, 1);
            periodIsRequired = true;
        }
        //consultar el folio en la venta
        Query consultaVentas = Query.select(getConnectionProvider().getConnection(), "venta as v")
                .setProjection(max("v.folioi"))
                .add(eq("v.remision", remision));
        // Branch 0 matches rows with a null sucursal_id, as the inserts store it.
        if (sucursalId == 0) {
            consultaVentas.add(isNull("v.sucursal_id"));
        } else {
            consultaVentas.add(eq("v.sucursal_id", sucursalId));
        }
        if (periodIsRequired) {
            // Without a period, the maximum runs over all rows of that branch and series.
            consultaVentas.add(ge("v.fecha", date.getTime()));
        }
        //consultar el folio en el ticket temporal
        Query consultaTicketTemporal = Query.select(getConnectionProvider().getConnection(), "tickettemporal as t")
                .setProjection(max("t.folioi"))
                .add(eq("t.remision", remision));
        if (sucursalId == 0) {
            consultaTicketTemporal.add(isNull("t.sucursal_id"));
        } else {
            consultaTicketTemporal.add(eq("t.sucursal_id", sucursalId));
        }
        if (periodIsRequired) {
            consultaTicketTemporal.add(ge("t.creacion", date.getTime()));
        }
        // The counter is one above the highest folioi in both saved sales and temporary tickets,
        // so a folio already held by a pending temporary ticket is never issued again. For
        // example, a sale maximum of 11 and a ticket maximum of 12 give 13. When neither table has
        // a row, each query gives 0 and the counter starts at 1.
        int folioi = Math.max(this.queryInt(consultaVentas), this.queryInt(consultaTicketTemporal)) + 1;
        String folioString = Integer.toString(folioi);
        // leftPad only pads and never cuts, so with p = 5 the counter 123456 stays "123456".
        folioString = StringUtils.leftPad(folioString, folioPadding, '0');
        folio.append(folioString);
        // Callers store element 0 as folio and element 1 as folioi.
        return new Object[]{folio.toString(), folioi};
    }

    /**
     * Public entry point that checks the sale and returns, for each line, the quantities that can
     * still be returned.
     */
    @Override
    public List<ProductoVentaPorDevolverSupport> listReturnableSaleProducts(int saleId) {
        Assert.isTrue(saleId > 0, "El id de la venta que se está devolviendo es inválido");
        VentaDto venta = this.findSale(Filters.on().eq("e.id", saleId).get());
        Assert.notNull(venta, "La venta no existe con el id proporcionado");
        Assert.isTrue("Venta".equals(venta.getTipo()), "No se puede obtener saldo por que el ticket es de devolución");
        Assert.isTrue("Vigente".equals(venta.getStatus()), "La ticket está cancelada");
        Assert.isTrue(!"Pendiente".equals(venta.getMetodoPago()), "La remisión está pendiente de pago no se puede obtener su saldo");
        return buildReturnableProducts(venta);
    }

    /**
     * Per sold line, real = delivered quantity still returnable to stock and virtual = quantity
     * still pending delivery. For example, 10 units sold pending, 4 delivered, and one return
     * ticket with 2 pending plus 1 real (cantidad 3) give virtual 10 − 4 − 2 = 4 and real 4 − (3 −
     * 2) = 3.
     */
    private List<ProductoVentaPorDevolverSupport> buildReturnableProducts(VentaDto venta) {
        // The checks are repeated here because returnSaleItems calls this method directly.
        Assert.notNull(venta, "La venta no existe con el id proporcionado");
        Assert.isTrue("Venta".equals(venta.getTipo()), "No se puede devolver por que el ticket es de devolución");
        Assert.isTrue("Vigente".equals(venta.getStatus()), "La ticket está cancelada");
        Assert.isTrue(!"Pendiente".equals(venta.getMetodoPago()), "La remisión está pendiente de pago no se puede devolver");
        // real starts as the exit movement's quantity and virtual as the virtual movement's
        // quantity. Both are read through left joins, so lines without movements give nulls.
        Query q = Query.select(getConnectionProvider().getConnection(), "productoventa as e")
                .setProjection(createList()
                        .add(property("e.id"))
                        .add(property("p.id", "productoId"))
                        .add(property("p.codigo", "productoCodigo"))
                        .add(property("p.descripcion", "productoDescripcion"))
                        .add(property("p.tipo", "productoTipo"))
                        .add(property("p.seccion", "productoSeccion"))
                        .add(property("p.familia", "productoFamilia"))
                        .add(property("p.inventario", "productoInventario"))
                        .add(property("p.perecedero", "productoPerecedero"))
                        .add(property("mov.cantidad", "real"))
                        .add(property("vir.cantidad", "virtual"))
                        .add(property("vir.entregado", "virentregado"))
                        .add(property("vir.devuelto", "virdevuelto"))
                        .add(property("e.cantidad", "vendido"))
                        .add(property("e.precio"))
                        .add(property("e.importe"))
                        .add(property("e.descuento"))
                        .add(property("e.impuestos"))
                        .add(property("e.total"))
                        .add(property("e.impuestosjson"))
                        .add(property("ent.id", "entidadId"))
                        .add(property("ent.descripcion", "entidadDescripcion"))
                        .add(property("e.movimiento_id", "movimientoId"))
                        .add(property("e.virtual_id", "virtualId")))
                .leftJoin("producto as p", "p.id", "e.producto_id")
                .leftJoin("entidadatributo as ent", "ent.id", "e.entidad_id")
                .leftJoin("productomovimiento as mov", "mov.id", "e.movimiento_id")
                .leftJoin("productomovimientovirtual as vir", "vir.id", "e.virtual_id")
                .add(eq("e.venta_id", venta.getId()))
                .sortAsc("e.id");
        // Filled from inside the row mapper as rows are read, so it is complete only after
        // queryList returns. The loop below uses it.
        Map<Integer, BigDecimal> productosDevueltos = new HashMap<>();
        List<ProductoVentaPorDevolverSupport> productosPorDevolver = queryList(q, (ResultSet rs, int rowNum) -> {
            ProductoVentaPorDevolverSupport productoVenta = new ProductoVentaPorDevolverSupport();
            productoVenta.setId(rs.getInt("id"));
            productoVenta.setProductoId(rs.getInt("productoId"));
            productoVenta.setProductoCodigo(rs.getString("productoCodigo"));
            productoVenta.setProductoDescripcion(rs.getString("productoDescripcion"));
            productoVenta.setProductoTipo(rs.getString("productoTipo"));
            productoVenta.setProductoSeccion(rs.getString("productoSeccion"));
            productoVenta.setProductoFamilia(rs.getString("productoFamilia"));
            productoVenta.setProductoInventario(rs.getBoolean("productoInventario"));
            productoVenta.setProductoPerecedero(rs.getBoolean("productoPerecedero"));
            productoVenta.setReal(NumericUtils.safeBg(rs.getBigDecimal("real")));
            productoVenta.setVirtual(NumericUtils.safeBg(rs.getBigDecimal("virtual")));
            productoVenta.setVendido(rs.getBigDecimal("vendido"));
            productoVenta.setPrecio(rs.getBigDecimal("precio"));
            productoVenta.setImporte(rs.getBigDecimal("importe"));
            productoVenta.setDescuento(rs.getBigDecimal("descuento"));
            productoVenta.setImpuestos(rs.getBigDecimal("impuestos"));
            productoVenta.setTotal(rs.getBigDecimal("total"));
            productoVenta.setImpuestosJson(rs.getString("impuestosjson"));
            productoVenta.setEntidadId(rs.getInt("entidadId"));
            productoVenta.setEntidadDescripcion(rs.getString("entidadDescripcion"));
            productoVenta.setMovimientoId(rs.getInt("movimientoId"));
            productoVenta.setVirtualId(rs.getInt("virtualId"));
            // A line with no movement at all counts its whole sold quantity as real.
            if (productoVenta.getMovimientoId() == 0 && productoVenta.getVirtualId() == 0) {
                productoVenta.setReal(productoVenta.getVendido());
            }
            //sumar las entregas del producto virtual
            BigDecimal entregados = rs.getBigDecimal("virentregado");
            // Delivered units move from virtual to real, because they have left the pending state.
            if (entregados != null) {
                productoVenta.setReal(bgAdd(productoVenta.getReal(), entregados));
                productoVenta.setVirtual(bgDel(productoVenta.getVirtual(), entregados));
            }
            // Pending quantities already returned leave virtual here. They are remembered so they
            // are not subtracted from real again below.
            BigDecimal devueltos = rs.getBigDecimal("virdevuelto");
            if (devueltos != null) {
                productosDevueltos.put(productoVenta.getId(), devueltos);
                productoVenta.setVirtual(bgDel(productoVenta.getVirtual(), devueltos));
            }
            return productoVenta;
        });
        // consultar las devoluciones de la venta
        List<Integer> notasId = queryIntegers(Query.select(getConnectionProvider().getConnection(), "venta as e").setProjection(property("e.id")).add(eq("e.devuelta_id", venta.getId())));
        if (!notasId.isEmpty()) {
            // For each original line (devuelto_id), the total cantidad over all of its return
            // lines.
            q = Query.select(getConnectionProvider().getConnection(), "productoventa as e")
                    .setProjection(createList().add(property("e.devuelto_id")).add(sum("e.cantidad")))
                    .add(in("e.venta_id", notasId))
                    .leftJoin("productomovimiento as mov", "mov.id", "e.movimiento_id")
                    .addGroupBy("e.devuelto_id");
            List<Pair<Integer, BigDecimal>> productosDevuelto = queryList(q, (rs, rowNum) -> Pair.of(rs.getInt(1), rs.getBigDecimal(2)));

            Map<Integer, BigDecimal> ventaProductoDevuelto = productosDevuelto.stream().collect(Collectors.toMap(e -> e.getLeft(), e -> e.getRight()));
            for (ProductoVentaPorDevolverSupport productoVenta : productosPorDevolver) {
                if (!ventaProductoDevuelto.containsKey(productoVenta.getId())) {
                    continue;
                }
                BigDecimal devolver = ventaProductoDevuelto.get(productoVenta.getId());
                // A return line's cantidad holds real plus virtual returned, so the virtual part
                // already taken off is removed before reducing real.
                if (productosDevueltos.containsKey(productoVenta.getId())) {
                    devolver = NumericUtils.bgDel(devolver, productosDevueltos.get(productoVenta.getId()));
                }
                // For example, with 5 units returned on a line, 2 of which were pending and
                // already removed from virtual, real drops by 3.
                productoVenta.setReal(NumericUtils.bgDel(productoVenta.getReal(), devolver));
            }
        }
        return productosPorDevolver;
    }

    /**
     * Lists the distinct expiry dates of the stock lots that a sold line drew from, sorted
     * ascending, for perishable products only.
     */
    @Override
    public List<LocalDate> listSaleDates(int ventaProductoId) {
        // In ProductSaleParams, rowCount receives movimiento_id, index receives virtual_id,
        // enabled receives perecedero and amount receives cantidad. rs.getInt returns 0 for a null
        // id.
        ProductSaleParams ventaProducto = queryOne(Query.select(getConnectionProvider().getConnection(), "productoventa as e")
                .setProjection(createList()
                        .add(property("e.movimiento_id"))
                        .add(property("e.virtual_id"))
                        .add(property("p.perecedero"))
                        .add(property("e.cantidad")))
                .leftJoin("producto as p", "p.id", "e.producto_id")
                .leftJoin("productomovimiento as mov", "mov.id", "e.movimiento_id")
                .add(in("e.id", ventaProductoId)),
                (ResultSet rs, int rowNum) -> {
                    ProductSaleParams parametros = new ProductSaleParams(this);
                    parametros.rowCount = rs.getInt(1);
                    parametros.index = rs.getInt(2);
                    parametros.enabled = rs.getBoolean(3);
                    parametros.amount = rs.getBigDecimal(4);
                    return parametros;
                });
        // The result is empty when the product is not perishable or the line never moved stock.
        if (!ventaProducto.enabled || (ventaProducto.rowCount == 0 && ventaProducto.index == 0)) {
            return Collections.emptyList();
        }
        List<Integer> movimientosSalidaId = new ArrayList<>();
        if (ventaProducto.rowCount > 0) {
            movimientosSalidaId.add(ventaProducto.rowCount);
        }
        // The consumption rows of the virtual movement add their exit ids. This lookup runs
        // whenever amount, the line's cantidad, was read as non-null.
        if (ventaProducto.amount != null) {
            movimientosSalidaId.addAll(queryIntegers(Query.select(getConnectionProvider().getConnection(), "productomovimientovirtualconsumo as e")
                    .setProjection(distinct("e.salida_id"))
                    .add(eq("e.virtual_id", ventaProducto.index))));
        }
        if (movimientosSalidaId.isEmpty()) {
            return Collections.emptyList();
        }
        // Expiry dates come from the entry movements that the exits consumed, joined through
        // entrada_id. Entries without a caducidad are skipped.
        Query q = Query.select(getConnectionProvider().getConnection(), "productomovimientosalida as e")
                .setProjection(distinct("ent.caducidad"))
                .add(in("e.salida_id", movimientosSalidaId))
                .add(isNotNull("ent.caducidad"))
                .leftJoin("productomovimiento as ent", "ent.id", "e.entrada_id")
                .sortAsc("ent.caducidad");
        return this.queryList(q, (ResultSet rs, int rowNum) -> {
            return toLocalDate2(rs.getDate(1));
        });
    }

    /**
     * Collects the invoice ids that have no xml_id, then returns the venta.ingreso_id values that
     * match them. An invoice linked to several sales appears once per sale.
     */
    @Override
    public List<Integer> listSaleIds() {
        List<Integer> ids = queryIntegers(Query.select(getConnectionProvider().getConnection(), "ingreso as e").setProjection(property("e.id")).add(isNull("e.xml_id")));
        if (ids.size() == 0) {
            return Collections.EMPTY_LIST;
        }
        return queryIntegers(Query.select(getConnectionProvider().getConnection(), "venta as e").setProjection(property("e.ingreso_id")).add(anyEq("e.ingreso_id", ids)));
    }

    /**
     * Returns distinct branch ids, with 0 for a null sucursal_id, that have at least one sale
     * without an invoice.
     */
    @Override
    public List<Integer> listOpenSaleIds() {
        return queryIntegers(Query.select(getConnectionProvider().getConnection(), "venta as e")
                .setProjection(distinct("coalesce(e.sucursal_id, 0)"))
                .add(isNull("e.ingreso_id"))
        );
    }

    /**
     * Returns the distinct days, truncated with date_trunc, that have uninvoiced sales of the
     * given branch before hasta, in ascending order. The query is built without a connection and
     * run through the JdbcTemplate with its SQL, arguments and types.
     */
    @Override
    public List<Date> listSaleDatesByDay(int sucursal, Date hasta) {
        Assert.notNull(hasta, "La fecha hasta es inválida");
        Query q = Query.select("venta as e")
                .setProjection(sql("distinct date_trunc('day', e.fecha)", "f"))
                .add(sucursal == 0 ? isNull("e.sucursal_id") : eq("e.sucursal_id", sucursal))
                .add(isNull("e.ingreso_id"))
                .add(lt("e.fecha", hasta))
                .sortAsc("f");
        return getJdbcTemplate().queryForList(q.getSql(), q.getArgs(), q.getTypes(), Date.class);
    }

    /**
     * Same lookup as findSale, typed as Object and taking a raw List of filters.
     */
    @Override
    public Object findSaleAsObject(List filtros) {
        return findSale(filtros);
    }
}
