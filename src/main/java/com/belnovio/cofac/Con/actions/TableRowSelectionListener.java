/*
 * Turns table row-selection changes into a TABLE_ROW_SELECTION event on the owning panel, with
 * null old and new values, firing only once the selection has settled.
 */
package com.belnovio.cofac.Con.actions;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class TableRowSelectionListener implements ListSelectionListener {
	final PageableTablePanel owner;

	TableRowSelectionListener(PageableTablePanel aThis) {
		this.owner = aThis;
	}

	@Override
	public void valueChanged(ListSelectionEvent e) {
		if (e.getValueIsAdjusting() == false) {
			owner.fireObjectChange("TABLE_ROW_SELECTION", null, null);
		}
	}
}
