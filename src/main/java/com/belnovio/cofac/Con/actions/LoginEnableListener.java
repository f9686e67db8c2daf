/*
 * Property change listener that ignores the event's contents and enables or disables its owner
 * according to isEnabledAfterAction.
 */
package com.belnovio.cofac.Con.actions;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class LoginEnableListener implements PropertyChangeListener {
	
	final DeleteAction owner;
	
	LoginEnableListener(final DeleteAction owner){
		this.owner = owner;
	}
	
	@Override
	public void propertyChange(final PropertyChangeEvent evt) {
		owner.setEnabled(owner.isEnabledAfterAction());			
	}
}
