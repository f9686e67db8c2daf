/*
 * Records one sort entry: the column, its index among the table model's enabled columns, its
 * 1-based priority position and its direction. The model rewrites the index when the visible
 * columns change, and flips or sets the direction when the same column is sorted again.
 */
package com.belnovio.swing.table;

import com.belnovio.swing.table.model.ColumnSorted;
import com.belnovio.swing.table.model.PojoColumn;
import com.belnovio.swing.table.model.PojoTableModel.SORT_DIR;

public class DefaultColumnSorted implements ColumnSorted {

    PojoColumn            column;
    SORT_DIR              sortDir;
    int                   index;
    int                   position;

    public DefaultColumnSorted(PojoColumn column, int index, int position, SORT_DIR sortDir) {
        this.column = column;
        this.index = index;
        this.position = position;
        this.sortDir = sortDir;
    }

    public PojoColumn getColumn() {
        return column;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public int getPosition() {
        return position;
    }

    public SORT_DIR getSortDir() {
        return sortDir;
    }

    public void setSortDir(SORT_DIR sortDir) {
        this.sortDir = sortDir;
    }

    /**
     * Any direction other than ASC, including null, becomes ASC.
     */
    public void invertSortDir() {
        sortDir = (SORT_DIR.ASC == sortDir) ? SORT_DIR.DESC : SORT_DIR.ASC;
    }

}
