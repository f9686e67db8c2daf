/*
 * Asks the panel to change a sale's payment method. The action is enabled only when permission is
 * granted and exactly one selected row has a payment method other than Varios.
 */
package com.belnovio.cofac.sales.con;

import com.belnovio.cofac.dto.empresa.ventas.VentaDto;
import com.belnovio.common.swing.action.DefaultAction;

import java.awt.event.ActionEvent;

import javax.swing.Action;

final class ModifyPaymentAction extends DefaultAction {

	final RemisionTicketsPanel panel;

	ModifyPaymentAction(RemisionTicketsPanel panel) {
		this.panel = panel;
		super();
	}

	public void init() {
		this.putValue(Action.NAME, "Método de Pago");
		this.putValue(Action.SHORT_DESCRIPTION, "Modificar el método de pago de la venta");
		// Unlike ModifyClienteAction, this entry keeps its own enabled state and follows
		// TABLE_ROW_SELECTION, but it does not register as a panel observer.
		this.setEnabled(this.checkEnabled());
		this.panel.addListener("TABLE_ROW_SELECTION", new PaymentSelectionListener(this));
	}

	protected void doAction(ActionEvent actionEvent) {
		this.panel.changePaymentMethod();
	}

	@Override
	protected boolean checkEnabled() {
		if (this.panel.getPermissions().isGranted()
				&& this.panel.getTable() != null
				&& this.panel.getTable().getSelectedRowCount() == 1) {
			return !"Varios".equals(((VentaDto) this.panel.getSelectedPojo()).getMetodoPago());
		}
		return false;
	}

}
