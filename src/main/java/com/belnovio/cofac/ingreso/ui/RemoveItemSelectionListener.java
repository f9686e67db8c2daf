/*
 * Keeps a remove-item action's enabled state in step with a list selection by re-running its
 * checkEnabled.
 */
package com.belnovio.cofac.ingreso.ui;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class RemoveItemSelectionListener implements ListSelectionListener {
	final RemoveItemAction target;

	RemoveItemSelectionListener(RemoveItemAction target) {
		this.target = target;
	}

	/* (non-Javadoc)
	 * @see javax.swing.event.ListSelectionListener#valueChanged(javax.swing.event.ListSelectionEvent)
	 */
	@Override
	public void valueChanged(ListSelectionEvent ev) {
		// Events fired while the selection is still adjusting are skipped, so the check runs once
		// per settled change.
		if (!ev.getValueIsAdjusting()) {
			target.setEnabled(target.checkEnabled());
		}
	}
}
