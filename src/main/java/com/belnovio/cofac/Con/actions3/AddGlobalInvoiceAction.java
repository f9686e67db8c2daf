/*
 * Swing action that, once init has set its enabled state, name and tooltip, hands each activation
 * to the owning CfdiActionFactory's addGlobalInvoice.
 */
package com.belnovio.cofac.Con.actions3;

import com.belnovio.common.swing.action.DefaultAction;

import java.awt.event.ActionEvent;

import javax.swing.Action;

public final class AddGlobalInvoiceAction extends DefaultAction {

	final CfdiActionFactory host;

	protected AddGlobalInvoiceAction(final CfdiActionFactory host) {
		this.host = host;
	}

	public void init() {
		// checkEnabled is evaluated once here; nothing in this class recomputes it later.
		this.setEnabled(this.checkEnabled());
		this.putValue(Action.NAME, "Agregar Factura Global");
		this.putValue(Action.SHORT_DESCRIPTION, "Agregar nuevo CFDI de factura global");
	}

	protected void doAction(final ActionEvent e) {
		this.host.addGlobalInvoice();
	}

}
