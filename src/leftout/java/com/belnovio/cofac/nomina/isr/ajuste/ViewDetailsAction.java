/*
 * Action labelled ver detalles that asks the employee termination dialog to show the vacation
 * records. Its init sets only the label and tooltip, with no icon and no enabled state.
 */
package com.belnovio.cofac.nomina.isr.ajuste;

import com.belnovio.common.swing.action.DefaultAction;

import java.awt.event.ActionEvent;

final class ViewDetailsAction extends DefaultAction {
	ViewDetailsAction(EmployeeTerminationDialog owner) {
		super();
		this.owner = owner;
	}

	final EmployeeTerminationDialog owner;

	protected void doAction(ActionEvent e) {
		owner.showVacationRecords();
	}

	protected void init() {
		putValue(NAME, "ver detalles");
		putValue(SHORT_DESCRIPTION, "Mostrar detalles de los registros de vacaciones");
	}
}
