/*
 * On any property change, calls the owning ingreso dialog's refreshState with true, whatever
 * property changed.
 */
package com.belnovio.cofac.cfdi.payment;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class UpdateOnChangeListener implements PropertyChangeListener
{
	final IngresoDialogBase owner;

	UpdateOnChangeListener(IngresoDialogBase owner)
	{
		this.owner = owner;
	}

	@Override
	public void propertyChange(PropertyChangeEvent propertyChangeEvent)
	{
		owner.refreshState(true);
	}
}
