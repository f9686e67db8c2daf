/*
 * Keeps RemoveConceptoAction's enabled state in step with a list selection. It calls checkEnabled
 * only after the selection stops adjusting.
 */
package com.belnovio.cofac.dialogs;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class ToolbarEnableListener
		implements ListSelectionListener {
	final RemoveConceptoAction table;

	ToolbarEnableListener(RemoveConceptoAction table) {
		this.table = table;
	}

	@Override
	public void valueChanged (ListSelectionEvent evt) {
		if (!evt.getValueIsAdjusting()) {
			this.table.setEnabled(this.table.checkEnabled());
		}
	}
}
