/*
 * Supplies pojos one page at a time, ordered by the given sorted columns, and reports the total
 * pojo count.
 */
package com.belnovio.swing.table.model;

import java.util.List;

public interface PojoDataSource<P> {
    int ALL_PAGES = -1;
    int getTotalPojoCount();
    List<P> getPojos(int firstRow, int maxResults, List<ColumnSorted> order);

}
