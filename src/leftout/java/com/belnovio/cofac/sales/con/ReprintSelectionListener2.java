/*
 * Recomputes the ReprintAction3's enabled flag from its checkEnabled on every property event,
 * ignoring the event's contents.
 */
package com.belnovio.cofac.sales.con;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class ReprintSelectionListener2 implements PropertyChangeListener {

	final ReprintAction3 action;

	ReprintSelectionListener2(final ReprintAction3 action) {
		this.action = action;
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		this.action.setEnabled(this.action.checkEnabled());
	}
}
