/*
 * Recomputes a ButtonHost's enabled flag from that host's own checkEnabled on every property
 * event, ignoring the event's contents.
 */
package com.belnovio.cofac.sales.con;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class PropertyChangeEnabler implements PropertyChangeListener {

	final ButtonHost action;

	PropertyChangeEnabler(final ButtonHost button) {
		this.action = button;
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		this.action.setEnabled(this.action.checkEnabled());
	}

}
