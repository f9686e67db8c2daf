/*
 * Action offering a new take-away sale from the order selection dialog. Its init sets a fixed
 * label, tooltip and icon, and triggering it calls the dialog's selectNew.
 */
package com.belnovio.cofac.ventas.dialogs;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

final class TakeAwayOrderAction extends DefaultAction {
	final OrderSelectionDialog owner;
	TakeAwayOrderAction(OrderSelectionDialog owner) {
		super();
		this.owner	= owner;
	}
	@Override
	public void init() {
		// These values are constants, so init reads no field of this action.
		putValue(NAME,"Nueva Venta 'Para Llevar'");
		putValue(SHORT_DESCRIPTION, "Agrega un nuevo pedido donde el cliente pasará a recogerlo");
		putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/basket_add.png"));

	}
	@Override
	protected void doAction( ActionEvent e ) {
		owner.selectNew();
	}
}
