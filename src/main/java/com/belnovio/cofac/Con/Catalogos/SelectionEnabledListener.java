/*
 * Recomputes the owner action's enabled state once a list selection settles, ignoring the events
 * fired while the selection is still adjusting, so checkEnabled runs once per finished change.
 */
package com.belnovio.cofac.Con.Catalogos;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class SelectionEnabledListener implements ListSelectionListener
{
	final MarcarPredeterminadoDomicilioAction owner;
	
	SelectionEnabledListener(MarcarPredeterminadoDomicilioAction owner) {
		this.owner = owner;
	}
	
	@Override
	public void valueChanged(ListSelectionEvent e) {
		if (!e.getValueIsAdjusting()) {
			owner.setEnabled(owner.checkEnabled());
		}
	}
}
