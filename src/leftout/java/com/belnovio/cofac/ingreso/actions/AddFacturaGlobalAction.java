/*
 * Menu action that, once init has set its label, tooltip and enabled state, hands each trigger to
 * the owning CfdiCreateAction to start a global invoice.
 */
package com.belnovio.cofac.ingreso.actions;

import com.belnovio.common.swing.action.DefaultAction;

import java.awt.event.ActionEvent;

public final class AddFacturaGlobalAction extends DefaultAction {

	final CfdiCreateAction owner;

	protected AddFacturaGlobalAction(CfdiCreateAction owner) {
		super();
		this.owner = owner;
	}

	public void init() {
		setEnabled(checkEnabled());
		putValue(NAME, "Agregar Factura Global");
		putValue(SHORT_DESCRIPTION, "Agregar nuevo CFDI de factura global");
	}

	protected void doAction(ActionEvent e) {
		owner.startFacturaGlobal();
	}
}
