/*
 * Collects query conditions through chained calls: each condition method asks FilterFactory for
 * one Filter, appends it to the filters list and returns self(). Because self() is typed as SELF,
 * a chain keeps the concrete subclass type instead of falling back to the base type. The list
 * keeps call order, and every appended filter sits beside the others. Grouping is left to and()
 * and or(), which return a NESTED builder chosen by the subclass.
 */
package com.belnovio.common.querier;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseFilters<SELF extends BaseFilters<SELF, NESTED>, NESTED extends BaseFilters<NESTED, ?>> {

    /**
     * Shared with subclasses, which read it out or hand it to a ConditionMaker. It is created
     * empty in the constructor, so appends never meet null.
     */
    protected List<Filter> filters;

    protected BaseFilters() {
        filters = new ArrayList<>();
    }

    /**
     * Returns this object typed as SELF. Every fluent method ends with it so that, for example,
     * Filters.on().eq(...) still yields a Filters.
     */
    protected abstract SELF self();
    
    public SELF eq(String property, Object value) {
        filters.add(FilterFactory.eq(property, value));
        return self();
    }

    public SELF gt(String property, Object value) {
        filters.add(FilterFactory.gt(property, value));
        return self();
    }

    public SELF gte(String property, Object value) {
        filters.add(FilterFactory.gte(property, value));
        return self();
    }

    public SELF lt(String property, Object value) {
        filters.add(FilterFactory.lt(property, value));
        return self();
    }

    public SELF lte(String property, Object value) {
        filters.add(FilterFactory.lte(property, value));
        return self();
    }

    public SELF sw(String property, Object value) {
        filters.add(FilterFactory.sw(property, value));
        return self();
    }

    public SELF ew(String property, Object value) {
        filters.add(FilterFactory.ew(property, value));
        return self();
    }

    public SELF con(String property, Object value) {
        filters.add(FilterFactory.con(property, value));
        return self();
    }

    /**
     * The list is turned into an array and cast to Object so the single-value FilterFactory.in
     * overload takes it. The filter's value is that array, not the List. A null list throws at
     * toArray().
     */
    public SELF in(String property, List value) {
        filters.add(FilterFactory.in(property, (Object) value.toArray()));
        return self();
    }

    public SELF notIn(String property, List value) {
        filters.add(FilterFactory.notIn(property, (Object) value.toArray()));
        return self();
    }

    /**
     * Passes the array to FilterFactory's varargs overload, which forwards it unchanged. The
     * stored value therefore has the same array shape as the List form produces.
     */
    public SELF in(String property, Object[] values) {
        filters.add(FilterFactory.in(property, values));
        return self();
    }

    public SELF notIn(String property, Object[] values) {
        filters.add(FilterFactory.notIn(property, values));
        return self();
    }

    public SELF isNull(String property) {
        filters.add(FilterFactory.isNull(property));
        return self();
    }

    public SELF notNull(String property) {
        filters.add(FilterFactory.notNull(property));
        return self();
    }

    public SELF notEq(String property, Object value) {
        filters.add(FilterFactory.notEq(property, value));
        return self();
    }

    public SELF notGt(String property, Object value) {
        filters.add(FilterFactory.notGt(property, value));
        return self();
    }

    public SELF notGte(String property, Object value) {
        filters.add(FilterFactory.notGte(property, value));
        return self();
    }

    public SELF notLt(String property, Object value) {
        filters.add(FilterFactory.notLt(property, value));
        return self();
    }

    public SELF notLte(String property, Object value) {
        filters.add(FilterFactory.notLte(property, value));
        return self();
    }

    public SELF notSw(String property, Object value) {
        filters.add(FilterFactory.notSw(property, value));
        return self();
    }

    public SELF notEw(String property, Object value) {
        filters.add(FilterFactory.notEw(property, value));
        return self();
    }

    public SELF notCon(String property, Object value) {
        filters.add(FilterFactory.notCon(property, value));
        return self();
    }

    /**
     * Both arguments are packed into one two-element array that becomes the filter's value.
     */
    public SELF bw(String property, Object value1, Object value2) {
        filters.add(FilterFactory.bw(property, value1, value2));
        return self();
    }

    public SELF anyEq(String property, Object value) {
        filters.add(FilterFactory.anyEq(property, value));
        return self();
    }

    public SELF anyGt(String property, Object value) {
        filters.add(FilterFactory.anyGt(property, value));
        return self();
    }

    public SELF anyGte(String property, Object value) {
        filters.add(FilterFactory.anyGte(property, value));
        return self();
    }

    public SELF anyLt(String property, Object value) {
        filters.add(FilterFactory.anyLt(property, value));
        return self();
    }

    public SELF anyLte(String property, Object value) {
        filters.add(FilterFactory.anyLte(property, value));
        return self();
    }
    
    public SELF eqOp(String property, String otherProperty) {
        filters.add(FilterFactory.eqOp(property, otherProperty));
        return self();
    }

    public SELF gtOp(String property, String otherProperty) {
        filters.add(FilterFactory.gtOp(property, otherProperty));
        return self();
    }

    public SELF gteOp(String property, String otherProperty) {
        filters.add(FilterFactory.gteOp(property, otherProperty));
        return self();
    }

    public SELF ltOp(String property, String otherProperty) {
        filters.add(FilterFactory.ltOp(property, otherProperty));
        return self();
    }

    public SELF lteOp(String property, String otherProperty) {
        filters.add(FilterFactory.lteOp(property, otherProperty));
        return self();
    }

    /**
     * Unlike the other methods, the constant comes first and both property names go into the
     * filter's value.
     */
    public SELF bwProps(Object value, String property, String otherProperty) {
        filters.add(FilterFactory.bwProps(value, property, otherProperty));
        return self();
    }

    /**
     * Entry point for ready-made filters, including the combined one a NestedFilters hands back in
     * finish().
     */
    public SELF add(Filter filter) {
        this.filters.add(filter);
        return self();
    }
    
    /**
     * Opens a group whose entries are joined and then added here as a single filter when the group
     * finishes.
     */
    abstract NESTED and();

    abstract NESTED or();

    /**
     * Fixed to the property "e.id"; the int is boxed into the filter's value.
     */
    public SELF id(int id) {
        filters.add(FilterFactory.eq("e.id", id));
        return self();
    }

    /**
     * Zero means a null check rather than an equality test: eqOrNullInt("p", 0) adds an isNull
     * filter on p, while 7 adds p equal to 7.
     */
    public SELF eqOrNullInt(String property, int value) {
        filters.add(value == 0 ? FilterFactory.isNull(property) : FilterFactory.eq(property, value));
        return self();
    }

}
