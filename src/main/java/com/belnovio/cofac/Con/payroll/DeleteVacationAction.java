/*
 * Action that asks its vacation dialog to delete the employee's vacation control.
 */
package com.belnovio.cofac.Con.payroll;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

class DeleteVacationAction extends DefaultAction {

	final VacationDialog owner;

	DeleteVacationAction(VacationDialog owner) {
		this.owner = owner;
	}

	protected void init() {
		putValue(NAME, "Eliminar");
		putValue(SHORT_DESCRIPTION, "Eliminar el control de vacaciones");
		putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/pencil_delete.png"));
		// Enablement is decided once, here: only a status of exactly "Alta" enables it, and a null
		// status leaves it disabled.
		setEnabled("Alta".equals(owner.employee.getStatus()));
	}

	public void doAction(ActionEvent ev) {
		owner.deleteVacationControl();
	}
}
