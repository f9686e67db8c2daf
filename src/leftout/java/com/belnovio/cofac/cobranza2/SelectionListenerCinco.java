/*
 * Reloads ConciliarRepsRecibidos data when an item becomes selected; the matching deselect event
 * is ignored, so one change triggers one load.
 */
package com.belnovio.cofac.cobranza2;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class SelectionListenerCinco implements ItemListener {

	final ConciliarRepsRecibidos target;
	
	SelectionListenerCinco(ConciliarRepsRecibidos target) {
		this.target = target;
	}
	
	@Override
	public void itemStateChanged(ItemEvent e) {
		if (e.getStateChange() == ItemEvent.SELECTED) {
			this.target.loadData();
		}
	}
}
