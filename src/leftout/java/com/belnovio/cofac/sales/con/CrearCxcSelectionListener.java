package com.belnovio.cofac.sales.con;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * Re-evaluates the CxC action's enabled state on every row selection event.
 */
class CrearCxcSelectionListener implements PropertyChangeListener {

	final CrearCxcAction action;

	CrearCxcSelectionListener(final CrearCxcAction action) {
		this.action = action;
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		this.action.setEnabled(this.action.checkEnabled());
	}
}
