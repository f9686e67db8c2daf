/*
 * Re-evaluates a ConsultAction's enabled state on any property change it is registered for, by
 * passing the action's own checkEnabled result to setEnabled.
 */
package com.belnovio.cofac.Con.finiquito;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class ActionEnableListener implements PropertyChangeListener {

	final ConsultAction action;

	ActionEnableListener(final ConsultAction action) {
		this.action = action;
	}

	@Override
	public void propertyChange(final PropertyChangeEvent evt) {
		// The event contents are ignored: any property change triggers a full recheck, so the
		// action stays consistent whichever property changed.
		this.action.setEnabled(this.action.checkEnabled());
	}

}
