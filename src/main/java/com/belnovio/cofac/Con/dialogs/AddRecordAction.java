/*
 * Accept-style action for the employee selector: init sets its label, tooltip and bundled icon,
 * and firing it calls addEmployee on the dialog it holds.
 */
package com.belnovio.cofac.Con.dialogs;

import com.belnovio.cofac.Con.base.AcceptAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

class AddRecordAction extends AcceptAction {

	final EmployeeSelectorDialog owner;

	AddRecordAction(EmployeeSelectorDialog dialog) {
		// The same dialog goes to the AcceptAction base and is also kept in owner for doAction.
		super(dialog);
		owner = dialog;
	}

	@Override
	protected void init() {
		putValue("Name", "Agregar");
		putValue("ShortDescription", "Agregar nuevo empleado");
		putValue("SmallIcon", ResourceUtils.getImage("com/famfamfam/silk/table_add.png"));
	}

	@Override
	protected void doAction(ActionEvent e) {
		owner.addEmployee();
	}
}
