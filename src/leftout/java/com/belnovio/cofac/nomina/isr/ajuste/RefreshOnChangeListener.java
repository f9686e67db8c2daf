/*
 * Property change listener that ignores the event's contents and calls handleChange on the form
 * owner it was built with.
 */
package com.belnovio.cofac.nomina.isr.ajuste;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class RefreshOnChangeListener implements PropertyChangeListener {

	final NominaFormOwner owner;

	RefreshOnChangeListener(NominaFormOwner owner) {
		this.owner = owner;
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		owner.handleChange();
	}
}
