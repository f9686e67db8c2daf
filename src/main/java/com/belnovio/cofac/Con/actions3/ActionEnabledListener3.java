/*
 * Recomputes the enabled state of its ShowXmlAction2 owner by calling its checkEnabled on every
 * property change, ignoring what the event carries.
 */
package com.belnovio.cofac.Con.actions3;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class ActionEnabledListener3 implements PropertyChangeListener {

	ActionEnabledListener3(ShowXmlAction2 paramShowXmlAction) {
		this.owner = paramShowXmlAction;
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		this.owner.setEnabled(this.owner.checkEnabled());
	}
	final ShowXmlAction2 owner;
}
