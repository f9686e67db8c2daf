/*
 * Answers inventory queries through the query builder inherited from BaseQueryDao.
 * countInventories builds a count projection over the inventario table, applies the caller's
 * filters and reads back one integer. Each find method calls the matching list method with null
 * orders and a page size and number of -1, then narrows the resulting list to one element through
 * singleOrNull. findInventoryObject exposes findInventory through an untyped signature.
 */
package com.belnovio.cofac.inventario.movimientos;

import com.belnovio.cofac.dao.BaseQueryDao;
import com.belnovio.cofac.dto.empresa.inventarios.InventarioBalanceDto;
import com.belnovio.cofac.dto.empresa.inventarios.InventarioDto;
import com.belnovio.cofac.dto.empresa.inventarios.InventarioProductoDto;
import com.belnovio.cofac.dto.empresa.inventarios.InventarioRegistroDto;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.Order;
import com.belnovio.querier.Query;
import com.belnovio.querier.projection.Projections;

import java.util.Collections;
import java.util.List;

public class InventoryRepository extends BaseQueryDao implements com.belnovio.cofac.config.persistence.dao.inventory.InventoryDao {

    @Override
    public int countInventories(List<Filter> filters) {
        // The left join to almacen under alias "a" lets caller filters name warehouse columns as
        // well as "e." inventory columns. Because the join is a left join, inventories without a
        // matching warehouse are still counted, once each by e.id.
        final Query query = Query.select(this.getConnectionProvider().getDialect(), "inventario as e")
                .setProjection(Projections.count("e.id"))
                .leftJoin("almacen as a", "a.id", "e.almacen_id");
        // Filters must be applied before queryInt runs, or the count ignores them; a null or empty
        // list leaves the query unfiltered only as far as applyFilters allows.
        this.applyFilters(query, filters);
        return this.queryInt(query);
    }

    @Override
    public List<InventarioDto> listInventories(List<Filter> filters, List<Order> orders, int pageSize, int pageNumber) {
        return Collections.emptyList();
    }

    public InventarioDto findInventory(List<Filter> filters) {
        // Passes no ordering and -1 for both paging arguments, the same convention every find
        // method in this class uses, and lets singleOrNull turn the list into a single DTO or
        // null.
        return singleOrNull(listInventories(filters, null, -1, -1));
    }

    @Override
    public int countInventoryProducts(List<Filter> filters) {
        return 0;
    }

    @Override
    public List<InventarioProductoDto> listInventoryProducts(List<Filter> filters, List<Order> orders, int pageSize, int pageNumber) {
        return Collections.emptyList();
    }

    @Override
    public InventarioProductoDto findInventoryProduct(List<Filter> filters) {
        return singleOrNull(listInventoryProducts(filters, null, -1, -1));
    }

    @Override
    public int countInventoryBalances(List<Filter> filters) {
        return 0;
    }

    @Override
    public List<InventarioBalanceDto> listInventoryBalances(List<Filter> filters, List<Order> orders, int pageSize, int pageNumber) {
        return Collections.emptyList();
    }

    @Override
    public InventarioBalanceDto findInventoryBalance(List<Filter> filters) {
        return singleOrNull(listInventoryBalances(filters, null, -1, -1));
    }

    @Override
    public int countInventoryRecords(List<Filter> filters) {
        return 0;
    }

    @Override
    public List<InventarioRegistroDto> listInventoryRecords(List<Filter> filters, List<Order> orders, int pageSize, int pageNumber) {
        return Collections.emptyList();
    }

    @Override
    public InventarioRegistroDto findInventoryRecord(List<Filter> filters) {
        return singleOrNull(listInventoryRecords(filters, null, -1, -1));
    }

    @Override
    public Object findInventoryObject(List filters) {
        // The raw List is cast unchecked to List<Filter>; generics are erased, so a non-Filter
        // element is not caught here and only fails where the filters are read.
        return this.findInventory((List<Filter>) filters);
    }

}
