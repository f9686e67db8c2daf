/*
 * Action that asks the vacation dialog to recalculate the employee's vacation control.
 */
package com.belnovio.cofac.Con.payroll;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

class RecalcVacationAction extends DefaultAction {

	final VacationDialog owner;

	RecalcVacationAction(VacationDialog owner) {
		this.owner = owner;
	}

	protected void init() {
		putValue(NAME, "Recalcular");
		putValue(SHORT_DESCRIPTION, "Recalcular el control de vacaciones");
		putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/pencil.png"));
		// Evaluated once, in init: only status "Alta" enables it, a null status leaves it
		// disabled, and later status changes are not tracked.
		setEnabled("Alta".equals(owner.employee.getStatus()));
	}

	public void doAction(ActionEvent ev) {
		owner.recalculate();
	}	
}
