/*
 * Property-change listener that resets ShowXmlAction's enabled state from its checkEnabled on
 * every event, whatever property changed.
 */
package com.belnovio.cofac.Con.actions3;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class PropertyEnableListener9 implements PropertyChangeListener {
	final ShowXmlAction action;

	PropertyEnableListener9(ShowXmlAction act) {
		action=act;
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		action.setEnabled(action.checkEnabled());
	}
}
