/*
 * Named bucket of GroupItem lists whose identity is its key and whose ordering is its rank.
 */
package com.belnovio.cofac.accounting2;

import java.util.ArrayList;
import java.util.List;

final class SortableGroup implements Comparable {

    String key;
    int rank;
    List<GroupItem> items;
    List<GroupItem> extraItems;

    public SortableGroup(String key, int rank) {
        this.key = key;
        this.rank = rank;
        items = new ArrayList<>();
        extraItems = new ArrayList<>();
    }

    public String getKey() {
        return key;
    }

    public int getRank() {
        return rank;
    }

    public List<GroupItem> getItems() {
        return items;
    }

    public List<GroupItem> getExtraItems() {
        return extraItems;
    }

    /**
     * Equality and hash use the key alone, so groups with the same key match whatever their rank.
     */
    @Override
    public int hashCode() {
        return key.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        } else if (o instanceof SortableGroup) {
            return key.equals(((SortableGroup) o).getKey());
        } else {
            return false;
        }
    }

    /**
     * Orders by rank ascending through subtraction, so ranks 2 and 5 give -3. Groups with equal
     * rank compare as 0 even when their keys differ.
     */
    public int compareRank(SortableGroup o) {
        return this.rank - o.getRank();
    }

    @Override
    public int compareTo(Object o) {
        return this.compareRank((SortableGroup) o);
    }
}
