/*
 * Swing action whose init sets its label, tooltip and icon, and whose doAction hands every trigger
 * to the owning LoanPaymentsDialog's addPayment.
 */
package com.belnovio.cofac.Con.payroll;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

class AddPaymentAction extends DefaultAction {
	final LoanPaymentsDialog owner;

	AddPaymentAction(LoanPaymentsDialog owner) {
		this.owner = owner;
	}

	protected void init() {
		putValue(Action.NAME, "Agregar Abono");
		putValue(Action.SHORT_DESCRIPTION, "Registrar nuevo abono al préstamo");
		putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/money_add.png"));
	}

	public void doAction(ActionEvent e) {
 		owner.addPayment();
	}
}
