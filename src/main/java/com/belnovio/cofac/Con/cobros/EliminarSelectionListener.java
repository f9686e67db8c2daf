/*
 * Selection listener that refreshes an AssociateAction's enabled state from isEnabledAfterAction.
 */
package com.belnovio.cofac.Con.cobros;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Re-evaluates AssociateAction through isEnabledAfterAction once the selection has settled.
 */
class EliminarSelectionListener implements ListSelectionListener {
	final AssociateAction action;

	EliminarSelectionListener(AssociateAction action) {
		this.action = action;
	}

	@Override
	public void valueChanged(ListSelectionEvent e) {
		// Events still adjusting, as during a drag, are skipped, so enablement is computed once
		// per settled selection.
		if (!e.getValueIsAdjusting()) {
			action.setEnabled(action.isEnabledAfterAction());
		}
	}
}
