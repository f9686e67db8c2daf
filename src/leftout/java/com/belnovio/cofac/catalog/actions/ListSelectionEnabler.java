/*
 * Recomputes a PreCalculoHost's enabled flag from checkEnabled after list selection changes.
 */
package com.belnovio.cofac.catalog.actions;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class ListSelectionEnabler implements ListSelectionListener {	
	
	final PreCalculoHost target;
	
	ListSelectionEnabler(final PreCalculoHost target) {
		this.target = target;		
	}
	
	public void valueChanged(final ListSelectionEvent ev) {
		// Skips events fired while the selection is still adjusting, so a drag updates the target
		// once, after it settles.
		if(!ev.getValueIsAdjusting()) {
			target.setEnabled(target.checkEnabled());
		}
	}
}
