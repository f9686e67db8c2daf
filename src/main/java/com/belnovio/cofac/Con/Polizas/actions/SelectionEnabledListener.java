/*
 * Keeps a MoveEntriesBackAction's enabled state in step with a list selection, recomputing it once
 * each selection change settles.
 */
package com.belnovio.cofac.Con.Polizas.actions;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class SelectionEnabledListener implements ListSelectionListener {
	final MoveEntriesBackAction action;
	SelectionEnabledListener(final MoveEntriesBackAction action) {
		this.action=action;
	}

	@Override
	public void valueChanged(final ListSelectionEvent evt) {
		// Skips intermediate events fired while the selection is still adjusting.
		if(!evt.getValueIsAdjusting()) {
			action.setEnabled(action.checkEnabled());
		}
	}
}
