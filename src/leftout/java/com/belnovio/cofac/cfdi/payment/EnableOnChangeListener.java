/*
 * Recomputes the owning EditEntityAction's enabled flag through checkEnabled on every property
 * change, whatever property fired and whatever its values.
 */
package com.belnovio.cofac.cfdi.payment;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class EnableOnChangeListener implements PropertyChangeListener
{
	final EditEntityAction owner;

	EnableOnChangeListener(EditEntityAction owner)
	{
		this.owner = owner;
	}

	@Override
	public void propertyChange(PropertyChangeEvent e)
	{
		this.owner.setEnabled(this.owner.checkEnabled());
	}
}
