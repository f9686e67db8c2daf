/*
 * Listens for property change events and, on each one, sets the owning
 * ScheduleSalaryChangeAction's enabled flag from that action's isEnabledAfterAction result. The
 * event's name and its old and new values are never examined.
 */
package com.belnovio.cofac.Con.actions5;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * Listener class used for enabling/disabling the action.
 * 
 */
class PropertyEnabledListener2 implements PropertyChangeListener {

	final ScheduleSalaryChangeAction owner;

	PropertyEnabledListener2(ScheduleSalaryChangeAction scheduleSalaryChangeAction) {
		this.owner = scheduleSalaryChangeAction;
	}

	@Override
	public void propertyChange(PropertyChangeEvent e) {
		// The event is ignored, and the action's own rule decides the new state.
		owner.setEnabled(owner.isEnabledAfterAction());
	}
}
