/*
 * A list selection listener that recomputes a DeleteContactAction's enabled state from
 * checkEnabled once a selection change has finished adjusting.
 */
package com.belnovio.cofac.Con.actions5;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class TreeSelectionEnabler4 implements ListSelectionListener {
	TreeSelectionEnabler4(DeleteContactAction owner) {
		this.owner = owner;
	}
	
	@Override
	public void valueChanged(ListSelectionEvent evt) {
		if(!evt.getValueIsAdjusting()) 
			owner.setEnabled(owner.checkEnabled());
	}
	
	final DeleteContactAction owner;
}
