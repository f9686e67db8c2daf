/*
 * This is one of the two entries that ModifyMenuAction builds for its drop-down. It asks the
 * RemisionTicketsPanel to change the sale's client, and it sets no icon and no enablement rule of
 * its own.
 */
package com.belnovio.cofac.sales.con;

import com.belnovio.common.swing.action.DefaultAction;

import java.awt.event.ActionEvent;

import javax.swing.Action;

final class ModifyClienteAction extends DefaultAction {

	final RemisionTicketsPanel panel;

	ModifyClienteAction(RemisionTicketsPanel panel) {
		this.panel = panel;
		super();
	}

	public void init() {
		this.putValue(Action.NAME, "Cliente");
		this.putValue(Action.SHORT_DESCRIPTION, "Modificar el cliente de la venta");
	}

	protected void doAction(ActionEvent actionEvent) {
		this.panel.changeClient();
	}
}
