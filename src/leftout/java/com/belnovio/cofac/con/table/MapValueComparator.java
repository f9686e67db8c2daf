/*
 * Orders objects by the Map entry that a MapPojoColumn selects: the accessor fetches each object's
 * Map and the column's key picks out the value. A null value, from a missing Map or a missing
 * entry, sorts before any non-null value, and two nulls compare as equal.
 */
package com.belnovio.cofac.con.table;

import com.belnovio.swing.table.model.ColumnComparator;
import com.belnovio.swing.table.model.PojoAccesor;

import java.util.Map;

class MapValueComparator extends ColumnComparator {

    private PojoAccesor accessor;
    final MapPojoColumn column;

    public MapValueComparator(final MapPojoColumn column, final PojoAccesor accessor) {
        this.column = column;
        this.accessor = accessor;
    }

    @Override
    public int doCompare(Object oObj1, Object oObj2) {
        Object map1 = accessor.getPropertyValue(oObj1);
        Object map2 = accessor.getPropertyValue(oObj2);
        Object oPropertyValue1 = map1 != null ? ((Map) map1).get(column.key) : null;
        Object oPropertyValue2 = map2 != null ? ((Map) map2).get(column.key) : null;

        int oResult = 0;

        if (oPropertyValue1 == null && oPropertyValue2 != null) {
            oResult = -1;
        }
        if ((oPropertyValue1 != null) && (oPropertyValue2 == null)) {
            oResult = 1;
        }
        if ((oPropertyValue1 == null) && (oPropertyValue2 == null)) {
            oResult = 0;
        } else if ((oPropertyValue1 instanceof Comparable)
                && (oPropertyValue2 instanceof Comparable)) {

            Comparable oComparable1 = (Comparable) oPropertyValue1;
            Comparable oComparable2 = (Comparable) oPropertyValue2;

            // Reached only when both values are non-null and Comparable; any other non-null pair
            // leaves the result at 0, so those pairs count as equal.
            oResult = oComparable1.compareTo(oComparable2);
        }
        return oResult;
    }
}
