/*
 * Base class for sort comparators: subclasses supply doCompare, and compare flips its sign unless
 * the direction set through setDirection is ASC, so an unset direction sorts descending.
 */
package com.belnovio.swing.table.model;

import java.util.Comparator;

public abstract class ColumnComparator<T> implements Comparator<T> {
    PojoTableModel.SORT_DIR direction;
    public void setDirection(PojoTableModel.SORT_DIR direction) {
        this.direction = direction;
    }
    @Override
    public final int compare(T o1, T o2) {
        int diff = this.doCompare(o1,o2);
        return this.direction == PojoTableModel.SORT_DIR.ASC ? diff : diff * -1;
    }

    abstract protected int doCompare(T o1, T o2);
}
