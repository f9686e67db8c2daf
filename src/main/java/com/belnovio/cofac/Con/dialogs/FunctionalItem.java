/*
 * List entry wrapping a value whose display text comes from labelFunction, cast to String, or else
 * from the value's own toString.
 */
package com.belnovio.cofac.Con.dialogs;

import java.util.function.Function;

class FunctionalItem {
	Object item;
	Function labelFunction;

	FunctionalItem(ListSelectorDialog dialog, Object value, Function function) {
		owner = dialog;
		item = value;
		labelFunction = function;
	}

	final ListSelectorDialog owner;

	@Override
	public String toString() {
		return labelFunction != null ? (String) labelFunction.apply(item) : item.toString();
	}
}
