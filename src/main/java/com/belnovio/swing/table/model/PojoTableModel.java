/*
 * Swing table model whose rows are pojos and whose columns are PojoColumn definitions, with only
 * the enabled columns shown. Rows can be inserted, replaced, updated or deleted in place, or
 * loaded from a PojoDataSource. Sorting can use one column or several, in either direction, and
 * the rows can be paged through a PageableOwner.
 */
package com.belnovio.swing.table.model;

import java.util.List;

import javax.swing.table.TableModel;

public interface PojoTableModel<P> extends TableModel {
    enum SORT_DIR {ASC, DESC}
    enum SORT_TYPE {INTERNAL, EXTERNAL}

    void setColumns(List<PojoColumn> prototypeColumns);

    List<PojoColumn> getColumns();

    List<PojoColumn> getEnabledColumns();

    P getPojo(int row);

    List<P> getPojos();

    void insertPojo(P pojo);

    void insertPojo(P row, int position);

    void replacePojo(P pojo, int index);

    void updatePojo(P pojo);

    void deletePojo(int row);

    void deletePojo(P pojo);

    void setDataSource(PojoDataSource<P> dataSource);

    void refreshData();

    void setSortType(SORT_TYPE type);

    void sort(int column);

    void sort(int column, SORT_DIR dir);

    void addSort(int column);

    void addSort(int column, SORT_DIR dir);

    boolean isColumnSorted(int index);

    SORT_DIR getSortDir(int index);

    int getSortPosition(int index);

    boolean containSorts();

    void cleanSorts();

    void setPageable(PageableOwner pageable);
}
