/*
 * Property change listener that recomputes a ReprintAction's enabled state through its
 * checkEnabled on every event, whatever property changed.
 */
package com.belnovio.cofac.Con.actions.con;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class EnabledRefreshListener implements PropertyChangeListener {

	final ReprintAction owner;
	
	EnabledRefreshListener(ReprintAction owner)
	{
		this.owner=owner;
	}
	public void propertyChange(PropertyChangeEvent evt)
    {
      owner.setEnabled(owner.checkEnabled());
    }
}
