/*
 * Applies CreateCfdiAction's checkEnabled result to the action after each settled selection change
 * on the table it is registered with.
 */
package com.belnovio.cofac.Con.cobros;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Re-evaluates CreateCfdiAction once each selection change has settled.
 */
class CfdiSelectionListener implements ListSelectionListener {
	final CreateCfdiAction action;

	CfdiSelectionListener(CreateCfdiAction action) {
		this.action = action;
	}

	@Override
	public void valueChanged(ListSelectionEvent e) {
		if (!e.getValueIsAdjusting()) {
			action.setEnabled(action.checkEnabled());
		}
	}
}
