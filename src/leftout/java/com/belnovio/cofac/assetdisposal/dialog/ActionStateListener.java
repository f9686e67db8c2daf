/*
 * Keeps a MoveToDestinationAction's enabled flag in step with a list selection, re-running its
 * checkEnabled only once the selection stops adjusting.
 */
package com.belnovio.cofac.assetdisposal.dialog;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class ActionStateListener implements ListSelectionListener {

	final MoveToDestinationAction action;

	ActionStateListener(MoveToDestinationAction action) {
		this.action = action;
	}

	@Override
	public void valueChanged(ListSelectionEvent e) {
		if (!e.getValueIsAdjusting())
			action.setEnabled(action.checkEnabled());
	}
	
}
