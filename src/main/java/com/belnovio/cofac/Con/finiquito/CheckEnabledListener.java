/*
 * Property-change listener that recomputes an ExportMenuAction's enabled flag from its
 * checkEnabled whenever a watched property changes.
 */
package com.belnovio.cofac.Con.finiquito;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class CheckEnabledListener implements PropertyChangeListener {
	final ExportMenuAction action;

	CheckEnabledListener(final ExportMenuAction action) {
		this.action = action;
	}

	@Override
	public void propertyChange(final PropertyChangeEvent evt) {
		// The event itself is not inspected, so every change, whatever its property name, leads to
		// the same recheck.
		this.action.setEnabled(this.action.checkEnabled());
	}
}
