/*
 * Declares type-parameterized reads: each method takes the entity class, and most also take filter
 * and order lists.
 */
package com.belnovio.cofac.report;

import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.Order;
import com.belnovio.common.querier.PageContent;

import java.util.List;

/**
 * Results are a count, a list, a single T or a PageContent. findRange takes start and limit, and
 * findPageContent takes offset and limit.
 */
public interface GenericQuerier {
    <T> int countByFilters(Class<T> type, List<Filter> filters);

    <T> List<T> findAll(final Class<T> type);

    <T> List<T> findByFilters(Class<T> type, List<Filter> filters);

    <T> List<T> findOrdered(Class<T> type, List<Filter> filters, List<Order> orders);

    <T> List<T> findRange(Class<T> type, List<Filter> filters, List<Order> orders,
                      int start, int limit);

    <T> T findOne(Class<T> type, List<Filter> filters);

    <T> T findFirstOrdered(final Class<T> type, List<Filter> filters, List<Order> orders);

    <T> T findById(Class<T> type, int id);

    <T> PageContent<T> findPageContent(Class<T> type, List<Filter> filters,
                                       List<Order> orders, int offset, int limit);
}
