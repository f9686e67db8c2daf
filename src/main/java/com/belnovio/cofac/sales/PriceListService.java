/*
 * Declares price-list maintenance on ListaPrecioDto: insert, update and removal of lists, bulk
 * price changes keyed by String, and insert, update and removal of per-product
 * ListaPrecioProductoDto rows. Product rows are queried with countPriceListProducts,
 * findPriceListProducts and findPriceListProduct. Lists are queried with countPriceLists,
 * findPriceLists and findPriceList, and the count, findPage and findOne defaults forward to that
 * list family.
 */
package com.belnovio.cofac.sales;

import com.belnovio.cofac.config.BaseDao;
import com.belnovio.cofac.dto.empresa.ventas.ListaPrecioDto;
import com.belnovio.cofac.dto.empresa.ventas.ListaPrecioProductoDto;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.Order;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

/**
 * Maneja listas de precios y sus detalles por producto.
 */
public interface PriceListService extends BaseDao<ListaPrecioDto> {

    int insertPriceList(ListaPrecioDto dto);

    void updatePriceList(ListaPrecioDto dto);

    void removePriceList(int priceListId);

    /**
     * priceUpdates is keyed by String, not by a numeric id. Map keys are unique, so each key gets
     * one BigDecimal price per call.
     */
    void applyPriceListPrices(int priceListId, Map<String, BigDecimal> priceUpdates);

    int insertPriceListProduct(ListaPrecioProductoDto dto);

    void updatePriceListProduct(ListaPrecioProductoDto dto);

    void removePriceListProduct(int priceListId);

    int countPriceListProducts(List<Filter> filters);

    /**
     * Takes page before pageSize, the reverse of findPriceLists.
     */
    List<ListaPrecioProductoDto> findPriceListProducts(
            List<Filter> filters,
            List<Order> orders,
            int page,
            int pageSize);

    ListaPrecioProductoDto findPriceListProduct(List<Filter> filters);

    int countPriceLists(List<Filter> filters);

    List<ListaPrecioDto> findPriceLists(List<Filter> filters, List<Order> orders, int pageSize, int pageNumber);

    /**
     * Takes a raw List and returns Object, so callers cast the result.
     */
    Object queryObject(List filters);

    ListaPrecioDto findPriceList(List<Filter> filters);

    default int count(List<Filter> filters) {
        return countPriceLists(filters);
    }

    default List<ListaPrecioDto> findPage(List<Filter> filters, List<Order> orders, int pageSize, int pageNumber) {
        return findPriceLists(filters, orders, pageSize, pageNumber);
    }

    default ListaPrecioDto findOne(List<Filter> filters) {
        return findPriceList(filters);
    }
}
