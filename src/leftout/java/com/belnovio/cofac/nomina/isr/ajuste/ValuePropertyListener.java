/*
 * On each property change, the owner re-evaluates which of its controls are enabled, whatever the
 * property.
 */
package com.belnovio.cofac.nomina.isr.ajuste;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class ValuePropertyListener implements PropertyChangeListener {
	
	final VacationScheduleDialog owner;

	ValuePropertyListener(final VacationScheduleDialog owner) {
		this.owner = owner;
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		owner.updateEnabled();
	}
}
