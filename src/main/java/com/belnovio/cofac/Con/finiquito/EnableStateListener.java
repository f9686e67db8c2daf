/*
 * Property-change listener that recomputes a CancelAction's enabled flag from its
 * isEnabledAfterAction on every change it hears.
 */
package com.belnovio.cofac.Con.finiquito;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class EnableStateListener implements PropertyChangeListener {
	final CancelAction action;

	EnableStateListener(final CancelAction action) {
		this.action = action;
	}

	@Override
	public void propertyChange(final PropertyChangeEvent evt) {
		// It uses isEnabledAfterAction rather than a checkEnabled method, so the cancel action
		// follows the same rule it applies after running.
		this.action.setEnabled(this.action.isEnabledAfterAction());
	}

}
