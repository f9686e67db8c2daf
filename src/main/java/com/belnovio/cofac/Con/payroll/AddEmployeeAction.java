/*
 * Swing action that, when triggered, asks its owning PTU options dialog to add an employee; init
 * only sets the label, tooltip and icon.
 */
package com.belnovio.cofac.Con.payroll;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

final class AddEmployeeAction extends DefaultAction {

	final PtuOptionsDialog owner;

	AddEmployeeAction(PtuOptionsDialog owner) {
		this.owner = owner;
	}

	protected void init() {
		putValue(NAME, "Agregar");
		putValue(SHORT_DESCRIPTION, "Agregar nuevo empleado para recibir PTU");
		putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/user_add.png"));
	}

	protected void doAction(ActionEvent ev) {
		owner.addEmployee();
	}
}
