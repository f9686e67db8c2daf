/*
 * Computes and records stock levels and exit costs for products from their movement rows. Stock
 * for a product, entity, warehouse and location is the sum of entries minus other movements, and
 * it is written into a single stock row. Requested quantities can be capped by available stock,
 * and a kit is limited by its scarcest component. Outgoing quantities are matched against earlier
 * entries: findEntries loads entries in a date order chosen by the costing method, and
 * excludeConsumedEntries subtracts what existing exit rows already took. The consume methods then
 * insert exit rows priced either at the average cost or at each entry's own cost.
 */
package com.belnovio.cofac.inventario.movimientos;

import com.belnovio.cofac.dao.ReportFillerBase;
import com.belnovio.cofac.util2.FilterBuilders;
import com.belnovio.cofac.dto.empresa.inventarios.EntidadAtributoDto;
import com.belnovio.cofac.dto.empresa.inventarios.ProductoDto;
import com.belnovio.cofac.dto.empresa.inventarios.ProductoMovimientoDto;
import com.belnovio.cofac.dto.empresa.inventarios.ProductoMovimientoSalidaDto;
import com.belnovio.cofac.spring.main.EmpresaDataContext;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.querier.Query;
import com.belnovio.querier.projection.Projections;
import com.belnovio.querier.restriction.Restrictions;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.Assert;

public abstract class InventoryValuation extends ReportFillerBase {

    /**
     * Injected by Spring; gives access to the product DAO for stock lookups and component loading.
     */
    @Autowired
    protected EmpresaDataContext empresaData;


    /**
     * Recomputes one stock row from scratch, so calling it again after any movement change gives
     * the same result as the first call.
     */
    protected void saveStockLevel(int productoId, int entidadId, int almacenId, String ubicacion) {
        // Rows of type 'Entrada' add their quantity and every other type subtracts it; virtual
        // movements are ignored. An entidadId of zero or less matches rows with a null entity, for
        // example entries 10 and 4 with an exit of 3 give 11.
        var existencia = queryBigDecimal(Query.select(getConnectionProvider().getDialect(), "productomovimiento as e")
                .setProjection(Projections.sql("sum(case when e.tipo = 'Entrada' then e.cantidad else -e.cantidad end)", "suma"))
                .add(Restrictions.eq("e.producto_id", productoId))
                .add(entidadId > 0 ? Restrictions.eq("e.entidad_id", entidadId) : Restrictions.isNull("e.entidad_id"))
                .add(Restrictions.eq("e.almacen_id", almacenId))
                .add(Restrictions.eq("e.ubicacion", ubicacion))
                .add(Restrictions.eq("e.virtual", Boolean.FALSE)));
        // The stock row is matched on the same product, entity, warehouse and location keys as the
        // sum above, so the two queries must stay in step.
        var existenciaId = queryInt(Query.select(getConnectionProvider().getDialect(), "existenciaproducto as e")
                .setProjection(Projections.property("e.id"))
                .add(Restrictions.eq("e.producto_id", productoId))
                .add(entidadId > 0 ? Restrictions.eq("e.entidad_id", entidadId) : Restrictions.isNull("e.entidad_id"))
                .add(Restrictions.eq("e.almacen_id", almacenId))
                .add(Restrictions.eq("e.ubicacion", ubicacion)));
        // A positive id means the row already exists and only its quantity is replaced.
        if (existenciaId > 0) {
            executeUpdate(Query.update(getConnectionProvider().getDialect(), "existenciaproducto")
                    .addValue("existencia", existencia)
                    .add(Restrictions.eq("id", existenciaId)));
        } else {
            // A new row takes its id from the shared sequence, and its entity is stored as null
            // when entidadId is not positive, matching the isNull lookup above.
            existenciaId = queryInt(Query.fromSequence(getConnectionProvider().getDialect(), "cofac_sequence"));
            executeUpdate(Query.insert(getConnectionProvider().getDialect(), "existenciaproducto")
                    .addValue("id", existenciaId)
                    .addValue("producto_id", productoId)
                    .addValue("entidad_id", entidadId > 0 ? entidadId : null)
                    .addValue("almacen_id", almacenId)
                    .addValue("ubicacion", ubicacion)
                    .addValue("existencia", existencia));
        }
    }

    /**
     * Returns the requested quantity, lowered to what can be supplied. Only types Producto and
     * Kit/Receta are accepted, and a non-inventoried plain product is returned unchanged.
     */
    protected BigDecimal maxAvailableQuantity(BigDecimal cantidad, ProductoDto producto,
                                              EntidadAtributoDto entidadAtributo, int almacenId, String ubicacion) {
        Assert.isTrue("Producto".equals(producto.getTipo()) || "Kit/Receta".equals(producto.getTipo()),
                String.format("El subproducto '%s' debe ser de tipo Producto o Kit/Receta", producto.getDescripcion()));
        if (producto.isInventario()) {
            // The entity's attributes are passed as JSON so the stock figure is limited to that
            // attribute combination; without an entity no attribute filter is sent.
            var atributoId = entidadAtributo != null ? new JSONObject(entidadAtributo.getAtributos()) : null;
            var disponible = empresaData.productoDao().calculateStockValue(producto.getId(), almacenId, ubicacion, atributoId);
            if (NumericUtils.gt(cantidad, disponible)) {
                return disponible;
            }
        } else if ("Kit/Receta".equals(producto.getTipo())) {
            //debe calcularse acorde al kit
            var kit = (new JSONObject(producto.getExtra())).getJSONObject("kit");
            var maxQty = Integer.MAX_VALUE;
            // Components are stored under the consecutive keys "0", "1", … and the scan stops at
            // the first missing key, so a gap hides every later component.
            for (var i = 0; i < Integer.MAX_VALUE; i++) {
                if (!kit.has(Integer.toString(i))) {
                    break;
                }
                var productoJSON = kit.getJSONObject(Integer.toString(i));
                var productoId = productoJSON.getInt("aId");
                var cantidadKit = productoJSON.getBigDecimal("c");
                var pr = empresaData.productoDao().findOne(FilterBuilders.byId(productoId));
                Assert.isTrue(pr.getGrupoId() == 0, "El producto '" + pr.getDescripcion() + "' tiene asignado un grupo de atributos, no debe tenerlo");
                // Each component needs cantidad times its per-kit quantity. The call recurses, so
                // nested kits are limited by their own components.
                var cant = NumericUtils.bgRound(NumericUtils.bgMuliply(cantidad, cantidadKit), 6);
                var disponible = maxAvailableQuantity(cant, pr, null, almacenId, ubicacion);
                if (NumericUtils.gt(cant, disponible)) {
                    var dv = disponible;
                    // The kit count a component allows is its available quantity divided by its
                    // per-kit amount, truncated by intValue. For example, cantidad 10 with c = 2
                    // and 7 available gives 3.5, so 3.
                    maxQty = Math.min(maxQty, NumericUtils.bgDivide(dv, cantidadKit).intValue());
                }
            }
            // If no component falls short, maxQty stays at Integer.MAX_VALUE and the requested
            // quantity passes through.
            var vl = NumericUtils.newBg(maxQty);
            if (NumericUtils.gt(cantidad, vl)) {
                cantidad = vl;
            }
        }
        return cantidad;
    }

    /**
     * Caps the quantity at the stock of an inventoried product, looked up by attribute id, with 0
     * meaning no attribute. Non-inventoried products pass through unchanged.
     */
    protected BigDecimal limitByInventory(BigDecimal cantidad, ProductoDto producto,
                                          EntidadAtributoDto entidadAtributo, int almacenId, String ubicacion) {
        if (producto.isInventario()) {
            var disponible = empresaData.productoDao().calculateStockQuantity(producto.getId(), almacenId, ubicacion,
                    entidadAtributo != null ? entidadAtributo.getId() : NumericUtils.ZERO.intValue());
            if (NumericUtils.gt(cantidad, disponible)) {
                cantidad = disponible;
            }
        }
        return cantidad;
    }

    protected void consumeEntries(ProductoDto producto, int almacenId, BigDecimal cantidad, Date fecha, int salidaId) {
        // CPP usa el costo promedio; los demás métodos el costo de cada entrada
        if ("CPP".equals(producto.getMetodoInventario())) {
            consumeAverageCost(producto, almacenId, cantidad, fecha, salidaId);
        } else {
            consumeFifo(producto, almacenId, cantidad, fecha, salidaId);
        }
    }

    /**
     * The list must be non-empty, because its last element's date bounds the exit query.
     * Quantities are read from the list as given, so it must be passed before
     * excludeConsumedEntries reduces them in place.
     */
    protected BigDecimal averageCost(ProductoDto producto, List<ProductoMovimientoDto> list, int almacenId) {
        var totalCost = NumericUtils.ZERO;
        var qty = NumericUtils.ZERO;
        var lastDate = list.get(list.size() - 1).getFecha();
        for (var item : list) {
            totalCost = NumericUtils.bgAdd(totalCost, NumericUtils.bgMuliply(item.getCosto(), item.getCantidad()));
            qty = NumericUtils.bgAdd(qty, item.getCantidad());
        }
        // Sums the cost and quantity of exits recorded before the last entry date, counting only
        // exits whose parent movement is in this warehouse.
        var query = Query.select(getConnectionProvider().getDialect(), "productomovimientosalida as e")
                .setProjection(Projections.createList()
                        .add(Projections.sql("sum(e.costo*e.cantidad)", "costo"))
                        .add(Projections.sum("e.cantidad", "cant")))
                .add(Restrictions.eq("e.producto_id", producto.getId()))
                .add(Restrictions.lt("e.fecha", lastDate))
                .add(Restrictions.eq("ms.almacen_id", almacenId))
                .leftJoin("productomovimiento as ms", "ms.id", "e.salida_id");
        var items = queryOne(query, (rs, i) -> new Object[]{rs.getBigDecimal("costo"), rs.getBigDecimal("cant")});
        // items[0] is the cost sum and items[1] the quantity sum. For example, entries 10 at 5 and
        // 10 at 7 give 120 over 20; prior exits of 5 units at 6 leave 90 over 15, an average of 6.
        var totalCant = NumericUtils.safeBg((BigDecimal) items[0]);
        var entryCant = NumericUtils.safeBg((BigDecimal) items[1]);
        totalCost = NumericUtils.bgDel(totalCost, totalCant);
        qty = NumericUtils.bgDel(qty, entryCant);
        return NumericUtils.bgRound(NumericUtils.bgDivide(totalCost, qty), 6);
    }

    private void consumeAverageCost(ProductoDto producto, int almacenId, BigDecimal cantidad, Date fecha, int salidaId) {
        // The average is computed over the full entry list first, because excludeConsumedEntries
        // changes the quantities of these same objects.
        var items = findEntries(producto, almacenId);
        var costo = averageCost(producto, items, almacenId);
        // saltando las entradas consumidas
        var itemsFinal = excludeConsumedEntries(items, almacenId, producto);
        var required = cantidad;
        BigDecimal thisQuantity;
        // Entries are drawn in list order until the requirement is met. For example, needing 8
        // from remaining 5 and 10 writes rows of 5 and 3. If the entries run out first, the
        // remainder gets no row.
        while (itemsFinal.size() > 0 && NumericUtils.gtZero(required)) {
            var item = itemsFinal.remove(0);
            if (NumericUtils.lt(item.getCantidad(), required)) {
                thisQuantity = item.getCantidad();
            } else {
                thisQuantity = required;
            }
            executeUpdate(Query.insert(getConnectionProvider().getDialect(), "productomovimientosalida")
                    .addValue("producto_id", producto.getId())
                    .addValue("fecha", fecha)
                    .addValue("salida_id", salidaId)
                    .addValue("entrada_id", item.getId())
                    .addValue("costo", costo)
                    .addValue("cantidad", thisQuantity));

            required = NumericUtils.bgDel(required, thisQuantity);
        }
    }

    /**
     * Same draw-down as the average-cost path, but each exit row carries its entry's own cost. The
     * draw order is whatever findEntries sorted.
     */
    private void consumeFifo(ProductoDto producto, int almacenId, BigDecimal cantidad, Date fecha, int salidaId) {
        var items = findEntries(producto, almacenId);
        items = excludeConsumedEntries(items, almacenId, producto);
        var required = cantidad;
        BigDecimal qty;
        while (items.size() > 0 && NumericUtils.gtZero(required)) {
            var item = items.remove(0);
            if (NumericUtils.lt(item.getCantidad(), required)) {
                qty = item.getCantidad();
            } else {
                qty = required;
            }
            executeUpdate(Query.insert(getConnectionProvider().getDialect(), "productomovimientosalida")
                    .addValue("producto_id", producto.getId())
                    .addValue("fecha", fecha)
                    .addValue("salida_id", salidaId)
                    .addValue("entrada_id", item.getId())
                    .addValue("costo", item.getCosto())
                    .addValue("cantidad", qty));
            required = NumericUtils.bgDel(required, qty);
        }
    }

    protected List<ProductoMovimientoDto> findEntries(ProductoDto producto, int almacenId) {
        var query = Query.select(getConnectionProvider().getDialect(), "productomovimiento as e")
                .setProjection(Projections.createList()
                        .add(Projections.property("e.id"))
                        .add(Projections.property("e.costo"))
                        .add(Projections.property("e.cantidad"))
                        .add(Projections.property("e.fecha"))
                        .add(Projections.property("e.observaciones")))
                .add(Restrictions.eq("e.producto_id", producto.getId()))
                .add(Restrictions.eq("e.almacen_id", almacenId))
                .add(Restrictions.eq("e.tipo", "Entrada"));
        // CPP and PEPS read entries oldest first, and any other method reads them newest first.
        // The consume loops therefore take the first entries of this order.
        if ("CPP".equals(producto.getMetodoInventario())
                || "PEPS".equals(producto.getMetodoInventario())) {
            query.sortAsc("e.fecha");
        } else {
            query.sortDesc("e.fecha");
        }
        return queryList(query, (rs, i) -> {
            var productoMovimiento = new ProductoMovimientoDto();
            // Columns are read by position, so they must follow the projection order id, costo,
            // cantidad, fecha, observaciones.
            productoMovimiento.setId(rs.getInt(1));
            productoMovimiento.setCosto(rs.getBigDecimal(2));
            productoMovimiento.setCantidad(rs.getBigDecimal(3));
            productoMovimiento.setFecha(rs.getTimestamp(4));
            productoMovimiento.setObservaciones(rs.getString(5));
            return productoMovimiento;
        });
    }

    /**
     * Subtracts the quantity that exit rows already took from each entry, keeping list order. A
     * fully used entry is dropped, and a partly used one is kept with its quantity lowered on the
     * same object.
     */
    protected List<ProductoMovimientoDto> excludeConsumedEntries(List<ProductoMovimientoDto> entries, int almacenId, ProductoDto producto) {
        var query = Query.select(getConnectionProvider().getDialect(), "productomovimientosalida as e")
                .setProjection(Projections.createList()
                        .add(Projections.property("e.entrada_id"))
                        .add(Projections.sum("e.cantidad")))
                .add(Restrictions.eq("e.producto_id", producto.getId()))
                .add(Restrictions.eq("ms.almacen_id", almacenId))
                .leftJoin("productomovimiento as ms", "ms.id", "e.salida_id")
                .addGroupBy("e.entrada_id");
        // Grouping by entrada_id gives one row per entry, so toMap meets no duplicate keys.
        var items = queryList(query, (rs, i) ->
                new ProductoMovimientoSalidaDto(rs.getInt(1), rs.getBigDecimal(2))).stream()
                .collect(Collectors.toMap(ProductoMovimientoSalidaDto::getEntradaId, ProductoMovimientoSalidaDto::getCantidad));
        List<ProductoMovimientoDto> outputList = new ArrayList<>();
        for (var item : entries) {
            if (items.containsKey(item.getId())) {
                var cantidad = items.get(item.getId());
                // For example, an entry of 10 with 4 consumed stays with 6, while one with 10 or
                // more consumed is left out.
                if (NumericUtils.lt(cantidad, item.getCantidad())) {
                    item.setCantidad(NumericUtils.bgDel(item.getCantidad(), cantidad));
                    outputList.add(item);
                }
            } else {
                outputList.add(item);
            }
        }
        return outputList;
    }

    /**
     * Loads the entries in costing order and keeps only the quantities not yet consumed; this is
     * the same list the consume methods draw from.
     */
    protected List<ProductoMovimientoDto> findAvailableEntries(ProductoDto producto, int almacenId) {
        var items = findEntries(producto, almacenId);
        return excludeConsumedEntries(items, almacenId, producto);
    }
}
