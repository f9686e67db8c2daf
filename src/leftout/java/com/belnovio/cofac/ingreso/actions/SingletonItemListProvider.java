/*
 * Item list provider that wraps a single ImportItem for code expecting an ItemListProvider; every
 * call ignores the log and returns a fixed-size one-element list built by Arrays.asList.
 */
package com.belnovio.cofac.ingreso.actions;

import com.belnovio.cofac.egreso.importacion.items.ImportItem;
import com.belnovio.cofac.egreso.importacion.items.ItemListProvider;
import com.belnovio.cofac.ui.log.LogAppender;

import java.util.Arrays;
import java.util.List;

class SingletonItemListProvider implements ItemListProvider {

	final ReceivedCfdis owner;
	final ImportItem item;

	SingletonItemListProvider(final ReceivedCfdis owner, final ImportItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public List<ImportItem> listItems(final LogAppender log) {
		return Arrays.asList(new ImportItem[] { this.item });
	}
}
