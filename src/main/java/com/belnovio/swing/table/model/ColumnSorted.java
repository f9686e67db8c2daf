/*
 * A column that takes part in sorting, together with its sort direction, which can be set or
 * inverted.
 */
package com.belnovio.swing.table.model;

public interface ColumnSorted {
    PojoColumn getColumn();
    int getPosition();
    int getIndex();
    void setIndex(int index);
    PojoTableModel.SORT_DIR getSortDir();
    void setSortDir(PojoTableModel.SORT_DIR sortDir);
    void invertSortDir();
}
