/*
 * Read side of a DTO repository: the getList overloads narrow from all rows to filtered, then
 * ordered, then paged results, and getOne returns a single row by filters or by id.
 */
package com.belnovio.querier.jdbc;

import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.Order;

import java.util.List;

/**
 * Reads the rows of one DTO type by filters, orders and pages (page size and number -1 read
 * every row).
 */
public interface CatalogDao<T> {

	int getCount(List<Filter> filters);

	List<T> getList();

	List<T> getList(List<Filter> filters);

	List<T> getList(List<Filter> filters, List<Order> orders);

	List<T> getList(List<Filter> filters, List<Order> orders, int pageSize, int pageNumber);

	T getOne(List<Filter> filters);

	T getOne(List<Filter> filters, List<Order> orders);

	T getOneById(int id);
}
