/*
 * Change listener that sets the stamp action's enabled flag from its own checkEnabled result on
 * each change.
 */
package com.belnovio.cofac.Con.payroll;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class StampStateListener implements ChangeListener {

	final StampAction owner;

	StampStateListener(StampAction stampAction) {
		this.owner = stampAction;
	}

	@Override
	public void stateChanged(ChangeEvent ev) {
		owner.setEnabled(owner.checkEnabled());
	}
}
