/*
 * A tree selection listener that recomputes a DeleteAccountAction's enabled state from
 * isEnabledAfterAction on every tree selection event.
 */
package com.belnovio.cofac.Con.actions5;

import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;

class TreeSelectionEnabler5 implements TreeSelectionListener {
	TreeSelectionEnabler5(DeleteAccountAction owner) {
		this.owner = owner;
	}
	
	@Override
	public void valueChanged(TreeSelectionEvent e) {
		this.owner.setEnabled(this.owner.isEnabledAfterAction());
	}
			
	final DeleteAccountAction owner;
}
