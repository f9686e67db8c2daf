package com.belnovio.cofac.Con.finiquito;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * Keeps the owner action's enabled state in step with every property change of the source it
 * listens to.
 */
class EnabledSyncListener implements PropertyChangeListener {
	EnabledSyncListener(DeleteAction paramEmployeeTablePanel) {
		this.owner = paramEmployeeTablePanel;
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		this.owner.setEnabled(this.owner.isEnabledAfterAction());
	}

	final DeleteAction owner;
}
