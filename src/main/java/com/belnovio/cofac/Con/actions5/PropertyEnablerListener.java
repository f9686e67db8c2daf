/*
 * Property change listener that, on any event, sets IncomeHistoryAction's enabled state from its
 * checkEnabled result; the event's name and values are ignored.
 */
package com.belnovio.cofac.Con.actions5;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class PropertyEnablerListener implements PropertyChangeListener {
	PropertyEnablerListener(IncomeHistoryAction action) {this.action=action;	}
	final IncomeHistoryAction action;
	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		action.setEnabled(action.checkEnabled());							
	}
}
