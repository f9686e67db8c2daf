/*
 * Property change listener that ignores the event's contents and recomputes its multi-row owner's
 * enabled state from checkEnabled.
 */
package com.belnovio.cofac.Con.actions;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class RefreshEnabledListener implements PropertyChangeListener  {

	final MultiRowAction owner;
	RefreshEnabledListener(final MultiRowAction owner) {
		this.owner = owner;
	}
	
	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		owner.setEnabled(owner.checkEnabled());
	}

}
