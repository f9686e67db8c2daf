package com.belnovio.cofac.con.table;

import ca.odell.glazedlists.EventList;

import com.belnovio.swing.table.DefaultPojoTableModel;
import com.belnovio.swing.table.model.ColumnComparator;
import com.belnovio.swing.table.model.ColumnSorted;
import com.belnovio.swing.table.model.PojoDataSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Fuente de datos basada en {@link ca.odell.glazedlists.EventList}.
 *
 */
public class EventListDataSource implements PojoDataSource {

    EventList events;

    public EventListDataSource(final EventList source) {
        if (source == null) {
            throw new NullPointerException( "source is null" );
        }
        this.events = source;
    }

    public EventList getEvents() {
        return events;
    }

    public int getTotalPojoCount() {
        return events.size();
    }

    @SuppressWarnings("unchecked")
    public List getPojos(final int pPageNumber, final int pMaxRowsPerPage, final List<ColumnSorted> columnsSorted) {
        List<Object> oResultSet = null;
        List<Object> oSorted = events;
        // The whole list is sorted before paging, so rows are ordered across pages. When paging,
        // a copy is sorted so the EventList keeps its order.
        if ( ( columnsSorted != null ) && ( columnsSorted.size() > 0 ) ) {

            ColumnComparator[] oComparatorStack = new ColumnComparator[ columnsSorted.size()];

            // adds all the comparators to the stack to pass to the MultiComparator
            for (int i = 0; i < columnsSorted.size(); i++) {
                // The first sorted column is the primary key. setDirection changes the column's
                // shared comparator.
                oComparatorStack[i] = columnsSorted.get( i ).getColumn().getComparator();
                oComparatorStack[i].setDirection( columnsSorted.get( i ).getSortDir() );
            }
            if (pPageNumber != -1) {
                oSorted = new ArrayList<Object>( events );
            }
            Collections.sort(oSorted, new DefaultPojoTableModel.MultiComparator(oComparatorStack));
        }
        if (pPageNumber == -1) {
            // This is the EventList itself, so the sort above reorders the source.
            oResultSet = events;
        } else {
            int oMinIndex = pPageNumber * pMaxRowsPerPage;
            int oMaxIndex = pMaxRowsPerPage;

            // A page that starts exactly at the end gives an empty list; only a start past it is
            // rejected.
            if (oMinIndex > events.size()) {
                throw new IllegalArgumentException("Page number out of range");
            }

            if ( ( oMinIndex + oMaxIndex ) > events.size() ) {
                oMaxIndex = events.size() - oMinIndex;
            }
            oResultSet = new ArrayList<Object>( oMaxIndex );
            for (int i = oMinIndex; i < (oMinIndex + oMaxIndex); i++) {
                oResultSet.add( oSorted.get( i ) );
            }
        }
        return oResultSet;
    }
}
