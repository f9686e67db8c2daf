/*
 * Property change listener that re-evaluates CancelCfdiAction.checkEnabled and applies the result
 * on any event, regardless of property name or values.
 */
package com.belnovio.cofac.Con.actions.con;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class EnabledRefreshListener2 implements PropertyChangeListener {
	final CancelCfdiAction owner;
	
	EnabledRefreshListener2(CancelCfdiAction owner)
	{
		this.owner=owner;
	}

	public void propertyChange(PropertyChangeEvent evt)
    {
      owner.setEnabled(owner.checkEnabled());
    }
}
