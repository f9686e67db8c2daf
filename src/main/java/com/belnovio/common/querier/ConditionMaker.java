/*
 * Turns a list of filters into one, either by AND or by OR. NestedFilters holds one of the two and
 * calls make when a group finishes.
 */
package com.belnovio.common.querier;

import java.util.List;

public interface ConditionMaker {
    
    Filter make(List<Filter> filters);
    
    class And implements ConditionMaker {

        @Override
        public Filter make(List<Filter> filters) {
            // A single filter is returned as it is, without wrapping, and an empty list makes
            // get(0) throw. For [x, y, z] the result is and(x, y, z).
            if(filters.size() < 2) {
                return filters.get(0);
            }
            return FilterFactory.and(filters.get(0), filters.get(1), filters.subList(2, filters.size()).toArray(new Filter[filters.size() - 2]));
        }
    }
    
    class Or implements ConditionMaker {

        @Override
        public Filter make(List<Filter> filters) {
            if(filters.size() < 2) {
                return filters.get(0);
            }
            return FilterFactory.or(filters.get(0), filters.get(1), filters.subList(2, filters.size()).toArray(new Filter[filters.size() - 2]));
        }
    }

    
}
