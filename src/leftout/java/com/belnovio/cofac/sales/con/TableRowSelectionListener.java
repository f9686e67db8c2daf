/*
 * Rebroadcasts settled table selection changes as a TABLE_ROW_SELECTION event on the
 * RestaurantSales panel, with null old and new values, and ignores adjusting events.
 */
package com.belnovio.cofac.sales.con;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class TableRowSelectionListener implements ListSelectionListener {

	final RestaurantSales table;

	TableRowSelectionListener(final RestaurantSales panel) {
		this.table = panel;
	}

	@Override
	public void valueChanged(ListSelectionEvent e) {
		if (!e.getValueIsAdjusting()) {
			this.table.fireEvent("TABLE_ROW_SELECTION", null, null);
		}
	}

}
