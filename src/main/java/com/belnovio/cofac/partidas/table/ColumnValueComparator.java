/*
 * Orders two beans by one entry in a Map-valued property: the accessor fetches each bean's map,
 * and the entry under the owning MapValueColumn's key is compared.
 */
package com.belnovio.cofac.partidas.table;

import com.belnovio.swing.table.model.ColumnComparator;
import com.belnovio.swing.table.model.PojoAccesor;

import java.util.Map;

class ColumnValueComparator extends ColumnComparator {
	private PojoAccesor accessor;
	final MapValueColumn column;

	public ColumnValueComparator(MapValueColumn column, PojoAccesor accessor) {
		this.column = column;
		this.accessor = accessor;
	}

	/**
	 * A null map counts as a null value. A null value sorts before any non-null one: (null, 5)
	 * gives -1 and (5, null) gives 1. Two nulls give 0. Two Comparable values use compareTo, and
	 * non-null values that are not Comparable also give 0.
	 */
	public int doCompare(Object o1, Object o2) {
		Map map1 = (Map) accessor.getPropertyValue(o1);
		Map map2 = (Map) accessor.getPropertyValue(o2);
		Object value1 = map1 != null ? map1.get(column.key) : null;
		Object value2 = map2 != null ? map2.get(column.key) : null;
		int r = 0;
		if (value1 == null && value2 != null) {
			r = -1;
		}
		if (value1 != null && value2 == null) {
			r = 1;
		}
		if (value1 == null && value2 == null) {
			r = 0;
		} else if ((value1 instanceof Comparable) && (value2 instanceof Comparable)) {
			r = ((Comparable) value1).compareTo(value2);
		}
		return r;
	}
}
