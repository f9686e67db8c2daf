/*
 * Property change listener that re-evaluates EditCustomerAction.checkEnabled and applies the
 * result on any event, regardless of property name or values.
 */
package com.belnovio.cofac.Con.actions.con;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class EnabledRefreshListener3 implements PropertyChangeListener {
	final EditCustomerAction owner;
	
	EnabledRefreshListener3(EditCustomerAction owner)
	{
		this.owner=owner;
	}
	public void propertyChange(PropertyChangeEvent evt)
    {
      owner.setEnabled(owner.checkEnabled());
    }
}
