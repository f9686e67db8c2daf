/*
 * Root builder of a filter list. on() starts it, the inherited condition methods fill it, and
 * get() returns the collected list itself. and() and or() open a group that finish() adds back
 * here.
 */
package com.belnovio.common.querier;

import java.util.List;

public class Filters extends BaseFilters<Filters, NestedFilters<Filters>> {

    private Filters() {
        super();
    }

    public static Filters on() {
        return new Filters();
    }

    @Override
    public Filters self() {
        return this;
    }

    public List<Filter> get() {
        return filters;
    }

    @Override
    public NestedFilters<Filters> or() {
        return new NestedFilters<>(this, new ConditionMaker.Or());
    }

    @Override
    public NestedFilters<Filters> and() {
        return new NestedFilters<>(this, new ConditionMaker.And());
    }

}
