/*
 * Property change listener that ignores the event's contents and sets its owner's enabled flag
 * from the owner's own checkEnabled result.
 */
package com.belnovio.cofac.Con.actions;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class EnabledPropertyListener implements PropertyChangeListener {
	
	final SingleRowAction owner;
	
	EnabledPropertyListener(final SingleRowAction owner){
		this.owner = owner;
	}
	
	@Override
	public void propertyChange(final PropertyChangeEvent evt) {
		owner.setEnabled(owner.checkEnabled());			
	}

}
