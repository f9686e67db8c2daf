/*
 * Action that asks a PrintAction to show the list of sales broken down by payment method.
 */
package com.belnovio.cofac.cOn.auX.con.returns;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

final class PaymentMethodDetailAction extends DefaultAction {

	PaymentMethodDetailAction(final PrintAction iTarget) {
		super();
		this.owner = iTarget;
	}
	final PrintAction owner;
	/**
	 * Sets only the name, tooltip and icon; the enabled state is left as DefaultAction sets it.
	 */
	public void init() {
		putValue(Action.NAME, "Detalle");
		putValue(Action.SHORT_DESCRIPTION, "Mostrar el listado de las ventas por sus diferentes m\u00e9todos de pago");
		putValue(Action.SMALL_ICON, ResourceUtils.getImage("org/freedesktop/tango/16x16/apps/preferences-system-windows.png"));
	}
	protected void doAction(final ActionEvent actionEvent) {
		// The owner does the work, and this action passes it no data.
		this.owner.showPaymentMethodDetail();
	}
}
