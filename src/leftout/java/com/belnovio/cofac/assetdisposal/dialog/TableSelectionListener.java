/*
 * Keeps a SelectCheckedAction's enabled flag in step with a list selection, re-running its
 * checkEnabled only once the selection stops adjusting.
 */
package com.belnovio.cofac.assetdisposal.dialog;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class TableSelectionListener implements ListSelectionListener {

	final SelectCheckedAction table;

	TableSelectionListener(SelectCheckedAction table) {
		this.table = table;
	}

	@Override
	public void valueChanged(ListSelectionEvent event) {
		if (!event.getValueIsAdjusting())
			table.setEnabled(table.checkEnabled());
	}
}
