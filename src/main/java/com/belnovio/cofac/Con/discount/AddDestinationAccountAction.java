/*
 * A Swing action that, when fired, calls addCuentaProveedor on the CapturarPagoDialog it was built
 * with. The dialog does the adding; init only sets the tooltip text and the icon.
 */
package com.belnovio.cofac.Con.discount;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

public final class AddDestinationAccountAction extends DefaultAction {
	protected AddDestinationAccountAction(final CapturarPagoDialog receivablePaymentDialog_) {
		this.owner=receivablePaymentDialog_;
	}
	public void init() {
		putValue(SHORT_DESCRIPTION, "Agregar cuenta destino");
		putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/page_add.png"));
	}
	protected void doAction(final ActionEvent e) {
		owner.addCuentaProveedor();		
	}
	/**
	 * The dialog that does the work; it is set once in the constructor and every doAction call
	 * goes to it.
	 */
	final CapturarPagoDialog owner;
}
