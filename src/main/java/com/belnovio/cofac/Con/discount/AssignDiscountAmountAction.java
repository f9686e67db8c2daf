/*
 * Action that asks the owning dialog to edit the selected receivable's discount amount. A
 * selection listener on accountTable re-runs checkEnabled, so the action's enabled state follows
 * the table selection.
 */
package com.belnovio.cofac.Con.discount;

import com.belnovio.cofac.dto.empresa.bancos.CuentaPorCobrarDto;
import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

public final class AssignDiscountAmountAction extends DefaultAction {

	final DiscountApplyDialog owner;

	protected AssignDiscountAmountAction(DiscountApplyDialog owner) {
		super();
		this.owner = owner;
	}

	public void init() {
		this.putValue(Action.NAME, "Asignar Monto a Descontar");
		this.putValue(Action.SHORT_DESCRIPTION, "Indicar el monto a descontar");
		this.putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/money_delete.png"));
		this.setEnabled(checkEnabled());
		owner.accountTable.getSelectionModel().addListSelectionListener(new ReporteCargaAccion(this));
	}

	@Override
	protected boolean checkEnabled() {
		// True only when exactly one row is selected and that row's record id is above zero. No
		// selection, several rows, or a row with id 0 all disable the action.
		return owner.accountTable.getSelectedRowCount() == 1
				&& ((CuentaPorCobrarDto) owner.accountTable.getSelectedPojo()).getId() > 0;
	}

	protected void doAction(ActionEvent e) {
		owner.editSelected();
	}

}
