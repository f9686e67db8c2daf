/*
 * Action bound to the Up key in the return dialog that moves its product selection up one row.
 */
package com.belnovio.cofac.cOn.auX.con.returns;

import com.belnovio.common.swing.action.DefaultAction;

import java.awt.event.ActionEvent;

final class SelectPreviousRowAction extends DefaultAction {
	final ExchangeReturnDialog dialog;

	SelectPreviousRowAction(ExchangeReturnDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void init() {
	}

	@Override
	protected void doAction(ActionEvent event) {
		dialog.selectPreviousRow();
	}
}
