/*
 * Property listener that, on any change event it receives, re-enables or disables its
 * TableSelectionAction by calling the action's own checkEnabled.
 */
package com.belnovio.cofac.Con.actions5;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class CheckEnabledListener implements PropertyChangeListener {
	final TableSelectionAction owner;

	CheckEnabledListener(TableSelectionAction owner) {
		this.owner = owner;
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		this.owner.setEnabled(this.owner.checkEnabled());
	}
}
