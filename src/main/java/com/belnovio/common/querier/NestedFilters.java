/*
 * Collects the conditions of one AND or OR group and, on finish(), merges them through its
 * ConditionMaker into the parent builder. finish() returns the parent so the chain continues
 * there. Groups nest because and() and or() here take this as the parent.
 */
package com.belnovio.common.querier;

public class NestedFilters<P extends BaseFilters<P, ?>> extends BaseFilters<NestedFilters<P>, NestedFilters<NestedFilters<P>>> {

    private final P parent;
    private final ConditionMaker maker;

    NestedFilters(P p, ConditionMaker maker) {
        this.parent = p;
        this.maker = maker;
    }

    @Override
    protected NestedFilters self() {
        return this;
    }

    @Override
    public NestedFilters<NestedFilters<P>> or() {
        return new NestedFilters<>(this, new ConditionMaker.Or());
    }

    @Override
    public NestedFilters<NestedFilters<P>> and() {
        return new NestedFilters<>(this, new ConditionMaker.And());
    }

    public P finish() {
        // For example, or().eq("b", 2).eq("c", 3).finish() adds or(b=2, c=3) to the parent, while
        // a single entry throws.
        if (filters.size() < 2) {
            throw new IllegalArgumentException("Nested filters requires at least 2 entries");
        }
        return parent.add(maker.make(filters));
    }

}
