package com.belnovio.swing.table;

import com.belnovio.swing.table.model.ColumnComparator;
import com.belnovio.swing.table.model.ColumnSorted;
import com.belnovio.swing.table.model.PojoDataSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Data source over an in-memory list. Paging and sorting are applied to the returned rows on each
 * request.
 */
public class LocalListPojoDataSource<P> implements PojoDataSource<P> {

    List<P> pojos;

    public LocalListPojoDataSource(List pojos) {
        if (pojos == null) {
            // A null list becomes a new empty list. A non-null list is kept as it is, not copied.
            pojos = new ArrayList();
        }
        this.pojos = pojos;
    }

    public int getTotalPojoCount() {
        return pojos.size();
    }

    public List<P> getPojos(int pageNumber, int pageSize, List<ColumnSorted> sorted) {
        List outList = null;
        List source = pojos;

        // The whole list is sorted before paging, so rows are ordered across pages. When paging,
        // a copy is sorted so the source list keeps its order.
        if (sorted != null && sorted.size() > 0) {
            ColumnComparator[] comparators = new ColumnComparator[sorted.size()];

            for (int i = 0; i < sorted.size(); i++) {
                comparators[i] = sorted.get(i).getColumn().getComparator();
                comparators[i].setDirection(sorted.get(i).getSortDir());
            }

            if (pageNumber != -1) {
                source = new ArrayList(pojos);
            }
            Collections.sort(source, new DefaultPojoTableModel.MultiComparator(comparators));
        }

        if (pageNumber == -1) {   // no es paginable
            // The backing list itself is returned, so sorting it above reorders the source list.
            outList = source;
        } else {
            // For example, page 2 of size 10 over 23 items starts at 20 and holds 3 items.
            int initPos = pageNumber * pageSize;
            int length = pageSize;

            // A start equal to the size gives an empty page; a start past it throws.
            if (initPos > pojos.size()) {
                throw new IllegalArgumentException("Page number out of range");
            }

            if ((initPos + length) > pojos.size()) {
                length = pojos.size() - initPos;
            }

            outList = new ArrayList(length);
            for (int i = initPos; i < (initPos + length); i++) {
                outList.add(source.get(i));
            }

        }

        return outList;
    }

}
