/*
 * Calls the panel's onDoubleClick hook on any property change; PojoPagedPanel registers it for
 * PojoTable.DOUBLE_CLICK when hasDoubleClickAction returns true.
 */
package com.belnovio.cofac.Con.actions;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class DoubleClickListener2 implements PropertyChangeListener {
	final PojoPagedPanel owner;
	DoubleClickListener2(PojoPagedPanel owner) {
		this.owner = owner;
	}
	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		this.owner.onDoubleClick();
	}
}
