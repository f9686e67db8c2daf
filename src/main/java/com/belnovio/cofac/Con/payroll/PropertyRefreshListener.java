/*
 * Re-syncs the owning fixed-incidence dialog's employee periodicity on every property change it is
 * registered for.
 */
package com.belnovio.cofac.Con.payroll;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
class PropertyRefreshListener implements PropertyChangeListener {
	final FixedIncidenceDialog owner;
	
	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		owner.syncEmployeePeriodicity();
	}
}
