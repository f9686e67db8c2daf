/*
 * Action that asks the owning dialog to edit the selected payable through editSelectedPayment. It
 * is enabled for exactly one selected row whose record id is above zero, and a selection listener
 * on the dialog's table re-checks this.
 */
package com.belnovio.cofac.Con.discount;

import com.belnovio.cofac.dto.empresa.bancos.CuentaPorPagarDto;
import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

public final class DiscountAction extends DefaultAction {

	final ApplyDiscountDialog owner;

	protected DiscountAction(ApplyDiscountDialog owner) {
		super();
		this.owner = owner;
	}

	public void init() {
		this.putValue(Action.NAME, "Descontar");
		this.putValue(Action.SHORT_DESCRIPTION, "Indicar el monto a descontar");
		this.putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/money_delete.png"));
		// The initial state comes from the current selection, so with no row selected the action
		// starts disabled.
		this.setEnabled(checkEnabled());
		owner.table.getSelectionModel().addListSelectionListener(new RadioListener(this));
	}

	@Override
	protected boolean checkEnabled() {
		return owner.table.getSelectedRowCount() == 1
				&& ((CuentaPorPagarDto) owner.table.getSelectedPojo()).getId() > 0;
	}

	protected void doAction(ActionEvent e) {
		owner.editSelectedPayment();
	}

}
