/*
 * Asks the owner to recalculate on every property change, whatever the property or value.
 */
package com.belnovio.cofac.nomina.isr.ajuste;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class RecalcPropertyListener implements PropertyChangeListener {

	final NominaFormOwner owner;

	RecalcPropertyListener(final NominaFormOwner owner) {
		this.owner = owner;
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		owner.recalculate();
	}
}
