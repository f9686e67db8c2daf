/*
 * Listens for property changes and, on any event, sets the SelectionDependentAction's enabled flag
 * from that action's own checkEnabled result, ignoring the event's contents.
 */
package com.belnovio.cofac.sales.con;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class ActionEnabledListener2 implements PropertyChangeListener {

	final SelectionDependentAction action;

	ActionEnabledListener2(SelectionDependentAction action) {
		this.action = action;
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		this.action.setEnabled(this.action.checkEnabled());
	}
}
