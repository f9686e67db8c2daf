/*
 * Property-change listener that resets ShowPdfAction's enabled state from its checkEnabled on
 * every event, whatever property changed.
 */
package com.belnovio.cofac.Con.actions3;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class PropertyEnableListener8 implements PropertyChangeListener {
	final ShowPdfAction action;
	
	PropertyEnableListener8(ShowPdfAction act) {
		action=act;
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		action.setEnabled(action.checkEnabled());
	}
}
