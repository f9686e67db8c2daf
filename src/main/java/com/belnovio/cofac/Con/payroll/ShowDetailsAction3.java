/*
 * Text-only action labelled "ver detalles" that opens the vacation detail view of its termination
 * payroll dialog; init sets no icon.
 */
package com.belnovio.cofac.Con.payroll;

import com.belnovio.common.swing.action.DefaultAction;

import java.awt.event.ActionEvent;

final class ShowDetailsAction3 extends DefaultAction {

	final TerminationPayrollDialog owner;

	ShowDetailsAction3(TerminationPayrollDialog dialog) {
		this.owner = dialog;
	}

	@Override
	protected void init() {
		putValue(NAME, "ver detalles");
		putValue(SHORT_DESCRIPTION, "Mostrar detalles de los registros de aguinaldo");
	}

	@Override
	protected void doAction(ActionEvent ev) {
		owner.showVacacionesDetail();
	}
}
