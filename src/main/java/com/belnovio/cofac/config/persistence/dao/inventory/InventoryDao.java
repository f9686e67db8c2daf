/*
 * Pages over four kinds of inventory data with one pattern: a count and a list that take the same
 * Filter list, with the list adding orders, a page size and a page number, plus a single-row find
 * for products, balances and records. A paged view calls the count for the total and the list for
 * one page.
 */
package com.belnovio.cofac.config.persistence.dao.inventory;

import com.belnovio.cofac.dto.empresa.inventarios.InventarioBalanceDto;
import com.belnovio.cofac.dto.empresa.inventarios.InventarioDto;
import com.belnovio.cofac.dto.empresa.inventarios.InventarioProductoDto;
import com.belnovio.cofac.dto.empresa.inventarios.InventarioRegistroDto;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.Order;

import java.util.List;

/**
 * DAO de inventarios físicos: sus productos, balances y registros.
 */
public interface InventoryDao {

    int countInventories(List<Filter> filters);

    List<InventarioDto> listInventories(List<Filter> filters, List<Order> orders, int pageSize, int pageNumber);

    int countInventoryProducts(List<Filter> filters);

    List<InventarioProductoDto> listInventoryProducts(List<Filter> filters, List<Order> orders, int pageSize, int pageNumber);

    InventarioProductoDto findInventoryProduct(List<Filter> filters);

    int countInventoryBalances(List<Filter> filters);

    List<InventarioBalanceDto> listInventoryBalances(List<Filter> filters, List<Order> orders, int pageSize, int pageNumber);

    InventarioBalanceDto findInventoryBalance(List<Filter> filters);

    int countInventoryRecords(List<Filter> filters);

    List<InventarioRegistroDto> listInventoryRecords(List<Filter> filters, List<Order> orders, int pageSize, int pageNumber);

    InventarioRegistroDto findInventoryRecord(List<Filter> filters);

    /**
     * The raw List parameter is not type-checked, and the result is a plain Object that the caller
     * must cast.
     */
    Object findInventoryObject(List filters);
}
