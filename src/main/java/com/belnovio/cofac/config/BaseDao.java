/*
 * Read-only contract over a filtered set of T records: count, paging and single lookup all take a
 * Filter list, and only paging also applies an Order list.
 */
package com.belnovio.cofac.config;

import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.Order;

import java.util.List;

/**
 * Catalog access shared by the DAOs: count, one page and a single record, all selected by the same
 * filters.
 *
 * @param <T> the DTO the DAO reads
 */
public interface BaseDao<T> {

    int count(List<Filter> filters);

    List<T> findPage(List<Filter> filters, List<Order> orders, int pageSize, int pageNumber);

    T findOne(List<Filter> filters);
}
