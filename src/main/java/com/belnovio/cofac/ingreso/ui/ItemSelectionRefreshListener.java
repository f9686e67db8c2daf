/*
 * Re-syncs the owner's payment method each time an item becomes selected; deselection events are
 * ignored.
 */
package com.belnovio.cofac.ingreso.ui;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class ItemSelectionRefreshListener implements ItemListener {
	final IngresoPanel owner;
	ItemSelectionRefreshListener(IngresoPanel owner){
		this.owner=owner;
	}
	@Override
	public void itemStateChanged(ItemEvent e) {
		if(e.getStateChange()==ItemEvent.SELECTED) {
			owner.syncMetodoPago();
		}
	}

}
