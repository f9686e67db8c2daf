/*
 * Tree selection listener that, on every selection change, sets its SatAssignAction enabled from
 * the action's isEnabledAfterAction result.
 */
package com.belnovio.cofac.Con.actions5;

import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;

class TreeSelectionEnabler2 implements TreeSelectionListener {
	final SatAssignAction owner;

	TreeSelectionEnabler2(SatAssignAction owner) {
		this.owner = owner;
	}

	@Override
	public void valueChanged(TreeSelectionEvent e) {
		this.owner.setEnabled(this.owner.isEnabledAfterAction());
	}
}
