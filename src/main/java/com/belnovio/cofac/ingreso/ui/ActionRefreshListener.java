/*
 * Recomputes an AddEntityAction's enabled flag on every property change event it receives, by
 * passing the result of checkEnabled back into setEnabled.
 */
package com.belnovio.cofac.ingreso.ui;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class ActionRefreshListener implements PropertyChangeListener {

	final AddEntityAction panel;

	ActionRefreshListener(AddEntityAction action) {
		super();
		this.panel = action;
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		panel.setEnabled(panel.checkEnabled());
	}
}
