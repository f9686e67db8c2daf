/*
 * Calls actualizarTipoCfdi when an item becomes selected.
 */
package com.belnovio.cofac.cartaporte.ui;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class TypeChangeListener implements ItemListener {
	final IngresoEditorPanel owner;
	TypeChangeListener(IngresoEditorPanel owner) {
		this.owner=owner;
	}
	@Override
	public void itemStateChanged(ItemEvent e) {
		// One change fires DESELECTED for the old item and SELECTED for the new one, so this
		// filter keeps it to one call per change.
		if (e.getStateChange()==ItemEvent.SELECTED) {
			owner.actualizarTipoCfdi();
		}
	}
}
