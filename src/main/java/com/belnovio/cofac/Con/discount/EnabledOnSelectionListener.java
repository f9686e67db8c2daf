/*
 * Item listener that recomputes its EditarCuentaDestinoAction's enabled state through checkEnabled
 * whenever an item becomes selected.
 */
package com.belnovio.cofac.Con.discount;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class EnabledOnSelectionListener implements ItemListener {

	final EditarCuentaDestinoAction owner;

	EnabledOnSelectionListener(final EditarCuentaDestinoAction owner) {
		this.owner=owner;
	}

	@Override
	public void itemStateChanged(final ItemEvent aEvent) {
		// Only SELECTED events are acted on, so a selection change is evaluated once instead of
		// again for the item that lost selection.
		if(aEvent.getStateChange()==ItemEvent.SELECTED){
			owner.setEnabled(owner.checkEnabled());
		}
	}
}
