/*
 * Keeps an AddDeduccionAction's enabled state in step with bound property changes by re-evaluating
 * its checkEnabled on every event.
 */
package com.belnovio.cofac.ingreso.ui;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class ComboRefreshListener implements PropertyChangeListener {
	final AddDeduccionAction owner;
	
	ComboRefreshListener(AddDeduccionAction owner) {
		super();
		this.owner = owner;
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		owner.setEnabled(owner.checkEnabled());
	}	
}
