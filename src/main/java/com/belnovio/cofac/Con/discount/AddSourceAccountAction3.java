/*
 * A Swing action that, when fired, calls addIssuerAccount on its PayrollPaymentDialog. The dialog
 * does the adding; init only sets the tooltip text and the icon.
 */
package com.belnovio.cofac.Con.discount;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

public final class AddSourceAccountAction3 extends DefaultAction {
	protected AddSourceAccountAction3(final PayrollPaymentDialog payrollPaymentDialog_) {
		this.owner=payrollPaymentDialog_;
	}
	public void init() {
		putValue(SHORT_DESCRIPTION, "Agregar cuenta de origen");
		putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/page_add.png"));
	}
	protected void doAction(final ActionEvent e) {
		owner.addIssuerAccount();		
	}
	/**
	 * The dialog that does the work; it is set once in the constructor and every doAction call
	 * goes to it.
	 */
	final PayrollPaymentDialog owner;
}
