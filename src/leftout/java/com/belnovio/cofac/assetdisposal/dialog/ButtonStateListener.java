/*
 * Keeps a MoveToOriginAction's enabled flag in step with a list selection, re-running its
 * checkEnabled only for settled events and skipping those fired while adjusting.
 */
package com.belnovio.cofac.assetdisposal.dialog;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class ButtonStateListener implements ListSelectionListener {
	final MoveToOriginAction button;

	ButtonStateListener(MoveToOriginAction button) {
		this.button = button;
	}

	@Override
	public void valueChanged(ListSelectionEvent e) {
		if (!e.getValueIsAdjusting())
			button.setEnabled(button.checkEnabled());
	}
	
}
