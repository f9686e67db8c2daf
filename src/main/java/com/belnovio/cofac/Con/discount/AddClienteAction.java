/*
 * Icon-only Swing action, with an empty name and a tooltip for adding a new client, that hands the
 * work to the owning PaymentCaptureDialog5's addClient when fired.
 */
package com.belnovio.cofac.Con.discount;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

class AddClienteAction extends DefaultAction{

	final PaymentCaptureDialog5 owner;

	AddClienteAction(PaymentCaptureDialog5 owner) {
		super();
		this.owner=owner;
	}

	protected void init() {
		// An empty NAME keeps any bound button text-free, so only the icon and the tooltip show.
		putValue(Action.NAME, "");
		putValue(Action.SHORT_DESCRIPTION, "Agregar nuevo cliente");
		putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/table_add.png"));
	}

	protected void doAction(final ActionEvent e) {
		owner.addClient();
	}

}
