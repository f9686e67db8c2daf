/*
 * Recomputes the remove action's enabled state when a list selection settles, skipping the events
 * fired while the selection is still adjusting.
 */
package com.belnovio.cofac.ingreso.ui;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class ActionSelectionListener implements ListSelectionListener {
	final RemoveEntityAction action;
	ActionSelectionListener(RemoveEntityAction action){
		this.action=action;
	}
	@Override
	public void valueChanged(ListSelectionEvent e) {
		if(!e.getValueIsAdjusting()) {
			action.setEnabled(action.checkEnabled());
		}
	}

}
