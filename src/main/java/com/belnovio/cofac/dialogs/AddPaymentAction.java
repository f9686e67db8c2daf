/*
 * Swing action that labels itself for adding a new payment and forwards each trigger to the owning
 * PaymentsDialog's addPayment method.
 */
package com.belnovio.cofac.dialogs;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

/**
 * Action labelled "Agregar" that delegates to the owner's addPayment().
 */
class AddPaymentAction extends DefaultAction {
	final PaymentsDialog owner;

	AddPaymentAction(PaymentsDialog owner) {
		this.owner = owner;
	}

	@Override
	protected void init() {
		putValue(NAME, "Agregar");
		putValue(SHORT_DESCRIPTION, "Agregar nuevo pago");
		putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/table_add.png"));
	}

	/**
	 * The event is ignored, and all the work is left to the owner.
	 */
	public void doAction(ActionEvent ev) {
		owner.addPayment();
	}
}
