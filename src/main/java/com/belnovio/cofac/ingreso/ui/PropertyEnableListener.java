/*
 * Re-evaluates a remove action's enabled state on every property change, whatever the property
 * name, with no adjusting-event filter unlike the selection listeners.
 */
package com.belnovio.cofac.ingreso.ui;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class PropertyEnableListener implements PropertyChangeListener {
	final RemoveEntityAction target;

	PropertyEnableListener(RemoveEntityAction target) {
		this.target = target;
	}

	/* (non-Javadoc)
	 * @see java.beans.PropertyChangeListener#propertyChange(java.beans.PropertyChangeEvent)
	 */
	@Override
	public void propertyChange(PropertyChangeEvent event) {
		target.setEnabled(target.checkEnabled());
	}
}
