/*
 * Stores price lists and their per-product prices in the listaprecio and listaprecioproducto
 * tables through a query builder. Write methods check their input with Spring Assert, which throws
 * IllegalArgumentException on failure, before any statement runs. Update methods load the current
 * row through the find methods, write only the columns that differ, and run no UPDATE when nothing
 * differs. New rows take ids from cofac_sequence, and removing a list deletes its product rows
 * first.
 */
package com.belnovio.cofac.Aux.AUx.aux.sales;

import com.belnovio.cofac.dao.BaseQueryDao;
import com.belnovio.cofac.sales.PriceListService;
import com.belnovio.cofac.util2.FilterBuilders;
import com.belnovio.cofac.dto.empresa.ventas.ListaPrecioDto;
import com.belnovio.cofac.dto.empresa.ventas.ListaPrecioProductoDto;
import com.belnovio.cofac.mapper.ventas.ListaPrecioRowMapper;
import com.belnovio.cofac.mapper.ventas.ListaPrecioProductoRowMapper;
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
import java.util.List;
import java.util.Map;

import org.springframework.util.Assert;

/**
 * Data access for price lists (listaprecio) and their per-product prices (listaprecioproducto).
 */
public class PriceListDaoImpl extends BaseQueryDao implements PriceListService {

    /**
     * Shared by insertPriceList and updatePriceList. hasText rejects a null, empty or blank name
     * before the reserved-name check runs.
     */
    private void validatePriceList(ListaPrecioDto dto) {
        Assert.notNull(dto, "El dto es nulo");
        Assert.hasText(dto.getNombre(), "El nombre es requerido");
        // "Predeterminada" is reserved in any letter case, so "PREDETERMINADA" is rejected as
        // well.
        Assert.isTrue(!"predeterminada".equalsIgnoreCase(dto.getNombre()), "La lista no puede llamarse 'Predeterminada'");
    }

    /**
     * Shared by insert and update of product rows. It checks field values only and does not look
     * anything up; both ids must be at least 1.
     */
    private void validatePriceListProduct(ListaPrecioProductoDto dto) {
        Assert.notNull(dto, "El dto es nulo");
        Assert.isTrue(dto.getListaPrecioId() > 0, "El id de la lista de precio es requerido");
        Assert.isTrue(dto.getProductoId() > 0, "El id del producto es requerido");
        // A missing price is passed through safeBg before the sign check. Zero is accepted and
        // negative is rejected.
        Assert.isTrue(NumericUtils.gteZero(NumericUtils.safeBg(dto.getCostoVenta())), "El costo de venta al menudeo es negativo");
    }

    /**
     * Every check runs before the sequence is read, so a rejected DTO does not use up a sequence
     * value. Returns the new id to the caller.
     */
    @Override
    public int insertPriceList(ListaPrecioDto dto) {
        validatePriceList(dto);
        // New lists must arrive with id 0. The id is assigned here from cofac_sequence.
        Assert.isTrue(dto.getId() == 0, "El id de la lista de precio es mayor que cero");
        // The name must be unused. This is a count followed by an insert, not a single atomic
        // step.
        Assert.isTrue(countPriceLists(FilterBuilders.eq("e.nombre", dto.getNombre())) == 0, "El nombre para la nueva lista de precio ya está siendo utilizado");
        // The id is read ahead of the INSERT so the same value can be written and then returned.
        int id = queryInt(Query.fromSequence(getConnectionProvider().getDataSource(), "cofac_sequence"));
        executeUpdate2(Query.insert(getConnectionProvider().getDataSource(), "listaprecio")
                .addValue("id", id)
                .addValue("nombre", dto.getNombre())
                .addValue("forzarcaptura", dto.isForzarCaptura())
                .addValue("habilitada", dto.isHabilitada())
        );
        return id;
    }

    @Override
    public void updatePriceList(ListaPrecioDto dto) {
        validatePriceList(dto);
        Assert.isTrue(dto.getId() > 0, "El id de la lista de precio es cero");
        // Loaded through findPriceList. This row is the baseline for the uniqueness check and for
        // each column comparison below.
        ListaPrecioDto current = findPriceList(FilterBuilders.byId(dto.getId()));
        Assert.notNull(current, "No existe una lista de precio con el id proporcionado");
        // Uniqueness is checked only when the name changes, so saving a list under its own name
        // does not collide with itself.
        if (Helper.isDiff(current.getNombre(), dto.getNombre())) {
            Assert.isTrue(countPriceLists(FilterBuilders.eq("e.nombre", dto.getNombre())) == 0, "El nombre para la nueva lista de precio ya está siendo utilizado");
        }
        // Columns are added only when they differ. For example, with the same name and habilitada
        // going from true to false, only habilitada is written.
        Query query = Query.update(getConnectionProvider().getDataSource(), "listaprecio");
        if (Helper.isDiff(current.getNombre(), dto.getNombre())) {
            query.addValue("nombre", dto.getNombre());
        }
        if (Helper.isDiff(current.isForzarCaptura(), dto.isForzarCaptura())) {
            query.addValue("forzarcaptura", dto.isForzarCaptura());
        }
        if (Helper.isDiff(current.isHabilitada(), dto.isHabilitada())) {
            query.addValue("habilitada", dto.isHabilitada());
        }
        // When no column changed, no statement is issued, and the id restriction is added only to
        // a query that will run.
        if (query.getValues().size() > 0) {
            query.add(Restrictions.eq("id", dto.getId()));
            executeUpdate2(query);
        }
    }

    @Override
    public void removePriceList(int id) {
        Assert.isTrue(id > 0, "El id es cero");
        // An unknown id fails here, before either DELETE runs.
        Assert.notNull(findPriceList(FilterBuilders.byId(id)), "No existe una lista de precio con el id proporcionado");
        // Product rows go first, so no listaprecioproducto row is left pointing at a list that was
        // deleted.
        executeUpdate2(Query.delete(getConnectionProvider().getDataSource(), "listaprecioproducto as e").add(Restrictions.eq("e.listaprecio_id", id)));
        executeUpdate2(Query.delete(getConnectionProvider().getDataSource(), "listaprecio as e").add(Restrictions.eq("e.id", id)));
    }

    /**
     * Keys are product codes, matched against each row's productoCodigo, and values are the new
     * prices. The caller's map is modified: matched codes are removed, so after the call it holds
     * only the codes that were not already on the list.
     */
    @Override
    public void applyPriceListPrices(int id, Map<String, BigDecimal> prices) {
        Assert.isTrue(id > 0, "El id es cero");
        // notEmpty rejects both a null map and an empty one.
        Assert.notEmpty(prices, "El listado de precios es inválido");
        Assert.notNull(findPriceList(FilterBuilders.byId(id)), "No existe una lista de precio con el id proporcionado");
        // Existing products are updated and removed from the map; the rest are inserted below
        for (ListaPrecioProductoDto i : findPriceListProducts(FilterBuilders.eq("e.listaprecio_id", id), null, -1, -1)) {
            // A code not in the map returns null here, and that product's current price is left as
            // it is.
            BigDecimal price = prices.remove(i.getProductoCodigo());
            // For example, if the list holds A at 10 and B at 5 and prices is {A:12, C:7}, then A
            // becomes 12, B is untouched, and C is inserted below.
            if (price != null && Helper.isDiff(price, i.getCostoVenta())) {
                // The row is addressed by its own id, not by the list and product pair.
                executeUpdate2(Query.update(getConnectionProvider().getDataSource(), "listaprecioproducto").addValue("costoventa", price).add(Restrictions.eq("id", i.getId())));
            }
        }
        // Only codes that were not found on the list are still in the map at this point.
        for (String k : prices.keySet()) {
            BigDecimal price = prices.get(k);
            // Only codes that resolve to a positive product id are inserted. Any other code is
            // skipped without error.
            int productId = queryInt(Query.select(getConnectionProvider().getDataSource(), "producto as e").setProjection(Projections.property("e.id")).add(Restrictions.eq("e.codigo", k)));
            if (productId > 0) {
                // The database computes the id inside the INSERT through the nextval subselect, so
                // no separate sequence read is made. The tier columns start at zero, the same as
                // in insertPriceListProduct.
                executeUpdate2(Query.insert(getConnectionProvider().getDataSource(), "listaprecioproducto")
                        .addSqlValue("id", "select nextval('[].cofac_sequence')")
                        .addValue("listaprecio_id", id)
                        .addValue("producto_id", productId)
                        .addValue("costoventa", price)
                        .addValue("cantidaddos", NumericUtils.ZERO)
                        .addValue("costoventados", NumericUtils.ZERO)
                        .addValue("cantidadtres", NumericUtils.ZERO)
                        .addValue("costoventatres", NumericUtils.ZERO)
                        .addValue("costoventadivision", NumericUtils.ZERO)
                );
            }
        }
    }

    /**
     * Returns the id taken from cofac_sequence, which the caller can use to address the new row.
     */
    @Override
    public int insertPriceListProduct(ListaPrecioProductoDto dto) {
        validatePriceListProduct(dto);
        Assert.isTrue(dto.getId() == 0, "El id de la lista de precio producto es mayor que cero");
        // At most one row per list and product pair. A duplicate is rejected before a sequence
        // value is used.
        Assert.isTrue(countPriceListProducts(CollectionUtils.toList(new Filter[]{FilterFactory.eq("e.listaprecio_id", dto.getListaPrecioId()), FilterFactory.eq("e.producto_id", dto.getProductoId())})) == 0, "El producto ya fué agregado a la lista de precio");
        int id = queryInt(Query.fromSequence(getConnectionProvider().getDataSource(), "cofac_sequence"));
        // Only costoventa comes from the DTO. cantidaddos, costoventados, cantidadtres,
        // costoventatres and costoventadivision all start at zero.
        executeUpdate2(Query.insert(getConnectionProvider().getDataSource(), "listaprecioproducto")
                .addValue("id", id)
                .addValue("listaprecio_id", dto.getListaPrecioId())
                .addValue("producto_id", dto.getProductoId())
                .addValue("costoventa", dto.getCostoVenta())
                .addValue("cantidaddos", NumericUtils.ZERO)
                .addValue("costoventados", NumericUtils.ZERO)
                .addValue("cantidadtres", NumericUtils.ZERO)
                .addValue("costoventatres", NumericUtils.ZERO)
                .addValue("costoventadivision", NumericUtils.ZERO)
        );
        return id;
    }

    /**
     * Only the price can change here. The list and product ids in the DTO are validated but never
     * written.
     */
    @Override
    public void updatePriceListProduct(ListaPrecioProductoDto dto) {
        validatePriceListProduct(dto);
        Assert.isTrue(dto.getId() > 0, "El id de la lista de precio producto es cero");
        ListaPrecioProductoDto current = findPriceListProduct(FilterBuilders.byId(dto.getId()));
        Assert.notNull(current, "No existe un producto en la lista de precio con el id proporcionado");
        Query query = Query.update(getConnectionProvider().getDataSource(), "listaprecioproducto");
        // When the stored price equals the new one, no value is added and the check below skips
        // the UPDATE.
        if (Helper.isDiff(current.getCostoVenta(), dto.getCostoVenta())) {
            query.addValue("costoVenta", dto.getCostoVenta());
        }
        if (query.getValues().size() > 0) {
            query.add(Restrictions.eq("id", dto.getId()));
            executeUpdate2(query);
        }
    }

    @Override
    public void removePriceListProduct(int id) {
        Assert.isTrue(id > 0, "El id es cero");
        // An unknown id fails before the DELETE runs.
        Assert.notNull(findPriceListProduct(FilterBuilders.byId(id)), "No existe un producto en la lista de precio con el id proporcionado");
        executeUpdate2(Query.delete(getConnectionProvider().getDataSource(), "listaprecioproducto as e").add(Restrictions.eq("e.id", id)));
    }

    /**
     * insertPriceList and updatePriceList use this with an e.nombre filter to enforce unique
     * names. A result of 0 means the name is free.
     */
    @Override
    public int countPriceLists(List<Filter> filters) {
        Query query = Query.select(getConnectionProvider().getDataSource(), "listaprecio as e")
                .setProjection(Projections.count("e.id"));
        // Filters refer to columns through the e alias given above.
        applyFilters(query, filters);
        return queryInt(query);
    }

    /**
     * pageSize and pageNumber go straight to the query. The internal callers pass -1 for both to
     * fetch every match.
     */
    @Override
    public List<ListaPrecioDto> findPriceLists(List<Filter> filters, List<Order> orders, int pageSize, int pageNumber) {
        Query query = Query.select(getConnectionProvider().getDataSource(), "listaprecio as e")
                .setProjection(
                        Projections.createList()
                                .add(Projections.property("e.id"))
                                .add(Projections.property("e.nombre"))
                                .add(Projections.property("e.forzarcaptura"))
                                .add(Projections.property("e.habilitada"))
                )
                .setPageSize(pageSize).setPageNumber(pageNumber);
        // Filters are applied before orders, and both are applied after paging is set on the
        // builder.
        applyFilters(query, filters);
        applyOrders(query, orders);
        return queryList(query, new ListaPrecioRowMapper());
    }

    /**
     * Returns whatever singleOrNull gives for the unpaged list. Every caller here treats null as
     * meaning no such list exists.
     */
    public ListaPrecioDto findPriceList(List<Filter> filters) {
        return singleOrNull(findPriceLists(filters, null, -1, -1));
    }

    @Override
    public int countPriceListProducts(List<Filter> filters) {
        // Counts over listaprecioproducto aliased as e, so filters use e.-prefixed columns such as
        // e.listaprecio_id.
        Query query = Query.select(getConnectionProvider().getDataSource(), "listaprecioproducto as e")
                .setProjection(Projections.count("e.id"));
        // Callers such as insertPriceListProduct pass e.listaprecio_id and e.producto_id filters
        // to detect a duplicate pair.
        applyFilters(query, filters);
        return queryInt(query);
    }

    /**
     * The LEFT JOIN keeps a list row even when no product row matches it; in that case the p
     * columns come back null. Product columns are aliased for ListaPrecioProductoRowMapper.
     */
    @Override
    public List<ListaPrecioProductoDto> findPriceListProducts(List<Filter> filters, List<Order> orders, int pageSize, int pageNumber) {
        // applyPriceListPrices relies on the productoCodigo value selected here to match its map
        // keys.
        Query query = Query.select(getConnectionProvider().getDataSource(), "listaprecioproducto as e")
                .setProjection(
                        Projections.createList()
                                .add(Projections.property("e.id"))
                                .add(Projections.property("e.listaprecio_id", "listaprecioId"))
                                .add(Projections.property("p.id", "productoId"))
                                .add(Projections.property("p.unidad", "productoUnidad"))
                                .add(Projections.property("p.codigo", "productoCodigo"))
                                .add(Projections.property("p.codigointerno", "productoCodigoInterno"))
                                .add(Projections.property("p.descripcion", "productoDescripcion"))
                                .add(Projections.property("p.tipo", "productoTipo"))
                                .add(Projections.property("p.seccion", "productoSeccion"))
                                .add(Projections.property("p.familia", "productoFamilia"))
                                .add(Projections.property("p.incluyeimpuestos", "productoIncluyeImpuestos"))
                                .add(Projections.property("p.extra", "productoExtra"))
                                .add(Projections.property("e.costoventa"))
                )
                .leftJoin("producto as p", "p.id", "e.producto_id")
                .setPageSize(pageSize).setPageNumber(pageNumber);
        applyFilters(query, filters);
        applyOrders(query, orders);
        return queryList(query, new ListaPrecioProductoRowMapper());
    }

    @Override
    public ListaPrecioProductoDto findPriceListProduct(List<Filter> filters) {
        // Unpaged lookup. The filters are expected to match at most one row.
        return singleOrNull(findPriceListProducts(filters, null, -1, -1));
    }

    /**
     * Generic lookup entry point that delegates to findPriceList, so it returns a ListaPrecioDto
     * or null.
     */
    @Override
    public Object queryObject(List filters) {
        return this.findPriceList(filters);
    }

}
