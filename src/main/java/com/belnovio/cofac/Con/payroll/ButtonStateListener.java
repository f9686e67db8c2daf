/*
 * Change listener that re-runs the drop-down menu action's checkEnabled on every state change and
 * applies the result to its enabled flag.
 */
package com.belnovio.cofac.Con.payroll;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class ButtonStateListener implements ChangeListener {
	
	final XmlDropDownMenuAction owner;
	
	ButtonStateListener(XmlDropDownMenuAction xmlDropDownMenuAction) {
		this.owner = xmlDropDownMenuAction;
	}

	@Override
	public void stateChanged(ChangeEvent ev) {
		owner.setEnabled(owner.checkEnabled());
	}
}
