/*
 * Property-change listener that ignores the event's contents and recomputes the enabled state of
 * its ExportarCalculoAction on every change.
 */
package com.belnovio.cofac.Con.isr;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class OwnerEnabledListener implements PropertyChangeListener
{
	final ExportarCalculoAction owner;
	
	OwnerEnabledListener(ExportarCalculoAction owner)
	{
		this.owner=owner;
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt)
	{
		this.owner.setEnabled(this.owner.isEnabledAfterAction());
	}
}
