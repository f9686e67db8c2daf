/*
 * Orders positioned items ascending by their position field. The untyped compare casts both
 * arguments and delegates to compareByPosition, and the owner node is only stored.
 */
package com.belnovio.cofac.metadata.index;

import java.util.Comparator;

/** Comparador ascendente */
class PositionComparator implements Comparator {

	final SchemaNode owner;

	PositionComparator(SchemaNode owner) {
		this.owner = owner;
	}

	@Override
	public int compare(Object arg1, Object arg2) {
		return compareByPosition((PositionedItem)arg1, (PositionedItem)arg2);
	}

	public int compareByPosition(PositionedItem item1, PositionedItem item2) {
		return item1.position - item2.position;
	}
}
