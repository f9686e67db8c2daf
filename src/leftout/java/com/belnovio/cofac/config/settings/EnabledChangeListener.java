/*
 * Property change listener that recomputes its ChangeTaxAction's enabled state from checkEnabled
 * on every event it receives, whatever property or values the event carries.
 */
package com.belnovio.cofac.config.settings;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class EnabledChangeListener implements PropertyChangeListener {
	
	final ChangeTaxAction owner;
	
	EnabledChangeListener(final ChangeTaxAction owner) {
		this.owner = owner;
	}
	
	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		owner.setEnabled(owner.checkEnabled());
	}
}
