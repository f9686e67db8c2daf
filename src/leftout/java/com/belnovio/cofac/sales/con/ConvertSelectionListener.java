/*
 * Recomputes the ConvertAction's enabled flag from its checkEnabled on every property event,
 * ignoring the event's contents.
 */
package com.belnovio.cofac.sales.con;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class ConvertSelectionListener implements PropertyChangeListener {

	final ConvertAction action;

	ConvertSelectionListener(final ConvertAction action) {
		this.action = action;
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		this.action.setEnabled(this.action.checkEnabled());
	}
}
