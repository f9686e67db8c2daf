/*
 * Adapts a list of plain objects to a Swing table: rows come from a PojoDataSource, columns are
 * the enabled subset of a PojoColumn list, and cell reads and writes go through each column. Sort
 * entries are ColumnSorted objects keyed by enabled-column index; in INTERNAL mode the loaded rows
 * are reordered in memory, otherwise the entries are handed to the data source on reload. With a
 * PageableOwner attached, page events reload that page and page counts are reported back. Page
 * number -1 means unpaged.
 */
package com.belnovio.swing.table;

import com.belnovio.swing.table.event.PageableEvent;
import com.belnovio.swing.table.model.ColumnComparator;
import com.belnovio.swing.table.model.ColumnSorted;
import com.belnovio.swing.table.model.PageableListener;
import com.belnovio.swing.table.model.PageableOwner;
import com.belnovio.swing.table.model.PojoColumn;
import com.belnovio.swing.table.model.PojoDataSource;
import com.belnovio.swing.table.model.PojoTableModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import javax.swing.table.AbstractTableModel;

public class DefaultPojoTableModel<P> extends AbstractTableModel implements PojoTableModel<P>, PageableListener {

    Class pojoClass;

    List<P> pojos;
    /**
     * allColumns holds every column as given; columns is the enabled subset, and every column
     * index the table uses refers to it.
     */
    List<PojoColumn> allColumns;
    List<PojoColumn> columns;

    PojoDataSource dataSource;
    PageableOwner pageable;
    SORT_TYPE sortType;
    /**
     * List order is sort priority: the first entry decides, later ones only break ties.
     */
    List<ColumnSorted> columnsSorted;

    /**
     * -1 with size 0 asks the data source for all rows; paginationPerformed replaces both.
     */
    int lastPageNumber = -1;
    int lastPageSize = 0;

    public DefaultPojoTableModel(Class<P> pojoClass, PojoDataSource dataSource) {
        this(pojoClass, dataSource, (PojoColumn[]) null, SORT_TYPE.INTERNAL);
    }

    public DefaultPojoTableModel(Class<P> pojoClass, PojoDataSource dataSource, PojoColumn[] columns) {
        this(pojoClass, dataSource, columns, SORT_TYPE.INTERNAL);
    }

    public DefaultPojoTableModel(Class pojoClass, PojoDataSource dataSource, SORT_TYPE sortType) {
        this(pojoClass, dataSource, (PojoColumn[]) null, sortType);
    }

    public DefaultPojoTableModel(Class pojoClass, PojoDataSource dataSource, PojoColumn[] columns, SORT_TYPE sortType) {
        if (pojoClass == null) {
            throw new NullPointerException("Pojo class must not be null");
        }

        this.pojoClass = pojoClass;

        this.allColumns = new ArrayList();
        this.columns = allColumns;
        // Must exist before setColumns below, which reads its size to decide whether sort entries
        // need reindexing.
        this.columnsSorted = new ArrayList();
        this.sortType = sortType;

        if (columns != null) {
            setColumns(Arrays.asList(columns));
        }

        // Loading comes last so columns and sort type are in place if the rows are sorted straight
        // away.
        setDataSource(dataSource);
    }

    public void setColumns(List<PojoColumn> columns) {
        if (columns == null) {
            throw new NullPointerException("Columns must not be null");
        }

        if (columns.size() == 0) {
            throw new IllegalArgumentException("Columns must not be empty");
        }

        // The caller's list is kept, not copied, and is what getColumns returns.
        this.allColumns = columns;

        this.columns = new ArrayList();

        if (columnsSorted.size() == 0) {
            for (PojoColumn column : allColumns) {
                if (column.isEnabled()) {
                    this.columns.add(column);
                }
            }
        } else {
            // Example: A enabled, B disabled, C enabled, with a sort entry on C: C becomes enabled
            // index 1, so its entry's index is rewritten to 1.
            int columnindex = 0;
            for (PojoColumn column : allColumns) {
                if (column.isEnabled()) {
                    this.columns.add(column);
                    for (ColumnSorted columnsorted : columnsSorted) {
                        if (column.equals(columnsorted.getColumn())) {
                            // Sort entries follow their column to its new enabled index. Entries
                            // whose column is now disabled or gone are dropped below.
                            columnsorted.setIndex(columnindex);
                            break;
                        }
                    }
                    columnindex++;
                }
            }
            for (Iterator<ColumnSorted> it = columnsSorted.iterator(); it.hasNext();) {
                if (!this.columns.contains(it.next().getColumn())) {
                    it.remove();
                }
            }
        }

        // A structure event rather than a data event, because the column count and order may have
        // changed.
        fireTableStructureChanged();
    }

    public List<PojoColumn> getColumns() {
        return allColumns;
    }

    public List<PojoColumn> getEnabledColumns() {
        return columns;
    }

    public P getPojo(int index) {
        // Indices past the end give null; negative ones still reach List.get and throw.
        if (index >= pojos.size()) {
            return null;
        }
        return pojos.get(index);
    }

    public List<P> getPojos() {
        return pojos;
    }

    /**
     * Needs a modifiable row list: with no data source the rows are Collections.EMPTY_LIST, whose
     * add throws UnsupportedOperationException. When the source hands back its own list, as
     * LocalListPojoDataSource does unpaged, the insert changes that list too.
     */
    public void insertPojo(P pojo) {
        int index = pojos.size();
        pojos.add(index, pojo);
        this.fireTableRowsInserted(index, index);
    }

    public void insertPojo(P pojo, int index) {
        pojos.add(index, pojo);
        this.fireTableRowsInserted(index, index);
    }

    public void replacePojo(P pojo, int index) {
        pojos.set(index, pojo);
        this.fireTableRowsUpdated(index, index);
    }

    /**
     * Finds the row by equals, takes the first match, and does nothing if the pojo is absent.
     */
    public void updatePojo(P pojo) {
        int index = pojos.indexOf(pojo);
        if (index == -1) {
            return;
        }
        replacePojo(pojo, index);
    }

    public void deletePojo(int index) {
        pojos.remove(index);
        this.fireTableRowsDeleted(index, index);
    }

    public void deletePojo(P pojo) {
        int index = pojos.indexOf(pojo);
        if (index == -1) {
            return;
        }
        deletePojo(index);
    }

    public void setDataSource(PojoDataSource<P> dataSource) {
        this.dataSource = dataSource;
        // A null source leaves an empty table and fires no event.
        if (dataSource == null) {
            pojos = Collections.EMPTY_LIST;
        } else {
            // With a pager attached this method loads nothing itself and only calls reset on it;
            // without one, paging is cleared to -1/0 and the whole list is loaded.
            if (pageable != null) {
                pageable.reset();
            } else {
                lastPageNumber = -1;
                lastPageSize = 0;
                updateDataFromDataSource();
            }
            if (sortType == SORT_TYPE.INTERNAL) {
                doInternalSort();
            }
        }
    }

    /**
     * Reloads with external sort entries if any, but neither sorts in memory nor updates the
     * pager's info.
     */
    public void refreshData() {
      if (dataSource != null) {
         updateDataFromDataSource();
      }
    }

    protected PojoDataSource getDataSource() {
        return dataSource;
    }

    /**
     * Only records the mode; rows are not reloaded or resorted until the next sort or load.
     */
    public void setSortType(SORT_TYPE sortType) {
        this.sortType = sortType;
    }

    /**
     * If this column is the only sort entry its direction flips; otherwise all entries are dropped
     * and the column alone sorts ascending at position 1. Example: sorted on 2 ascending, sort(2)
     * gives descending, then sort(3) gives ascending on 3 only.
     */
    public void sort(int columnIndex) {
        if (columnIndex < 0 || columnIndex > columns.size()) {
            throw new IllegalArgumentException("ColumnIndex out of range");
        }

        if (columnsSorted.size() == 1 && columnsSorted.get(0).getIndex() == columnIndex) {
            columnsSorted.get(0).invertSortDir();
        } else {
            columnsSorted.clear();
            columnsSorted.add(new DefaultColumnSorted(columns.get(columnIndex), columnIndex, 1, SORT_DIR.ASC));
        }

        if (dataSource != null) {
            doSort();
        }
    }

    public void sort(int columnIndex, SORT_DIR sortDir) {
        if (columnIndex < 0 || columnIndex > columns.size()) {
            throw new IllegalArgumentException("ColumnIndex out of range");
        }

        if (columnsSorted.size() == 1 && columnsSorted.get(0).getIndex() == columnIndex) {
            columnsSorted.get(0).setSortDir(sortDir);
        } else {
            columnsSorted.clear();
            columnsSorted.add(new DefaultColumnSorted(columns.get(columnIndex), columnIndex, 1, sortDir));
        }

        if (dataSource != null) {
            doSort();
        }
    }

    /**
     * Adds a lower-priority key, or flips the direction of this column's existing entry while
     * keeping its position. Example: sorted on 2, addSort(0) adds index 0 at position 2; a second
     * addSort(0) makes it descending.
     */
    public void addSort(int columnIndex) {
        if (columnIndex < 0 || columnIndex > columns.size()) {
            throw new IllegalArgumentException("ColumnIndex out of range");
        }

        ColumnSorted columnSorted = null;
        for (ColumnSorted cs : columnsSorted) {
            if (cs.getIndex() == columnIndex) {
                columnSorted = cs;
                break;
            }
        }
        if (columnSorted != null) {
            columnSorted.invertSortDir();
        } else {
            columnsSorted.add(new DefaultColumnSorted(columns.get(columnIndex), columnIndex, columnsSorted.size() + 1, SORT_DIR.ASC));
        }

        if (dataSource != null) {
            doSort();
        }
    }

    public void addSort(int columnIndex, SORT_DIR sortDir) {
        if (columnIndex < 0 || columnIndex > columns.size()) {
            throw new IllegalArgumentException("ColumnIndex out of range");
        }

        ColumnSorted columnSorted = null;
        for (ColumnSorted cs : columnsSorted) {
            if (cs.getIndex() == columnIndex) {
                columnSorted = cs;
                break;
            }
        }
        if (columnSorted != null) {
            columnSorted.setSortDir(sortDir);
        } else {
            columnsSorted.add(new DefaultColumnSorted(columns.get(columnIndex), columnIndex, columnsSorted.size() + 1, sortDir));
        }

        if (dataSource != null) {
            doSort();
        }
    }

    public boolean isColumnSorted(int columnIndex) {
        if (columnIndex > columns.size()) {
            throw new IllegalArgumentException("ColumnIndex out of range");
        }

        ColumnSorted columnSorted = null;
        for (ColumnSorted cs : columnsSorted) {
            if (cs.getIndex() == columnIndex) {
                columnSorted = cs;
                break;
            }
        }

        return columnSorted != null;
    }

    /**
     * Call only for a sorted column: with no matching entry columnSorted stays null and is
     * dereferenced.
     */
    public SORT_DIR getSortDir(int columnIndex) {
        if (columnIndex > columns.size()) {
            throw new IllegalArgumentException("ColumnIndex out of range");
        }

        ColumnSorted columnSorted = null;
        for (ColumnSorted cs : columnsSorted) {
            if (cs.getIndex() == columnIndex) {
                columnSorted = cs;
                break;
            }
        }

        return columnSorted.getSortDir();
    }

    /**
     * Returns the 1-based priority fixed when the entry was created; same precondition as
     * getSortDir.
     */
    public int getSortPosition(int columnIndex) {
        if (columnIndex > columns.size()) {
            throw new IllegalArgumentException("ColumnIndex out of range");
        }

        ColumnSorted columnSorted = null;
        for (ColumnSorted cs : columnsSorted) {
            if (cs.getIndex() == columnIndex) {
                columnSorted = cs;
                break;
            }
        }

        return columnSorted.getPosition();
    }

    public boolean containSorts() {
        return columnsSorted.size() > 0;
    }

    /**
     * Fires only when something was cleared; rows keep their current order.
     */
    public void cleanSorts() {
        if (containSorts()) {
            columnsSorted.clear();
            fireTableStructureChanged();
        }
    }

    /**
     * Internal mode sorts the rows already loaded; external mode reloads them sorted by the source
     * and, if paged, refreshes the page info for the new page.
     */
    private void doSort() {
        if (sortType == SORT_TYPE.INTERNAL) {
            doInternalSort();
        } else {
            updateDataFromDataSource();
            if (pageable != null) {   // Si hay paginacion, repaginamos al ordenar
                updatePagination();
            }
        }
    }

    private void doInternalSort() {
        // Entries become comparators in priority order. getComparator returns each column's cached
        // instance, so setDirection here changes that shared object.
        ColumnComparator[] comparators = new ColumnComparator[columnsSorted.size()];

        for (int i = 0; i < columnsSorted.size(); i++) {
            comparators[i] = columnsSorted.get(i).getColumn().getComparator();
            comparators[i].setDirection(columnsSorted.get(i).getSortDir());
        }

        if (comparators.length > 0) {
            Collections.sort(pojos, new MultiComparator(comparators));
        }

        fireTableDataChanged();
    }

    public void setPageable(PageableOwner pageable) {
        // Unregister from the previous pager first so its page events stop reloading this model.
        if (this.pageable != null) {
            this.pageable.delPageableListener(this);
        }

        this.pageable = pageable;

        if (this.pageable != null) {
            this.pageable.addPageableListener(this);
        }
    }

    /**
     * Order matters: page number and size are stored before reloading, and pager info is computed
     * from the rows just loaded.
     */
    public void paginationPerformed(PageableEvent pageableEvent) {
        lastPageNumber = pageableEvent.getPage();
        lastPageSize = pageableEvent.getSize();

        updateDataFromDataSource();
        if (sortType == SORT_TYPE.INTERNAL) {
            doInternalSort();
        }
        updatePagination();
    }

    private void updateDataFromDataSource() {
        List<ColumnSorted> sorts = null;
        // Sort entries are passed only in external mode; internal mode loads unsorted rows and
        // sorts them afterwards. The list is new, but the entries in it are shared.
        if (sortType == SORT_TYPE.EXTERNAL && columnsSorted.size() > 0) {
            sorts = new ArrayList();
            for (ColumnSorted columnSorted : columnsSorted) {
                sorts.add(columnSorted);
            }
        }
        pojos = dataSource.getPojos(lastPageNumber, lastPageSize, sorts);
        this.fireTableDataChanged();
    }

    private void updatePagination() {
        int totalCount = dataSource.getTotalPojoCount();
        int pageCount = pojos.size();

        // Page count rounds up: 25 rows at 10 per page gives 2 full pages plus 1, so 3. Page size
        // 0, the unpaged case, gives 0 pages.
        int totalPages = lastPageSize > 0 ? totalCount / lastPageSize : 0;
        int morePage = (lastPageSize > 0 ? (totalCount % lastPageSize > 0 ? 1 : 0) : 0);

        pageable.setInfo(totalPages + morePage, lastPageNumber, lastPageSize, totalCount, pageCount);
    }

    public int getRowCount() {
        return pojos.size();
    }

    public int getColumnCount() {
        return columns.size();
    }

    public String getColumnName(int columnIndex) {
        if (columnIndex > columns.size()) {
            throw new IllegalArgumentException("ColumnIndex out of range");
        }
        return columns.get(columnIndex).getName();
    }

    public Class<?> getColumnClass(int columnIndex) {
        if (columnIndex > columns.size()) {
            throw new IllegalArgumentException("ColumnIndex out of range");
        }
        return columns.get(columnIndex).getPropertyClass(pojoClass);
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        if (columnIndex > columns.size()) {
            throw new IllegalArgumentException("ColumnIndex out of range");
        }
        // Editability is asked per column only, with no pojo given.
        return columns.get(columnIndex).isEditable(null);
    }

    /**
     * Row and column indices map straight to the loaded rows and the enabled columns; a disabled
     * column cannot be addressed.
     */
    public Object getValueAt(int rowIndex, int columnIndex) {
        if (rowIndex > pojos.size()) {
            throw new IllegalArgumentException("RowIndex out of range");
        }
        if (columnIndex > columns.size()) {
            throw new IllegalArgumentException("ColumnIndex out of range");
        }
        return columns.get(columnIndex).getValue(pojos.get(rowIndex));
    }

    /**
     * Writes through the column into the pojo itself; no table event is fired here.
     */
    public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
        if (rowIndex > pojos.size()) {
            throw new IllegalArgumentException("RowIndex out of range");
        }
        if (columnIndex > columns.size()) {
            throw new IllegalArgumentException("ColumnIndex out of range");
        }
        columns.get(columnIndex).setValue(pojos.get(rowIndex), aValue);
    }

    /**
     * Compares lexicographically: the first comparator that returns non-zero decides. Example:
     * with name then age, two equal names fall through to age. An empty array gives -1; both
     * sorting paths build it from at least one entry.
     */
    public static class MultiComparator implements Comparator {

        Comparator[] comparators;

        public MultiComparator(Comparator[] comparators) {
            this.comparators = comparators;
        }

        public int compare(Object o1, Object o2) {
            int result = -1;

            for (Comparator comparator : comparators) {
                result = comparator.compare(o1, o2);
                if (result != 0) {
                    break;
                }
            }

            return result;
        }

    }
}
