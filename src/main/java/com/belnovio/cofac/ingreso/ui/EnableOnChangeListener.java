/*
 * A property listener that resets the EditEntityAction's enabled state from checkEnabled on every
 * change, ignoring which property fired.
 */
package com.belnovio.cofac.ingreso.ui;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class EnableOnChangeListener implements PropertyChangeListener {

	final EditEntityAction action;

	EnableOnChangeListener(EditEntityAction action) {
		this.action = action;
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		this.action.setEnabled(this.action.checkEnabled());
	}

}
