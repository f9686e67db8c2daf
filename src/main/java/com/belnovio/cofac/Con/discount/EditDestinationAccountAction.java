/*
 * Action that opens editing of the destination account chosen in the capture dialog's cuentaCombo.
 * An item listener on that combo updates the enabled state.
 */
package com.belnovio.cofac.Con.discount;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

public final class EditDestinationAccountAction extends DefaultAction {

	final PaymentCaptureDialog5 owner;

	protected EditDestinationAccountAction(PaymentCaptureDialog5 owner) {
		super();
		this.owner = owner;
	}

	public void init() {
		this.putValue(Action.SHORT_DESCRIPTION, "Modificar la cuenta destino");
		this.putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/page_edit.png"));
		this.setEnabled(checkEnabled());
		owner.cuentaCombo.addItemListener(new ItemEnableBoxListener(this));
	}

	@Override
	protected boolean checkEnabled() {
		// Index -1 (no selection) and index 0 disable the action; index 1 or higher enables it.
		return owner.cuentaCombo.getSelectedIndex() > 0;
	}

	protected void doAction(ActionEvent e) {
		owner.editCuenta();
	}

}
