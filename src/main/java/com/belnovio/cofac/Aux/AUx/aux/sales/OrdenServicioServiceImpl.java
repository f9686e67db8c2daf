/*
 * Keeps service orders in the "ordenservicio" table and their material lines in
 * "productoordenservicio", building SQL with the query builder and the query helpers inherited
 * from InventoryValuation. An order is inserted as "Abierta" with the next folio of its serie, can
 * be edited while open, and is closed as "Terminada" by setServiceOrderDetails, which may add a
 * service line, rebuild the tax JSON and consume inventory entries. A finished order is then
 * turned into either a sale or an income, and its id is recorded on the order. Material lines may
 * own an outgoing inventory movement, created when inventory control is on; update, cancel and the
 * note method adjust or delete those movements. The tax JSON maps each tax name to an object with
 * base "b", acronym "s", position "pos", rate "por", type "t", local flag "l" and value "v".
 */
package com.belnovio.cofac.Aux.AUx.aux.sales;

import com.belnovio.cofac.dto.empresa.ImpuestoDto;
import com.belnovio.cofac.dto.empresa.IngresoDto;
import com.belnovio.cofac.dto.empresa.PartidaIngresoDto;
import com.belnovio.cofac.dto.empresa.PersonaDto;
import com.belnovio.cofac.dto.empresa.inventarios.EntidadAtributoDto;
import com.belnovio.cofac.dto.empresa.inventarios.ProductoDto;
import com.belnovio.cofac.dto.empresa.inventarios.ProductoMovimientoDto;
import com.belnovio.cofac.dto.empresa.ventas.OrdenServicioDto;
import com.belnovio.cofac.dto.empresa.ventas.ProductoOrdenServicioDto;
import com.belnovio.cofac.dto.empresa.ventas.ProductoVentaDto;
import com.belnovio.cofac.dto.empresa.ventas.TipoOrdenServicioDto;
import com.belnovio.cofac.dto.empresa.ventas.VentaDto;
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
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.Assert;

import com.belnovio.cofac.sales.ServiceOrderService;
import com.belnovio.cofac.inventario.movimientos.InventoryValuation;
import com.belnovio.cofac.mapper.ventas.OrdenServicioRowMapper;
import com.belnovio.cofac.mapper.ventas.ProductoOrdenServicioRowMapper;
import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.cofac.util2.FilterBuilders;
import com.belnovio.cofac.util2.TaxUtils;

/**
 * Acts as the ServiceOrderService, mixing direct table writes through executeUpdate2 with DAO
 * calls through the injected data context; consumeEntries, queryInt, queryList, applyFilters and
 * the other helpers come from the InventoryValuation base.
 */
public class OrdenServicioServiceImpl extends InventoryValuation implements ServiceOrderService {
    /**
     * Source of every DAO used here: personas, order types, products, attribute entities,
     * configuration, taxes, product movements, sales and incomes.
     */
    @Autowired
    private EmpresaDataContext dataContext;
    
    /**
     * Monitor held only by insertServiceOrder, so two inserts through this instance can't both
     * read the same max folio before either row is written.
     */
    private final Object lock = new Object();
    
    /**
     * Next folio for a serie: the highest stored folio among orders whose serie equals the trimmed
     * argument, plus one. With folios 1 to 7 stored under "A", the result is 8. A null serie is
     * trimmed to the empty string for the lookup.
     */
    @Override
    public int countServiceOrdersByCode(final String serie) {
        // The max(...) projection runs as raw SQL and queryInt turns the single value into an int
        // before one is added.
        return this.queryInt(Query.select(this.getDatabase().getConnection(), "ordenservicio as e")
            .setProjection(Projections.sql("max(e.folio)", "max"))
            .add(Restrictions.eq("e.serie", StringUtils.trimToEmpty(serie)))) + 1;
    }
    
    /**
     * Header checks shared by insert and update. Each failed check throws IllegalArgumentException
     * from Spring's Assert with the given message. Amounts are only checked for null, not for
     * sign, and the serie may be empty but not null.
     */
    private void validateOrden(final OrdenServicioDto orden) {
        Assert.notNull(orden, "La orden es inválida");
        Assert.isTrue(orden.getClienteId() > 0, "El id del cliente es inválido");
        Assert.isTrue(orden.getTipoId() > 0, "El id del tipo es inválido");
        Assert.notNull(orden.getFecha(), "La fecha de servicio es requerida");
        Assert.hasText(orden.getResponsable(), "El responsable es requerido");
        Assert.notNull(orden.getSerie(), "La serie es requerida");
        Assert.hasText(orden.getDescripcion(), "La descripción del servicio es requerida");
        Assert.hasText(orden.getLugar(), "El lugar del servicio es requerido");
        Assert.notNull(orden.getSubtotal(), "El subtotal es inválido");
        Assert.notNull(orden.getDescuento(), "El descuento es inválido");
        Assert.notNull(orden.getImpuestos(), "Los impuestos son inválidoo");
        Assert.notNull(orden.getTotal(), "El total es inválido");
    }
    
    /**
     * Public entry for creating an order; the whole insert, from validation to the last line row,
     * runs inside the lock.
     */
    @Override
    public int insertServiceOrder(final OrdenServicioDto orden, final List<ProductoOrdenServicioDto> productos) {
        synchronized (this.lock) {
            return this.insertOrden(orden, productos);
        }
    }
    
    /**
     * Validates the header and lines, sums material totals and per-tax bases, builds the header
     * tax JSON, inserts the order row and then one line row per material, each with its own
     * inventory movement when inventory is controlled. Returns the new order id. The caller's DTO
     * is modified: its folio is set.
     */
    private int insertOrden(final OrdenServicioDto orden, final List<ProductoOrdenServicioDto> productos0) {
        this.validateOrden(orden);
        // A nonzero id is refused because the id always comes from the sequence below, never from
        // the caller.
        Assert.isTrue(orden.getId() == 0, "El id de la orden debe ser cero");
        // A null list becomes empty, so an order with no materials is allowed and every loop below
        // just skips.
        final List<ProductoOrdenServicioDto> productos = (productos0 == null) ? Collections.emptyList() : productos0;
        // Validaciones...
        final PersonaDto cliente = this.dataContext.personaDao().findById(FilterBuilders.byId(orden.getClienteId()));
        Assert.notNull(cliente, "El cliente no existe con el id proporcionado");
        final TipoOrdenServicioDto tipo = this.dataContext.tipoOrdenServicioDao()
            .findOne(FilterBuilders.byId(orden.getTipoId()));
        Assert.notNull(tipo, "El cliente no existe con el id proporcionado");
        // Repair types need the customer's report; other types may leave it empty.
        if (tipo.isReparacion()) {
            Assert.hasText(orden.getReporte(), "El reporte del cliente es requerido");
        }
        // All lines are checked in a first pass before any database lookup, so a bad amount fails
        // before products are read. Quantity, price and amount must be strictly positive; discount
        // may be zero.
        for (final ProductoOrdenServicioDto item : productos) {
            Assert.isTrue(item.getProductoId() > 0, "El producto es requerido");
            Assert.notNull(item.getCantidad(), "La cantidad es inválida");
            Assert.notNull(item.getPrecio(), "El precio de venta es inválido");
            Assert.notNull(item.getImporte(), "El importe es inválido");
            Assert.notNull(item.getDescuento(), "El descuento es inválido");
            Assert.isTrue(NumericUtils.gtZero(item.getCantidad()),
                "La cantidad de los productos debe ser mayor que cero");
            Assert.isTrue(NumericUtils.gtZero(item.getPrecio()),
                "El costo de venta de los productos debe ser mayor que cero");
            Assert.isTrue(NumericUtils.gtZero(item.getImporte()),
                "El importe de los productos debe ser mayor que cero");
            Assert.isTrue(NumericUtils.gteZero(item.getDescuento()),
                "El descuento de los productos debe ser mayor o igual que cero");
        }
        // Per-tax base accumulated from the lines, keyed by tax name; filled only when the type
        // itemizes materials, and used later to solve the header tax bases.
        final Map<String, BigDecimal> map = new HashMap<String, BigDecimal>();
        // Sum of line totals, stored as "totalmateriales"; it is summed whatever the type's
        // itemizing setting is.
        BigDecimal totalMateriales = NumericUtils.ZERO;
        for (final ProductoOrdenServicioDto item : productos) {
            final ProductoDto producto = this.dataContext.productoDao()
                .findOne(FilterBuilders.byId(item.getProductoId()));
            Assert.notNull(producto, "El producto no existe: " + item.getProductoCodigo());
            // Only stock items and kits may be materials; services and other product types are
            // refused here.
            Assert.isTrue("Producto".equals(producto.getTipo()) || "Kit/Receta".equals(producto.getTipo()),
                "Todos los materiales deben ser de tipo Producto o Kit/Receta: " + producto.getDescripcion());
            // An attribute entity is optional; when given it must belong to the same attribute
            // group as the product.
            if (item.getEntidadId() > 0) {
                final EntidadAtributoDto entidad = this.dataContext.atributoProductoDao()
                    .findOne(FilterBuilders.byId(item.getEntidadId()));
                Assert.notNull(entidad, "La entidad de atributos no existe con el id proporcionado");
                Assert.isTrue(entidad.getGrupoId() == producto.getGrupoId(),
                    "El grupo de atributos no coincide en el producto y entidad");
            }
            totalMateriales = CfdiReportUtils.sumAmounts(totalMateriales, new BigDecimal[] { item.getTotal() });
            if (tipo.isDesglosarMaterial()) {
                // Each line's tax JSON must parse as a JSON object whose entries each carry a "b"
                // base. Two lines with an IVA base of 100 and 50 leave 150 under "IVA" in the map.
                final JSONObject impuestosItem = new JSONObject(item.getImpuestosJson());
                for (final String nombre : impuestosItem.keySet()) {
                    final JSONObject impuesto = impuestosItem.getJSONObject(nombre);
                    map.put(nombre,
                        NumericUtils.bgAdd(NumericUtils.safeBg(map.get(nombre)), impuesto.getBigDecimal("b")));
                }
            }
        }
        // Inventory is controlled when this boolean setting is false; when it is true no movements
        // are created and movimiento_id stays null.
        final boolean controlaInventario = !this.dataContext.configuracionDao().getBoolean("__705__");
        int almacenId = 0;
        if (controlaInventario) {
            // The warehouse id is read from key "0" of the JSON setting; a missing key gives 0,
            // which fails the check below.
            almacenId = this.dataContext.configuracionDao().getJsonObject("__707__").optInt("0", 0);
            Assert.isTrue(almacenId > 0, "No existe almacén predeterminado de donde se toman los productos para venta");
        }
        // Valores de impuestos
        JSONObject impuestosObj = null;
        // The caller's tax JSON is a flat map from tax name to amount. Each name must exist among
        // the taxes defined for "Factura"; an unknown name leaves impuesto2 null. Collectors.toMap
        // throws IllegalStateException if two invoice taxes share a unique name.
        if (orden.getImpuestosJson() != null) {
            final Map<String, ImpuestoDto> impuestosFactura = this.dataContext.impuestoDao()
                .findByDocumentType("Factura").stream()
                .collect(Collectors.toMap(imp -> imp.getNombreUnico(), imp -> imp));
            impuestosObj = new JSONObject();
            final JSONObject impuestosEntrada = new JSONObject(orden.getImpuestosJson());
            for (final String nombre2 : impuestosEntrada.keySet()) {
                final BigDecimal valor = impuestosEntrada.getBigDecimal(nombre2);
                final ImpuestoDto impuesto2 = impuestosFactura.get(nombre2);
                final JSONObject impuestoJson = new JSONObject();
                // With a positive rate the base is solved from the amount, the rate and the summed
                // material base. With a zero rate the summed base is used as is; when no line
                // carried that tax the value is null, and org.json's put then leaves "b" out of
                // the object.
                if (NumericUtils.gtZero(impuesto2.getPorcentaje())) {
                    impuestoJson.put("b", CfdiReportUtils.solveTaxBase(valor, impuesto2.getPorcentaje(),
                        map.get(nombre2), ""));
                } else {
                    impuestoJson.put("b", map.get(nombre2));
                }
                impuestoJson.put("s", impuesto2.getSiglas());
                impuestoJson.put("pos", impuesto2.getPosicion());
                impuestoJson.put("por", impuesto2.getPorcentaje());
                impuestoJson.put("t", impuesto2.getTipo());
                impuestoJson.put("l", impuesto2.isLocal());
                impuestoJson.put("v", valor);
                impuestosObj.put(nombre2, impuestoJson);
            }
        }
        // Insertar la orden
        final int ordenId = this.queryInt(Query.fromSequence(this.getDatabase().getConnection(), "cofac_sequence"));
        // The seller column stores the schema name returned by the base class.
        final String vendedor = this.getSchemaName();
        // The folio is set on the DTO before the insert and before the movement labels below are
        // built, so both the row and the movement observations carry the new folio.
        orden.setFolio(this.countServiceOrdersByCode(orden.getSerie()));
        // New orders start "Abierta" with return date, diagnosis, observations and service total
        // empty or zero; those are filled when the order is finished. venta_id and ingreso_id stay
        // null until conversion.
        this.executeUpdate2(Query.insert(this.getDatabase().getConnection(), "ordenservicio")
            .addValue("id", ordenId)
            .addValue("status", "Abierta")
            .addValue("vendedor", vendedor)
            .addValue("cliente_id", cliente.getId())
            .addValue("tipo_id", tipo.getId())
            .addValue("fecha", orden.getFecha())
            .addValue("responsable", orden.getResponsable())
            .addValue("serie", orden.getSerie())
            .addValue("folio", orden.getFolio())
            .addValue("reporte", orden.getReporte())
            .addValue("descripcion", orden.getDescripcion())
            .addValue("lugar", orden.getLugar())
            .addValue("retorno", null)
            .addValue("diagnostico", "")
            .addValue("observaciones", "")
            .addValue("totalservicio", NumericUtils.ZERO)
            .addValue("totalmateriales", totalMateriales)
            .addValue("subtotal", orden.getSubtotal())
            .addValue("descuento", orden.getDescuento())
            .addValue("impuestos", orden.getImpuestos())
            .addValue("total", orden.getTotal())
            .addValue("impuestosjson", (impuestosObj != null) ? impuestosObj.toString() : null)
            .addValue("venta_id", null)
            .addValue("ingreso_id", null));
        // Insertar los productos de la orden
        for (final ProductoOrdenServicioDto item2 : productos) {
            // Zero means no movement; it is stored as null below.
            int movimientoId = 0;
            if (controlaInventario) {
                // An outgoing movement from the default warehouse, priced at the line's sale price
                // and labelled with the order's serie and folio.
                final ProductoMovimientoDto movimiento = new ProductoMovimientoDto();
                movimiento.setAlmacenId(almacenId);
                movimiento.setProductoId(item2.getProductoId());
                movimiento.setEntidadId(item2.getEntidadId());
                movimiento.setVentaCajaId(0);
                movimiento.setCosto(item2.getPrecio());
                movimiento.setCantidad(item2.getCantidad());
                movimiento.setObservaciones("Orden de Servicio: " + CfdiReportUtils.ordenServicioLabel(orden));
                // applyMovement returns an int array; its first element is taken as the id of the
                // movement created for this line.
                movimientoId = this.dataContext.productoMovimientoDao().applyMovement(movimiento, null, false, false)[0];
            }
            // Each line takes its own id from the same sequence as the orders.
            final int detalleId = this.queryInt(Query.fromSequence(this.getDatabase().getConnection(), "cofac_sequence"));
            this.executeUpdate2(Query.insert(this.getDatabase().getConnection(), "productoordenservicio").addValue("id", detalleId)
                .addValue("orden_id", ordenId).addValue("producto_id", item2.getProductoId())
                .addValue("cantidad", item2.getCantidad()).addValue("precio", item2.getPrecio())
                .addValue("importe", item2.getImporte()).addValue("descuento", item2.getDescuento())
                .addValue("impuestos", item2.getImpuestos()).addValue("total", item2.getTotal())
                .addValue("impuestosjson", item2.getImpuestosJson())
                .addValue("entidad_id", (item2.getEntidadId() == 0) ? null : item2.getEntidadId())
                .addValue("movimiento_id", (movimientoId == 0) ? null : movimientoId));
        }
        // The new order id, which update, cancel, finish and the conversions later take as their
        // key.
        return ordenId;
    }
    
    /**
     * Updates are allowed only while the order is open. Unlike insert, this method is not under
     * the lock. As in insert, materials may be of type "Producto" or "Kit/Receta".
     */
    @Override
    public void updateServiceOrder(final OrdenServicioDto orden, final List<ProductoOrdenServicioDto> productos0) {
        // Same header checks as insert, but here the id must point at an existing open order.
        this.validateOrden(orden);
        Assert.isTrue(orden.getId() > 0, "El id de la orden debe ser mayor que cero");
        final List<ProductoOrdenServicioDto> productos = (productos0 == null) ? Collections.emptyList() : productos0;
        // Validaciones...
        final OrdenServicioDto actual = this.findOrden(FilterBuilders.byId(orden.getId()));
        Assert.notNull(actual, "La orden de servicio no existe con el id proporcionado");
        // The status test calls endsWith on the literal, so it passes when the stored status is a
        // suffix of "Abierta", as "Abierta" itself is.
        Assert.isTrue("Abierta".endsWith(actual.getStatus()), "La orden de servicio ya fue terminada o cancelada");
        final PersonaDto cliente = this.dataContext.personaDao().findById(FilterBuilders.byId(orden.getClienteId()));
        Assert.notNull(cliente, "El cliente no existe con el id proporcionado");
        final TipoOrdenServicioDto tipo = this.dataContext.tipoOrdenServicioDao()
            .findOne(FilterBuilders.byId(orden.getTipoId()));
        Assert.notNull(tipo, "El cliente no existe con el id proporcionado");
        if (tipo.isReparacion()) {
            Assert.hasText(orden.getReporte(), "El reporte del cliente es requerido");
        }
        // Line checks identical to insert; every new list of lines is validated in full, whether
        // lines are new or kept.
        for (final ProductoOrdenServicioDto item : productos) {
            Assert.isTrue(item.getProductoId() > 0, "El producto es requerido");
            Assert.notNull(item.getCantidad(), "La cantidad es inválida");
            Assert.notNull(item.getPrecio(), "El precio de venta es inválido");
            Assert.notNull(item.getImporte(), "El importe es inválido");
            Assert.notNull(item.getDescuento(), "El descuento es inválido");
            Assert.isTrue(NumericUtils.gtZero(item.getCantidad()),
                "La cantidad de los productos debe ser mayor que cero");
            Assert.isTrue(NumericUtils.gtZero(item.getPrecio()),
                "El costo de venta de los productos debe ser mayor que cero");
            Assert.isTrue(NumericUtils.gtZero(item.getImporte()),
                "El importe de los productos debe ser mayor que cero");
            Assert.isTrue(NumericUtils.gteZero(item.getDescuento()),
                "El descuento de los productos debe ser mayor o igual que cero");
        }
        // Bases are recomputed from the whole incoming list, not from the stored lines.
        final Map<String, BigDecimal> map = new HashMap<String, BigDecimal>();
        BigDecimal totalMateriales = NumericUtils.ZERO;
        for (final ProductoOrdenServicioDto item : productos) {
            final ProductoDto producto = this.dataContext.productoDao()
                .findOne(FilterBuilders.byId(item.getProductoId()));
            Assert.notNull(producto, "El producto no existe: " + item.getProductoCodigo());
            Assert.isTrue("Producto".equals(producto.getTipo()) || "Kit/Receta".equals(producto.getTipo()),
                "Todos los materiales deben ser de tipo Producto o Kit/Receta: " + item.getProductoCodigo());
            if (item.getEntidadId() > 0) {
                final EntidadAtributoDto entidad = this.dataContext.atributoProductoDao()
                    .findOne(FilterBuilders.byId(item.getEntidadId()));
                Assert.notNull(entidad, "La entidad de atributos no existe con el id proporcionado");
                Assert.isTrue(entidad.getGrupoId() == producto.getGrupoId(),
                    "El grupo de atributos no coincide en el producto y entidad");
            }
            totalMateriales = CfdiReportUtils.sumAmounts(totalMateriales, new BigDecimal[] { item.getTotal() });
            if (tipo.isDesglosarMaterial()) {
                final JSONObject impuestosItem = new JSONObject(item.getImpuestosJson());
                for (final String nombre : impuestosItem.keySet()) {
                    final JSONObject impuesto = impuestosItem.getJSONObject(nombre);
                    map.put(nombre,
                        NumericUtils.bgAdd(NumericUtils.safeBg(map.get(nombre)), impuesto.getBigDecimal("b")));
                }
            }
        }
        // Read again on each update, so lines added now follow the current setting even if the
        // order was created under the other one.
        final boolean controlaInventario = !this.dataContext.configuracionDao().getBoolean("__705__");
        int almacenId = 0;
        if (controlaInventario) {
            almacenId = this.dataContext.configuracionDao().getJsonObject("__707__").optInt("0", 0);
            Assert.isTrue(almacenId > 0, "No existe almacén predeterminado de donde se toman los productos para venta");
        }
        // Stored lines keyed by line id. Incoming lines whose id is in this map are updated;
        // others, such as id 0, are inserted; entries left in the map after the loop are deleted.
        final Map<Integer, ProductoOrdenServicioDto> existentes = this
            .findServiceOrderProducts(FilterBuilders.eq("e.orden_id", actual.getId()), null, -1, -1).stream()
            .collect(Collectors.toMap(p -> p.getId(), p -> p));
        // Valores de impuestos
        JSONObject impuestosObj = null;
        // Same tax JSON build as insert: flat name-to-amount input, bases solved from the rate and
        // the material bases.
        if (orden.getImpuestosJson() != null) {
            final Map<String, ImpuestoDto> impuestosFactura = this.dataContext.impuestoDao()
                .findByDocumentType("Factura").stream()
                .collect(Collectors.toMap(imp -> imp.getNombreUnico(), imp -> imp));
            impuestosObj = new JSONObject();
            final JSONObject impuestosEntrada = new JSONObject(orden.getImpuestosJson());
            for (final String nombre2 : impuestosEntrada.keySet()) {
                final BigDecimal valor = impuestosEntrada.getBigDecimal(nombre2);
                final ImpuestoDto impuesto2 = impuestosFactura.get(nombre2);
                final JSONObject impuestoJson = new JSONObject();
                if (NumericUtils.gtZero(impuesto2.getPorcentaje())) {
                    impuestoJson.put("b", CfdiReportUtils.solveTaxBase(valor, impuesto2.getPorcentaje(),
                        map.get(nombre2), ""));
                } else {
                    impuestoJson.put("b", map.get(nombre2));
                }
                impuestoJson.put("s", impuesto2.getSiglas());
                impuestoJson.put("pos", impuesto2.getPosicion());
                impuestoJson.put("por", impuesto2.getPorcentaje());
                impuestoJson.put("t", impuesto2.getTipo());
                impuestoJson.put("l", impuesto2.isLocal());
                impuestoJson.put("v", valor);
                impuestosObj.put(nombre2, impuestoJson);
            }
        }
        // Actualizar el servicio
        final Query query = Query.update(this.getDatabase().getConnection(), "ordenservicio");
        if (actual.getClienteId() != cliente.getId()) {
            query.addValue("cliente_id", cliente.getId());
        }
        if (actual.getTipoId() != tipo.getId()) {
            query.addValue("tipo_id", tipo.getId());
        }
        if (Helper.isDiff(actual.getFecha(), orden.getFecha())) {
            query.addValue("fecha", orden.getFecha());
        }
        if (Helper.isDiff(actual.getResponsable(), orden.getResponsable())) {
            query.addValue("responsable", orden.getResponsable());
        }
        // Moving an order to another serie gives it the next folio of that serie; within the same
        // serie a differing folio from the caller is written as sent. This update does not hold
        // the lock.
        if (Helper.isDiff(actual.getSerie(), orden.getSerie())) {
            query.addValue("serie", orden.getSerie());
            orden.setFolio(this.countServiceOrdersByCode(orden.getSerie()));
            query.addValue("folio", orden.getFolio());
        } else if (actual.getFolio() != orden.getFolio()) {
            query.addValue("folio", orden.getFolio());
        }
        if (Helper.isDiff(actual.getReporte(), orden.getReporte())) {
            query.addValue("reporte", orden.getReporte());
        }
        if (Helper.isDiff(actual.getDescripcion(), orden.getDescripcion())) {
            query.addValue("descripcion", orden.getDescripcion());
        }
        if (Helper.isDiff(actual.getLugar(), orden.getLugar())) {
            query.addValue("lugar", orden.getLugar());
        }
        // Compared with the sum just computed from the incoming lines, not with anything the
        // caller sent.
        if (Helper.isDiff(actual.getTotalMateriales(), totalMateriales)) {
            query.addValue("totalmateriales", totalMateriales);
        }
        if (Helper.isDiff(actual.getSubtotal(), orden.getSubtotal())) {
            query.addValue("subtotal", orden.getSubtotal());
        }
        if (Helper.isDiff(actual.getDescuento(), orden.getDescuento())) {
            query.addValue("descuento", orden.getDescuento());
        }
        if (Helper.isDiff(actual.getImpuestos(), orden.getImpuestos())) {
            query.addValue("impuestos", orden.getImpuestos());
        }
        if (Helper.isDiff(actual.getTotal(), orden.getTotal())) {
            query.addValue("total", orden.getTotal());
        }
        // The JSON strings are compared with isDiffJson, so a null new value counts as a change
        // and clears the stored JSON.
        if (Helper.isDiffJson(actual.getImpuestosJson(), (impuestosObj != null) ? impuestosObj.toString() : null)) {
            query.addValue("impuestosjson", (impuestosObj != null) ? impuestosObj.toString() : null);
        }
        // The id restriction is added only when there is something to write.
        if (query.getValues().size() > 0) {
            query.add(Restrictions.eq("id", actual.getId()));
            this.executeUpdate2(query);
        }
        // Actualizar los productos de la orden
        for (final ProductoOrdenServicioDto item2 : productos) {
            // Removing the match from the map marks the stored line as kept, so it won't be
            // deleted in the final loop.
            final ProductoOrdenServicioDto existente = existentes.remove(item2.getId());
            if (existente != null) {
                // Existe, actualizar datos en movimiento y orden
                final Query query2 = Query.update(this.getDatabase().getConnection(), "productoordenservicio");
                // Only amounts and tax JSON of a kept line are compared; its product and attribute
                // entity stay as stored even if the incoming line differs.
                if (Helper.isDiff(existente.getCantidad(), item2.getCantidad())) {
                    query2.addValue("cantidad", item2.getCantidad());
                }
                if (Helper.isDiff(existente.getPrecio(), item2.getPrecio())) {
                    query2.addValue("precio", item2.getPrecio());
                }
                if (Helper.isDiff(existente.getImporte(), item2.getImporte())) {
                    query2.addValue("importe", item2.getImporte());
                }
                if (Helper.isDiff(existente.getDescuento(), item2.getDescuento())) {
                    query2.addValue("descuento", item2.getDescuento());
                }
                if (Helper.isDiff(existente.getImpuestos(), item2.getImpuestos())) {
                    query2.addValue("impuestos", item2.getImpuestos());
                }
                if (Helper.isDiff(existente.getTotal(), item2.getTotal())) {
                    query2.addValue("total", item2.getTotal());
                }
                if (Helper.isDiffJson(existente.getImpuestosJson(), item2.getImpuestosJson())) {
                    query2.addValue("impuestosjson", item2.getImpuestosJson());
                }
                if (query2.getValues().size() > 0) {
                    query2.add(Restrictions.eq("id", existente.getId()));
                    this.executeUpdate2(query2);
                }
                // The line's movement gets the incoming quantity and price whether or not they
                // changed; a line stored without a movement is left without one.
                if (existente.getMovimientoId() > 0) {
                    this.dataContext.productoMovimientoDao().adjustCost(existente.getMovimientoId(),
                        item2.getCantidad(), item2.getPrecio());
                }
            } else {
                // No existe, agregar en movimiento y orden
                int movimientoId = 0;
                // New lines get a movement exactly as in insert, labelled with the order as it
                // stands after the header update.
                if (controlaInventario) {
                    final ProductoMovimientoDto movimiento = new ProductoMovimientoDto();
                    movimiento.setAlmacenId(almacenId);
                    movimiento.setProductoId(item2.getProductoId());
                    movimiento.setEntidadId(item2.getEntidadId());
                    movimiento.setVentaCajaId(0);
                    movimiento.setCosto(item2.getPrecio());
                    movimiento.setCantidad(item2.getCantidad());
                    movimiento.setObservaciones("Orden de Servicio: " + CfdiReportUtils.ordenServicioLabel(orden));
                    movimientoId = this.dataContext.productoMovimientoDao().applyMovement(movimiento, null, false,
                        false)[0];
                }
                // The new line is tied to the stored order id, as the incoming DTO's lines are
                // linked by id only.
                final int detalleId = this.queryInt(Query.fromSequence(this.getDatabase().getConnection(), "cofac_sequence"));
                this.executeUpdate2(Query.insert(this.getDatabase().getConnection(), "productoordenservicio").addValue("id", detalleId)
                    .addValue("orden_id", actual.getId()).addValue("producto_id", item2.getProductoId())
                    .addValue("cantidad", item2.getCantidad()).addValue("precio", item2.getPrecio())
                    .addValue("importe", item2.getImporte()).addValue("descuento", item2.getDescuento())
                    .addValue("impuestos", item2.getImpuestos()).addValue("total", item2.getTotal())
                    .addValue("impuestosjson", item2.getImpuestosJson())
                    .addValue("entidad_id", (item2.getEntidadId() == 0) ? null : item2.getEntidadId())
                    .addValue("movimiento_id", (movimientoId == 0) ? null : movimientoId));
            }
        }
        // Eliminar detalle de servicios que no existían en la nueva lista
        for (final ProductoOrdenServicioDto item3 : existentes.values()) {
            // Each stored line missing from the new list is deleted, then its outgoing movement is
            // removed, which is skipped for lines stored without one.
            this.executeUpdate2(
                Query.delete(this.getDatabase().getConnection(), "productoordenservicio").add(Restrictions.eq("id", item3.getId())));
            if (item3.getMovimientoId() > 0) {
                this.dataContext.productoMovimientoDao().deleteOutgoingMovement(item3.getMovimientoId(), 0);
            }
        }
    }
    
    /**
     * Deletes an open order outright: its lines, their movements and finally the order row. Unlike
     * setServiceOrderNote, nothing is kept.
     */
    @Override
    public void cancelServiceOrder(final int id) {
        // Validaciones...
        final OrdenServicioDto orden = this.findOrden(FilterBuilders.byId(id));
        Assert.notNull(orden, "La orden de servicio no existe con el id proporcionado");
        // Same suffix test on "Abierta" as update; finished or cancelled orders are refused.
        Assert.isTrue("Abierta".endsWith(orden.getStatus()), "La orden de servicio ya fue terminada o cancelada");
        // Eliminar los movimientos asociados a la orden
        final List<ProductoOrdenServicioDto> productos = this.findServiceOrderProducts(
            FilterBuilders.eq("e.orden_id", orden.getId()), null, -1, -1);
        // The lines are read before this delete so their movement ids are still known for the loop
        // that follows.
        this.executeUpdate2(
            Query.delete(this.getDatabase().getConnection(), "productoordenservicio").add(Restrictions.eq("orden_id", orden.getId())));
        for (final ProductoOrdenServicioDto item : productos) {
            if (item.getMovimientoId() > 0) {
                this.dataContext.productoMovimientoDao().deleteOutgoingMovement(item.getMovimientoId(), 0);
            }
        }
        // The order row goes last, after every line row that references it has been removed.
        this.executeUpdate2(
            Query.delete(this.getDatabase().getConnection(), "ordenservicio").add(Restrictions.eq("id", orden.getId())));
    }
    
    /**
     * Finishes an open order: sets "Terminada" and the service total, optionally adds a service
     * line and rebuilds the header totals and tax JSON, saves return date, diagnosis and notes,
     * then consumes the inventory entries behind each material movement.
     */
    @Override
    public void setServiceOrderDetails(final int id, final int productoId, final BigDecimal totalServicio,
        final Date retorno, final String diagnostico, final String observaciones) {
        // Validaciones...
        final OrdenServicioDto orden = this.findOrden(FilterBuilders.byId(id));
        Assert.notNull(orden, "La orden de servicio no existe con el id proporcionado");
        Assert.isTrue("Abierta".endsWith(orden.getStatus()), "La orden de servicio ya fue terminada o cancelada");
        final TipoOrdenServicioDto tipo = this.dataContext.tipoOrdenServicioDao()
            .findOne(FilterBuilders.byId(orden.getTipoId()));
        ProductoDto servicio = null;
        // When the type itemizes the service, productoId must be a catalog item of type "Servicio"
        // and the total must be positive; otherwise productoId is not read.
        if (tipo.isDesglosarServicio()) {
            servicio = this.dataContext.productoDao().findOne(FilterBuilders.byId(productoId));
            Assert.notNull(servicio, "El servicio no existe en el catálogo con el id proporcionado");
            Assert.isTrue("Servicio".equals(servicio.getTipo()), "El producto no es de tipo servicio");
            Assert.isTrue(NumericUtils.gtZero(NumericUtils.safeBg(totalServicio)),
                "Se requiere el precio total del servicio cuando el tipo lo desglosa");
        }
        // Repair types need a diagnosis here, just as they need a report at creation.
        if (tipo.isReparacion()) {
            Assert.hasText(diagnostico,
                "El diagnóstico es requerido cuando el tipo de servicio es por reparación");
        }
        // Obtener los productos de la orden
        final List<ProductoOrdenServicioDto> productos = this.findServiceOrderProducts(
            FilterBuilders.eq("e.orden_id", orden.getId()), null, -1, -1);
        // Actualizar detalle de la orden
        final Query query = Query.update(this.getDatabase().getConnection(), "ordenservicio").addValue("status", "Terminada")
            .addValue("totalservicio", totalServicio).add(Restrictions.eq("id", orden.getId()));
        if (tipo.isDesglosarServicio()) {
            // Calcular los impuestos del servicio
            final List<ImpuestoDto> impuestosFactura = this.dataContext.impuestoDao().findByDocumentType("Factura");
            // Only taxes named in the service product's tax codes are applied to the service.
            final List<String> nombresServicio = TaxUtils.getProductTaxCodes(servicio);
            BigDecimal porcentajeTotal = NumericUtils.ZERO;
            // Net rate: transfer rates add, rates typed "Retension" subtract, other types are
            // ignored. A 16 transfer and a 10 retention give 6.
            for (final ImpuestoDto impuesto3 : impuestosFactura) {
                if (nombresServicio.contains(impuesto3.getNombreUnico())) {
                    if ("Traslado".equals(impuesto3.getTipo())) {
                        porcentajeTotal = CfdiReportUtils.sumAmounts(porcentajeTotal, new BigDecimal[] { impuesto3.getPorcentaje() });
                    } else if ("Retension".equals(impuesto3.getTipo())) {
                        porcentajeTotal = CfdiReportUtils.subtractAmounts(porcentajeTotal, new BigDecimal[] { impuesto3.getPorcentaje() });
                    }
                }
            }
            // The entered total includes taxes, so the base is total / (1 + net rate / 100),
            // rounded to two places. A total of 116 with a net rate of 16 gives a base of 100.00.
            final BigDecimal base = CfdiReportUtils.round2(NumericUtils.bgDivide(totalServicio,
                NumericUtils.bgAdd(NumericUtils.bgDivide(porcentajeTotal, NumericUtils.ONE_HUNDRED),
                    NumericUtils.ONE)));
            BigDecimal impuestosTotal = NumericUtils.ZERO;
            final JSONObject impuestosServicio = new JSONObject();
            // Each applicable tax gets a JSON entry with the shared base and its amount rounded to
            // two places. Transfers add to the tax total, "Retension" subtracts, and any other
            // type is kept in the JSON but left out of the total.
            for (final ImpuestoDto impuesto5 : impuestosFactura) {
                if (!nombresServicio.contains(impuesto5.getNombreUnico())) {
                    continue;
                }
                final BigDecimal importe = CfdiReportUtils
                    .round2(NumericUtils.bgAmountOfPercent(base, impuesto5.getPorcentaje()));
                final JSONObject impuestoServicio = new JSONObject();
                impuestoServicio.put("b", base);
                impuestoServicio.put("s", impuesto5.getSiglas());
                impuestoServicio.put("pos", impuesto5.getPosicion());
                impuestoServicio.put("por", impuesto5.getPorcentaje());
                impuestoServicio.put("t", impuesto5.getTipo());
                impuestoServicio.put("l", impuesto5.isLocal());
                impuestoServicio.put("v", importe);
                impuestosServicio.put(impuesto5.getNombreUnico(), impuestoServicio);
                if ("Traslado".equals(impuesto5.getTipo())) {
                    impuestosTotal = CfdiReportUtils.sumAmounts(impuestosTotal, new BigDecimal[] { importe });
                } else {
                    if (!"Retension".equals(impuesto5.getTipo())) {
                        continue;
                    }
                    impuestosTotal = CfdiReportUtils.subtractAmounts(impuestosTotal, new BigDecimal[] { importe });
                }
            }
            // Line total is base plus net taxes; with base 100.00 and a 16% transfer of 16.00 it
            // is 116.00.
            BigDecimal total = CfdiReportUtils.sumAmounts(base, new BigDecimal[] { impuestosTotal });
            // Insertar detalle para el servicio
            final int detalleId2 = this.queryInt(Query.fromSequence(this.getDatabase().getConnection(), "cofac_sequence"));
            // The service line has quantity 1, price and amount equal to the base, no discount and
            // no movement, so the consumption loop below ignores it.
            this.executeUpdate2(Query.insert(this.getDatabase().getConnection(), "productoordenservicio").addValue("id", detalleId2)
                .addValue("orden_id", orden.getId()).addValue("producto_id", productoId)
                .addValue("cantidad", NumericUtils.ONE).addValue("precio", base).addValue("importe", base)
                .addValue("descuento", NumericUtils.ZERO).addValue("impuestos", impuestosTotal)
                .addValue("total", total).addValue("impuestosjson", impuestosServicio.toString())
                .addValue("entidad_id", null).addValue("movimiento_id", null));
            // Reiniciar bases e importes de los impuestos de la orden
            final JSONObject impuestosOrden = (orden.getImpuestosJson() != null)
                ? new JSONObject(orden.getImpuestosJson()) : new JSONObject();
            for (final String nombre : impuestosOrden.keySet()) {
                final JSONObject impuesto6 = impuestosOrden.getJSONObject(nombre);
                impuesto6.put("b", NumericUtils.ZERO);
                impuesto6.put("v", NumericUtils.ZERO);
            }
            // Sumarle el valor del impuesto del servicio
            final Map<String, BigDecimal> basesPorImpuesto = new HashMap<String, BigDecimal>();
            // Service taxes seed the per-tax bases with the service base, add any tax the header
            // didn't yet have, and set its value to the service tax amount.
            for (final String nombre2 : impuestosServicio.keySet()) {
                basesPorImpuesto.put(nombre2, base);
                JSONObject impuestoOrden = impuestosOrden.optJSONObject(nombre2);
                if (impuestoOrden == null) {
                    final JSONObject impuesto7 = impuestosServicio.getJSONObject(nombre2);
                    impuestoOrden = new JSONObject();
                    impuestoOrden.put("b", NumericUtils.ZERO);
                    impuestoOrden.put("s", impuesto7.getString("s"));
                    impuestoOrden.put("pos", impuesto7.getInt("pos"));
                    impuestoOrden.put("por", impuesto7.getBigDecimal("por"));
                    impuestoOrden.put("t", impuesto7.getString("t"));
                    impuestoOrden.put("l", impuesto7.getBoolean("l"));
                    impuestosOrden.put(nombre2, impuestoOrden);
                }
                impuestoOrden.put("v", impuestosServicio.getJSONObject(nombre2).optBigDecimal("v", NumericUtils.ZERO));
            }
            // Header totals start from the service line alone; material amounts are added only
            // when the type itemizes materials, otherwise the header holds the service figures
            // only.
            BigDecimal subtotal = base;
            BigDecimal descuento = NumericUtils.ZERO;
            if (tipo.isDesglosarMaterial()) {
                for (final ProductoOrdenServicioDto item3 : productos) {
                    subtotal = NumericUtils.bgAdd(subtotal, item3.getImporte());
                    descuento = NumericUtils.bgAdd(descuento, item3.getDescuento());
                    impuestosTotal = NumericUtils.bgAdd(impuestosTotal, item3.getImpuestos());
                    total = NumericUtils.bgAdd(total, item3.getTotal());
                    final JSONObject impuestosItem = new JSONObject(item3.getImpuestosJson());
                    for (final String nombre3 : impuestosItem.keySet()) {
                        // Each tax in a line's JSON must already exist in the header JSON, either
                        // stored or added from the service; getJSONObject throws JSONException
                        // otherwise.
                        final JSONObject impuesto8 = impuestosOrden.getJSONObject(nombre3);
                        final JSONObject impuestoItem = impuestosItem.getJSONObject(nombre3);
                        // Material bases are added to the running base for the tax, and each
                        // line's base and value are summed into the header entry.
                        basesPorImpuesto.put(nombre3, NumericUtils.bgAdd(
                            NumericUtils.safeBg(basesPorImpuesto.get(nombre3)), impuestoItem.getBigDecimal("b")));
                        impuesto8.put("b",
                            CfdiReportUtils.sumAmounts(impuesto8.getBigDecimal("b"), new BigDecimal[] { impuestoItem.getBigDecimal("b") }));
                        impuesto8.put("v",
                            CfdiReportUtils.sumAmounts(impuesto8.optBigDecimal("v", NumericUtils.ZERO), new BigDecimal[] { impuestoItem.optBigDecimal("v", NumericUtils.ZERO) }));
                    }
                }
            }
            // Each tax base is recomputed last, after all amounts are summed. A tax with a
            // positive rate gets its base solved from its amount, rate and the summed service and
            // material bases. A zero-rate tax takes that summed base directly.
            for (final String nombre4 : impuestosOrden.keySet()) {
                // A tax present only in the stored header has no entry in basesPorImpuesto, so its
                // base input is null.
                final JSONObject impuesto9 = impuestosOrden.getJSONObject(nombre4);
                final BigDecimal baseImpuesto = basesPorImpuesto.get(nombre4);
                final BigDecimal porcentaje = impuesto9.getBigDecimal("por");
                final BigDecimal valor = impuesto9.optBigDecimal("v", NumericUtils.ZERO);
                if (NumericUtils.gtZero(porcentaje)) {
                    impuesto9.put("b",
                        CfdiReportUtils.solveTaxBase(valor, porcentaje, baseImpuesto, ""));
                } else {
                    impuesto9.put("b", baseImpuesto);
                }
            }
            // These replace the header figures set at insert or update, since they now include the
            // service line.
            query.addValue("subtotal", subtotal).addValue("descuento", descuento)
                .addValue("impuestos", impuestosTotal).addValue("total", total)
                .addValue("impuestosjson", impuestosOrden.toString());
        }
        // Optional fields: a null date or a blank text leaves the stored value as it is.
        if (retorno != null) {
            query.addValue("retorno", retorno);
        }
        if (StringUtils.trimToNull(diagnostico) != null) {
            query.addValue("diagnostico", diagnostico);
        }
        if (StringUtils.trimToNull(observaciones) != null) {
            query.addValue("observaciones", observaciones);
        }
        // One statement writes the status, totals and optional fields together.
        this.executeUpdate2(query);
        // Lines without a movement, created while inventory was not controlled, consume nothing.
        for (final ProductoOrdenServicioDto item4 : productos) {
            if (item4.getMovimientoId() == 0) {
                continue;
            }
            final ProductoMovimientoDto movimiento = this.dataContext.productoMovimientoDao()
                .findOne(FilterBuilders.byId(item4.getMovimientoId()));
            final ProductoDto producto = this.dataContext.productoDao()
                .findOne(FilterBuilders.byId(item4.getProductoId()));
            // Virtual movements don't consume entries; real ones consume the moved quantity from
            // their warehouse through the inherited consumeEntries, keyed by the movement's id and
            // date.
            if (!movimiento.isVirtual()) {
                this.consumeEntries(producto, movimiento.getAlmacenId(), movimiento.getCantidad(),
                    movimiento.getFecha(), movimiento.getId());
            }
            // Only kits that are not inventoried go further: their stock lives in the component
            // movements, not in the kit.
            if (!"Kit/Receta".equals(producto.getTipo()) || producto.isInventario()) {
                continue;
            }
            // Component movements are the non-virtual children of the kit movement, taken oldest
            // first, and each consumes entries for its own product, warehouse and quantity.
            this.dataContext.productoMovimientoDao()
                .listAllMovements(
                    CollectionUtils.toList(new Filter[] {
                        FilterFactory.eq("e.padre_id", movimiento.getId()),
                        FilterFactory.eq("e.virtual", Boolean.FALSE) }),
                    CollectionUtils.toList(new Order[] { Order.asc("e.fecha") }), -1, -1)
                .forEach(mov -> this.consumeEntries(
                    this.dataContext.productoDao().findOne(FilterBuilders.byId(mov.getProductoId())),
                    mov.getAlmacenId(), mov.getCantidad(), mov.getFecha(), mov.getId()));
        }
    }
    
    /**
     * Marks an order "Cancelada" with the given note, keeping the order and its lines but dropping
     * every inventory movement. Open and finished orders are both accepted; only already cancelled
     * ones are refused.
     */
    @Override
    public void setServiceOrderNote(final int id, final String observaciones) {
        // Validaciones...
        final OrdenServicioDto orden = this.findOrden(FilterBuilders.byId(id));
        Assert.notNull(orden, "La orden de servicio no existe con el id proporcionado");
        Assert.isTrue(!"Cancelada".equals(orden.getStatus()), "La orden de servicio ya fue cancelada");
        Assert.hasText(observaciones, "Las observaciones son requeridas cuando se cancela la orden de servicio");
        // Desasociar los movimientos de los productos en la orden, cancelar movimientos
        for (final ProductoOrdenServicioDto item : this.findServiceOrderProducts(
            FilterBuilders.eq("e.orden_id", orden.getId()), null, -1, -1)) {
            // The line's link to its movement is cleared first, then the movement is deleted, so
            // the kept line never points at a removed movement.
            if (item.getMovimientoId() > 0) {
                this.executeUpdate2(
                    Query.update(this.getDatabase().getConnection(), "productoordenservicio").addValue("movimiento_id", null)
                        .add(Restrictions.eq("id", item.getId())));
                this.dataContext.productoMovimientoDao().deleteOutgoingMovement(item.getMovimientoId(), 0);
            }
        }
        // Cancelar la orden de servicio
        this.executeUpdate2(Query.update(this.getDatabase().getConnection(), "ordenservicio")
            .addValue("status", "Cancelada")
            .addValue("observaciones", observaciones)
            .add(Restrictions.eq("id", orden.getId())));
    }
    
    /**
     * Charges a finished order through a cash sale. It fails if the order was already sold or
     * invoiced directly, so only one of the two conversions can ever apply. The order stays
     * "Terminada"; only venta_id is set.
     */
    @Override
    public int convertServiceOrderToSale(final int id, final VentaDto venta,
        final List<ProductoVentaDto> productos) {
        final OrdenServicioDto orden = this.findOrden(FilterBuilders.byId(id));
        Assert.notNull(orden, "La orden de servicio no existe con el id proporcionado");
        Assert.isTrue("Terminada".endsWith(orden.getStatus()),
            "La orden de servicio debe estar terminada para poderse pagar");
        Assert.isTrue(orden.getVentaId() == 0, "La orden de servicio ya fué cobrada en caja");
        Assert.isTrue(orden.getIngresoDirectoId() == 0, "La orden ya fué facturada de manera directa");
        // Any observations on the sale DTO are replaced by the order label.
        venta.setObservaciones("Orden de Servicio: " + CfdiReportUtils.ordenServicioLabel(orden));
        final int ventaId = this.dataContext.ventaDao().insertSaleWithOptions(venta, productos, null, 0, true);
        // The order is linked to the sale only after the sale insert has returned its id.
        this.executeUpdate2(Query.update(this.getDatabase().getConnection(), "ordenservicio").addValue("venta_id", ventaId)
            .add(Restrictions.eq("id", orden.getId())));
        return ventaId;
    }
    
    /**
     * Invoices a finished order directly through an income with the given items; the same checks
     * as the sale conversion keep the two conversions exclusive.
     */
    @Override
    public int convertServiceOrderToIncome(final int id, final IngresoDto ingreso,
        final List<PartidaIngresoDto> partidas) {
        Assert.notNull(ingreso, "El objeto de factura es nulo");
        Assert.notEmpty(partidas, "El listado de partidas es inválido");
        final OrdenServicioDto orden = this.findOrden(FilterBuilders.byId(id));
        Assert.notNull(orden, "La orden de servicio no existe con el id proporcionado");
        Assert.isTrue("Terminada".endsWith(orden.getStatus()),
            "La orden de servicio debe estar terminada para poderse facturar");
        Assert.isTrue(orden.getVentaId() == 0, "La orden de servicio ya fué cobrada en caja");
        Assert.isTrue(orden.getIngresoDirectoId() == 0, "La orden ya fué facturada de manera directa");
        // Obtener el código de régimen del emisor
        final JSONObject regimen = this.dataContext.configuracionDao().getJsonObject("__002__");
        // The regime setting must hold exactly one entry, and that entry is read from key "1".
        Assert.isTrue(regimen.length() == 1, "Se ha definido más de 1 régimen fiscal");
        // An existing extra string must parse as a JSON object; its "rf" and "ord_ser" keys are
        // overwritten.
        final JSONObject extra = StringUtils.isNotEmpty(ingreso.getExtra()) ? new JSONObject(ingreso.getExtra())
            : new JSONObject();
        extra.put("rf", regimen.getString("1"));
        // The order reference stores serie, folio and id under "s", "f" and "id".
        final JSONObject ordenRef = new JSONObject();
        ordenRef.put("s", orden.getSerie());
        ordenRef.put("f", orden.getFolio());
        ordenRef.put("id", orden.getId());
        extra.put("ord_ser", ordenRef);
        ingreso.setExtra(extra.toString());
        // The income is saved with the updated extra before the order row is linked to it.
        final int ingresoId = this.dataContext.ingresoDao().saveWithDetails(ingreso, partidas, null);
        this.executeUpdate2(Query.update(this.getDatabase().getConnection(), "ordenservicio").addValue("ingreso_id", ingresoId)
            .add(Restrictions.eq("id", orden.getId())));
        return ingresoId;
    }
    
    /**
     * Counts orders with client, type, sale and income joined under the aliases c, t, v and i, so
     * filters may name columns of those tables.
     */
    @Override
    public int countOrdenes(final List<Filter> filtros) {
        final Query query = Query.select(this.getDatabase().getConnection(), "ordenservicio as e")
            .setProjection(Projections.count("e.id")).leftJoin("persona c", "c.id", "e.cliente_id")
            .leftJoin("tipoordenservicio as t", "t.id", "e.tipo_id").leftJoin("venta as v", "v.id", "e.venta_id")
            .leftJoin("ingreso as i", "i.id", "e.ingreso_id");
        this.applyFilters(query, filtros);
        return this.queryInt(query);
    }
    
    /**
     * Lists orders with client, type and sale data; the income is taken either through the sale's
     * income (alias iv) or the direct one (alias id). The coalesce columns prefer the sale's
     * income when both exist. Internal callers pass -1 for page size and number.
     */
    @Override
    public List<OrdenServicioDto> findOrdenes(final List<Filter> filtros, final List<Order> orders,
        final int pageSize, final int pageNumber) {
        final Query query = Query
            .select(this.getDatabase().getConnection(), "ordenservicio as e")
            .setProjection(
                Projections.createList().add(Projections.property("e.id")).add(Projections.property("e.status"))
                    .add(Projections.property("e.vendedor")).add(Projections.property("c.id", "clienteId"))
                    .add(Projections.property("c.nombre", "cliente")).add(Projections.property("c.rfc", "clienteRfc"))
                    .add(Projections.property("t.id", "tipoId")).add(Projections.property("t.nombre", "tipo"))
                    .add(Projections.property("e.fecha")).add(Projections.property("e.responsable"))
                    .add(Projections.property("e.serie")).add(Projections.property("e.folio"))
                    .add(Projections.property("e.descripcion")).add(Projections.property("e.reporte"))
                    .add(Projections.property("e.lugar")).add(Projections.property("e.retorno"))
                    .add(Projections.property("e.diagnostico")).add(Projections.property("e.observaciones"))
                    .add(Projections.property("e.totalservicio")).add(Projections.property("e.totalmateriales"))
                    .add(Projections.property("e.subtotal")).add(Projections.property("e.descuento"))
                    .add(Projections.property("e.impuestos")).add(Projections.property("e.total"))
                    .add(Projections.property("e.impuestosjson")).add(Projections.property("v.id", "ventaId"))
                    .add(Projections.property("v.folio", "ventaFolio")).add(Projections.property("iv.id", "ingresoVentaId"))
                    .add(Projections.property("id.id", "ingresoDirectoId"))
                    .add(Projections.sql("coalesce(iv.serie, id.serie)", "ingresoSerie"))
                    .add(Projections.sql("coalesce(iv.folio, id.folio)", "ingresoFolio"))
                    .add(Projections.sql("coalesce(iv.uuid, id.uuid)", "ingresoUuid"))
                    .add(Projections.sql("coalesce(iv.xml_id, id.xml_id)", "ingresoXmlId"))
                    .add(Projections.sql("coalesce(iv.enviado, id.enviado)", "ingresoEnviado")))
            .leftJoin("persona c", "c.id", "e.cliente_id").leftJoin("tipoordenservicio as t", "t.id", "e.tipo_id")
            .leftJoin("venta as v", "v.id", "e.venta_id").leftJoin("ingreso as iv", "iv.id", "v.ingreso_id")
            .leftJoin("ingreso as id", "id.id", "e.ingreso_id").setPageSize(pageSize).setPageNumber(pageNumber);
        this.applyFilters(query, filtros);
        this.applyOrders(query, orders);
        return this.queryList(query, new OrdenServicioRowMapper());
    }
    
    /**
     * Used by every state-changing method to load the current order; the unpaged list is reduced
     * by singleOrNull, and callers assert the result is not null.
     */
    public OrdenServicioDto findOrden(final List<Filter> filtros) {
        return this.singleOrNull(this.findOrdenes(filtros, null, -1, -1));
    }
    
    /**
     * Counts material and service lines, not orders, with product and attribute entity joined as p
     * and ent for filtering.
     */
    @Override
    public int countServiceOrders(final List<Filter> filtros) {
        final Query query = Query.select(this.getDatabase().getConnection(), "productoordenservicio as e")
            .setProjection(Projections.count("e.id")).leftJoin("producto as p", "p.id", "e.producto_id")
            .leftJoin("entidadatributo as ent", "ent.id", "e.entidad_id");
        this.applyFilters(query, filtros);
        return this.queryInt(query);
    }
    
    /**
     * Lists order lines with their product and attribute entity data. productoId comes from the
     * joined product rather than the line's own column, and movimientoId is what update, cancel
     * and finish read to reach the inventory movements.
     */
    @Override
    public List<ProductoOrdenServicioDto> findServiceOrderProducts(final List<Filter> filtros, final List<Order> orders,
        final int pageSize, final int pageNumber) {
        final Query query = Query
            .select(this.getDatabase().getConnection(), "productoordenservicio as e")
            .setProjection(
                Projections.createList().add(Projections.property("e.id"))
                    .add(Projections.property("e.orden_id", "ordenId"))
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
                    .add(Projections.property("p.incluyeimpuestos", "productoIncluyeImpuestos"))
                    .add(Projections.property("ent.id", "entidadId"))
                    .add(Projections.property("ent.atributos", "entidadAtributos"))
                    .add(Projections.property("ent.descripcion", "entidadDescripcion"))
                    .add(Projections.property("e.cantidad")).add(Projections.property("e.precio"))
                    .add(Projections.property("e.importe")).add(Projections.property("e.descuento"))
                    .add(Projections.property("e.impuestos")).add(Projections.property("e.total"))
                    .add(Projections.property("e.impuestosjson"))
                    .add(Projections.property("e.movimiento_id", "movimientoId")))
            .leftJoin("producto as p", "p.id", "e.producto_id")
            .leftJoin("entidadatributo as ent", "ent.id", "e.entidad_id").setPageSize(pageSize)
            .setPageNumber(pageNumber);
        this.applyFilters(query, filtros);
        this.applyOrders(query, orders);
        return this.queryList(query, new ProductoOrdenServicioRowMapper());
    }
    
    /**
     * Single line for the filters, through the same unpaged listing and singleOrNull.
     */
    @Override
    public ProductoOrdenServicioDto findServiceOrderProduct(final List<Filter> filtros) {
        return this.singleOrNull(this.findServiceOrderProducts(filtros, null, -1, -1));
    }
    
    /**
     * Despite the name, returns the distinct responsables of all orders, sorted ascending.
     */
    @Override
    public List<String> listServiceOrderCodes() {
        return this.queryStrings(Query.select(this.getDatabase().getConnection(), "ordenservicio as e")
            .setProjection(Projections.distinct("e.responsable")).sortAsc("e.responsable"));
    }
    
    /**
     * Returns the distinct places recorded on the given client's orders, sorted ascending.
     */
    @Override
    public List<String> listServiceOrderNotes(final int clienteId) {
        return this.queryStrings(Query.select(this.getDatabase().getConnection(), "ordenservicio as e")
            .setProjection(Projections.distinct("e.lugar"))
            .add(Restrictions.eq("e.cliente_id", clienteId)).sortAsc("e.lugar"));
    }
    
    /**
     * Untyped entry that passes a raw list straight to findOrden, which treats it as a list of
     * filters.
     */
    @Override
    public Object findOrdenGeneric(final List list) {
        return this.findOrden(list);
    }
}
