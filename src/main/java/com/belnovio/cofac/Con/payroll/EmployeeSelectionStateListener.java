/*
 * Change listener that, on each state change, recomputes the employee selection action's
 * enablement through its checkEnabled and applies it.
 */
package com.belnovio.cofac.Con.payroll;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class EmployeeSelectionStateListener implements ChangeListener {

	final EmployeeSelectionAction owner;
	
	EmployeeSelectionStateListener(EmployeeSelectionAction employeeSelectionAction) {
		this.owner = employeeSelectionAction;
	}

	@Override
	public void stateChanged(ChangeEvent ev) {
		owner.setEnabled(owner.checkEnabled());
	}
	
}
