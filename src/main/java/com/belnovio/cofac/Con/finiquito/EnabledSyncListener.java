/*
 * Resets a delete action's enabled state on every property change it hears, using the action's own
 * isEnabledAfterAction result.
 */
package com.belnovio.cofac.Con.finiquito;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class EnabledSyncListener implements PropertyChangeListener {
	EnabledSyncListener(DeleteAction owner) {
		this.owner = owner;
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		this.owner.setEnabled(this.owner.isEnabledAfterAction());
	}

	final DeleteAction owner;
}
