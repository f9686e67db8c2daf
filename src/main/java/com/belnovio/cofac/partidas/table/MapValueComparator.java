/*
 * Orders two row beans by the value each one's map property holds under a PojoMapColumn's key, for
 * sorting map-backed columns.
 */
package com.belnovio.cofac.partidas.table;

import com.belnovio.swing.table.model.ColumnComparator;

import java.util.Map;

class MapValueComparator extends ColumnComparator {

    final PojoMapColumn column;

    MapValueComparator(PojoMapColumn column) {
        super();
        this.column = column;
    }

    public int doCompare(Object pojoLeft, Object pojoRight) {
        Map mapLeft = (Map) column.getAccesor().getPropertyValue(pojoLeft);
        Map mapRight = (Map) column.getAccesor().getPropertyValue(pojoRight);

        // A null map is treated the same as a missing key.
        Object leftValue = mapLeft != null ? mapLeft.get(column.key) : null;
        Object rightValue = mapRight != null ? mapRight.get(column.key) : null;

        int result = 0;
        // A null value sorts before any non-null one, and two nulls are equal. Two non-null values
        // are compared with compareTo only when both are Comparable; otherwise they count as
        // equal.
        if (leftValue == null && rightValue != null) {
            result = -1;
        }
        if (leftValue != null && rightValue == null) {
            result = 1;
        }
        if (leftValue == null && rightValue == null) {
            result = 0;
        } else if ((leftValue instanceof Comparable) && (rightValue instanceof Comparable)) {
            result = ((Comparable) leftValue).compareTo(rightValue);
        }
        return result;
    }

}
