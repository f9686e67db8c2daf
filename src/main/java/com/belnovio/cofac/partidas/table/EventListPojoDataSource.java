/*
 * Serves rows from a Glazed Lists EventList to a PojoTable, optionally sorted by several columns
 * and cut into fixed-size pages. getPojos builds one comparator per requested sort from each
 * column, sets its direction, and chains them with MultiComparator so that later sorts only break
 * ties of earlier ones.
 */
package com.belnovio.cofac.partidas.table;

import ca.odell.glazedlists.EventList;

import com.belnovio.swing.table.DefaultPojoTableModel.MultiComparator;
import com.belnovio.swing.table.model.ColumnComparator;
import com.belnovio.swing.table.model.ColumnSorted;
import com.belnovio.swing.table.model.PojoDataSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class EventListPojoDataSource<P> implements PojoDataSource<P> {

    EventList<P> source;

    public EventListPojoDataSource(EventList<P> source) {
        super();
        // Rejects null at construction so later calls can rely on source.
        if (source == null) {
            throw new NullPointerException("source is null");
        }
        this.source = source;
    }

    public EventList<P> getSource() {
        return source;
    }

    public int getTotalPojoCount() {
        return source.size();
    }

    @Override
    public List<P> getPojos(int pageNumber, int pageSize, List<ColumnSorted> sorts) {
        List<P> returnList = null;
        List<P> sorted = source;

        // The whole list is sorted before paging, so rows are ordered across pages. When paging,
        // a copy is sorted so the EventList keeps its order.
        if (sorts != null && sorts.size() > 0) {
            final ColumnComparator[] comparators = new ColumnComparator[sorts.size()];
            for (int i = 0; i < sorts.size(); i++) {
                // The comparator comes from the column itself, so the direction set here stays on
                // that column's instance.
                comparators[i] = sorts.get(i).getColumn().getComparator();
                comparators[i].setDirection(sorts.get(i).getSortDir());
            }

            if (pageNumber != -1) {
                sorted = new ArrayList<P>(source);
            }
            Collections.sort(sorted, new MultiComparator(comparators));
        }

        // Page -1 returns the source list itself, so the sort above reorders the EventList in
        // place.
        if (pageNumber == -1) {
            returnList = sorted;
        } else {
            // endIndex is a row count, not an end position. Example: with 25 rows and pageSize 10,
            // page 2 gives firstIndex 20 and a count cut to 5, so rows 20 to 24; page 3 gives
            // firstIndex 30 and throws.
            int firstIndex = pageNumber * pageSize;
            int endIndex = pageSize;
            // A page starting exactly at the list size passes this check and returns an empty
            // list.
            if (firstIndex > source.size()) {
                throw new IllegalArgumentException("Page number out of range");
            } else if (firstIndex + endIndex > source.size()) {
                endIndex = source.size() - firstIndex;
            }
            returnList = new ArrayList<P>(endIndex);
            for (int i = firstIndex; i < firstIndex + endIndex; i++) {
                returnList.add(sorted.get(i));
            }
        }
        return returnList;
    }

}
