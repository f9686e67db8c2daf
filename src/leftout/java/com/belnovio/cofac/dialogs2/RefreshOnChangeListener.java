/*
 * On any property change, whatever its name or values, calls the host's editSelected and nothing
 * else.
 */
package com.belnovio.cofac.dialogs2;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class RefreshOnChangeListener implements PropertyChangeListener
{
	final ActionHost owner;

	RefreshOnChangeListener(ActionHost owner)
	{
		this.owner = owner;
	}

	@Override
	public void propertyChange(PropertyChangeEvent propertyChangeEvent)
	{
		owner.editSelected();
	}
}
