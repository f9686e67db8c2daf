/*
 * Keeps the owning ToolbarAction enabled or disabled according to checkEnabled, rechecked on every
 * property change event.
 */
package com.belnovio.cofac.sales.con;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class ToolbarEnabledListener implements PropertyChangeListener {
	final ToolbarAction owner;

	ToolbarEnabledListener(ToolbarAction owner) {
		this.owner = owner;
	}

	@Override
	public void propertyChange(final PropertyChangeEvent evt) {
		owner.setEnabled(owner.checkEnabled());
	}
}
