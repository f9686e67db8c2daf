/*
 * Creates each kind of Filter as a plain value object: a property name, one of Filter's operator
 * codes, an inverted flag and a value whose shape depends on the operator. The not* methods reuse
 * the positive operator codes and only set inverted to true, so a reader of a Filter must check
 * both fields. and() and or() build a composite Filter whose value is the list of child filters,
 * which lets groups nest to any depth. A few methods are aliases that forward to others.
 */
package com.belnovio.common.querier;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FilterFactory {

    public static Filter eq(String property, Object value) {
        return new Filter(property, Filter.EQUALS, value);
    }

    public static Filter gt(String property, Object value) {
        return new Filter(property, Filter.GREATHER_THAN, value);
    }

    public static Filter gte(String property, Object value) {
        return new Filter(property, Filter.GREATHER_EQUALS_THAN, value);
    }

    public static Filter lt(String property, Object value) {
        return new Filter(property, Filter.LESS_THAN, value);
    }

    public static Filter lte(String property, Object value) {
        return new Filter(property, Filter.LESS_EQUALS_THAN, value);
    }

    public static Filter sw(String property, Object value) {
        return new Filter(property, Filter.STARTS_WITH, value);
    }

    public static Filter ew(String property, Object value) {
        return new Filter(property, Filter.ENDS_WITH, value);
    }

    public static Filter con(String property, Object value) {
        return new Filter(property, Filter.CONTAINS, value);
    }

    public static Filter in(String property, Object value) {
        return new Filter(property, Filter.IN, value);
    }

    /**
     * The cast to Object makes the call resolve to the single-value overload instead of to this
     * varargs method again. The varargs array itself becomes the filter's value.
     */
    public static Filter in(String property, Object... values) {
        return in(property, (Object) values);
    }

    /**
     * The value is null; only the property and operator matter for the null checks.
     */
    public static Filter isNull(String property) {
        return new Filter(property, Filter.NULL, null);
    }

    public static Filter notNull(String property) {
        return new Filter(property, Filter.NOT_NULL, null);
    }

    /**
     * Uses the same EQUALS code as eq, with inverted set; the same pattern holds for every not*
     * method below.
     */
    public static Filter notEq(String property, Object value) {
        return new Filter(property, Filter.EQUALS, true, value);
    }

    public static Filter notGt(String property, Object value) {
        return new Filter(property, Filter.GREATHER_THAN, true, value);
    }

    public static Filter notGte(String property, Object value) {
        return new Filter(property, Filter.GREATHER_EQUALS_THAN, true, value);
    }

    public static Filter notLt(String property, Object value) {
        return new Filter(property, Filter.LESS_THAN, true, value);
    }

    public static Filter notLte(String property, Object value) {
        return new Filter(property, Filter.LESS_EQUALS_THAN, true, value);
    }

    public static Filter notSw(String property, Object value) {
        return new Filter(property, Filter.STARTS_WITH, true, value);
    }

    public static Filter notEw(String property, Object value) {
        return new Filter(property, Filter.ENDS_WITH, true, value);
    }

    public static Filter notCon(String property, Object value) {
        return new Filter(property, Filter.CONTAINS, true, value);
    }

    public static Filter notIn(String property, Object value) {
        return new Filter(property, Filter.IN, true, value);
    }

    /**
     * Forwards through the same Object cast as the varargs in.
     */
    public static Filter notIn(String property, Object... values) {
        return notIn(property, (Object) values);
    }

    /**
     * The value is a new two-element array {value1, value2}, kept in argument order.
     */
    public static Filter bw(String property, Object value1, Object value2) {
        return new Filter(property, Filter.BETWEEN, new Object[]{value1, value2});
    }
    
    public static Filter anyEq(String property, Object value) {
        return new Filter(property, Filter.ANY_EQ, value);
    }

    public static Filter anyGt(String property, Object value) {
        return new Filter(property, Filter.ANY_GT, value);
    }

    public static Filter anyGte(String property, Object value) {
        return new Filter(property, Filter.ANY_GE, value);
    }

    public static Filter anyLt(String property, Object value) {
        return new Filter(property, Filter.ANY_LT, value);
    }

    public static Filter anyLte(String property, Object value) {
        return new Filter(property, Filter.ANY_LE, value);
    }
    
    /**
     * For the *Op methods the value is not a constant but the name of the second property, held as
     * a String.
     */
    public static Filter eqOp(String property, String otherProperty) {
        return new Filter(property, Filter.EQUALS_OTHER_PROPERTY, otherProperty);
    }

    public static Filter gtOp(String property, String otherProperty) {
        return new Filter(property, Filter.GREATHER_THAN_OTHER_PROPERTY, otherProperty);
    }

    public static Filter gteOp(String property, String otherProperty) {
        return new Filter(property, Filter.GREATHER_EQUALS_THAN_OTHER_PROPERTY, otherProperty);
    }

    public static Filter ltOp(String property, String otherProperty) {
        return new Filter(property, Filter.LESS_THAN_OTHER_PROPERTY, otherProperty);
    }

    public static Filter lteOp(String property, String otherProperty) {
        return new Filter(property, Filter.LESS_EQUALS_THAN_OTHER_PROPERTY, otherProperty);
    }

    /**
     * The property field carries no name here. The value is a three-element array {value,
     * property, otherProperty} in that order.
     */
    public static Filter bwProps(Object value, String property, String otherProperty) {
        return new Filter("", Filter.BETWEEN_PROPERTIES, new Object[]{value, property, otherProperty});
    }

    /**
     * The signature demands at least two filters, and f3 appends any more in order. The property
     * is null and the value is the list, so for or(a, b, c) the value is [a, b, c] under operator
     * OR.
     */
    public static Filter or(Filter f1, Filter f2, Filter... f3) {
        List<Filter> filters = new ArrayList<Filter>();
        filters.add(f1);
        filters.add(f2);
        for (int i = 0; i < f3.length; i++) {
            filters.add(f3[i]);
        }
        return new Filter(null, Filter.OR, filters);
    }

    /**
     * Same shape as or, with operator AND.
     */
    public static Filter and(Filter f1, Filter f2, Filter... f3) {
        List<Filter> filters = new ArrayList<Filter>();
        filters.add(f1);
        filters.add(f2);
        for (int i = 0; i < f3.length; i++) {
            filters.add(f3[i]);
        }
        return new Filter(null, Filter.AND, filters);
    }

    /**
     * Alias of isNull.
     */
    public static Filter isNul(String property) {
        return isNull(property);
    }

    public static Filter not_in(String property, Object value) {
        return notIn(property, value);
    }

    /**
     * Alias of the varargs notIn; the cast keeps the array as one value.
     */
    public static Filter not_in(String property, Object... values) {
        return notIn(property, (Object) values);
    }

    /**
     * The filters as a list that the caller may still add to.
     */
    public static List<Filter> toList(Filter... filters) {
        // Arrays.asList alone gives a fixed-size view over the array. Copying it into an ArrayList
        // makes add work and detaches the list from the array.
        return new ArrayList<>(Arrays.asList(filters));
    }
}
