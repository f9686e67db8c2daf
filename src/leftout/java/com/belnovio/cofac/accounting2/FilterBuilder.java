/*
 * Static shortcuts that each wrap one FilterFactory condition in a single-element list for query
 * calls. filterById always filters on the property "e.id".
 */
package com.belnovio.cofac.accounting2;

import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;

import java.util.List;

public class FilterBuilder {

    public static List<Filter> filterById(int id) {
        return FilterFactory.toList(FilterFactory.eq("e.id", id));
    }

    public static List<Filter> filterEq(String property, Object value) {
        return FilterFactory.toList(FilterFactory.eq(property, value));
    }

    public static List<Filter> filterGt(String property, Object value) {
        return FilterFactory.toList(FilterFactory.gt(property, value));
    }

    public static List<Filter> filterLt(String property, Object value) {
        return FilterFactory.toList(FilterFactory.lt(property, value));
    }

    public static List<Filter> filterIn(String property, List values) {
        return FilterFactory.toList(FilterFactory.in(property, values));
    }

    public static List<Filter> filterBetween(String property, Object min, Object max) {
        return FilterFactory.toList(FilterFactory.between(property, min, max));
    }

    public static List<Filter> filterStartsWith(String property, Object value) {
        return FilterFactory.toList(FilterFactory.sw(property, value));
    }

    /**
     * List form of filterEqOrNull, so the zero-means-null rule also applies where a filter list is
     * expected.
     */
    public static List<Filter> filterEqOrNullList(String property, int value) {
        return FilterFactory.toList(filterEqOrNull(property, value));
    }

    /**
     * Zero is read as no value: filterEqOrNull("e.x", 0) gives FilterFactory.isNul("e.x"), while
     * filterEqOrNull("e.x", 5) gives an equality on 5.
     */
    public static Filter filterEqOrNull(String property, int value) {
        return value == 0 ? FilterFactory.isNul(property) : FilterFactory.eq(property, value);
    }

}
