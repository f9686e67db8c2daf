/*
 * Property listener that re-evaluates CobrarAction's isEnabledAfterAction on every event it
 * receives, ignoring the event contents, and applies the result with setEnabled.
 */
package com.belnovio.cofac.Con.actions3;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class SelectionListener implements PropertyChangeListener {

	final CobrarAction action;

	SelectionListener(CobrarAction action) {
		this.action = action;
	}

	@Override
	public void propertyChange(PropertyChangeEvent arg0) {
		this.action.setEnabled(this.action.isEnabledAfterAction());
	}
}
