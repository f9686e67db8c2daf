/*
 * Property-change listener that ignores the event's property and values and recomputes the enabled
 * state of the CargaBatchAction it was built with.
 */
package com.belnovio.cofac.Con.isr;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class ExportOwnerEnabledListener implements PropertyChangeListener
{
	final CargaBatchAction owner;
	
	ExportOwnerEnabledListener(final CargaBatchAction owner)
	{
		this.owner=owner;
	}

	@Override
	public void propertyChange(final PropertyChangeEvent evt)
	{
		this.owner.setEnabled(this.owner.isEnabledAfterAction());
	}
}
