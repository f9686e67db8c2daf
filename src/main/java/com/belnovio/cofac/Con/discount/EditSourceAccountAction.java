/*
 * Action that opens editing of the source account chosen in the capture dialog's
 * cuentaClienteCombo. An item listener on that combo updates the enabled state.
 */
package com.belnovio.cofac.Con.discount;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

public final class EditSourceAccountAction extends DefaultAction {

	final PaymentCaptureDialog4 owner;

	protected EditSourceAccountAction(PaymentCaptureDialog4 owner) {
		super();
		this.owner = owner;
	}

	public void init() {
		this.putValue(Action.SHORT_DESCRIPTION, "Modificar la cuenta de origen");
		this.putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/page_edit.png"));
		this.setEnabled(checkEnabled());
		owner.cuentaClienteCombo.addItemListener(new ItemEnableListener(this));
	}

	@Override
	protected boolean checkEnabled() {
		// Index -1 (no selection) and index 0 disable the action; index 1 or higher enables it.
		return owner.cuentaClienteCombo.getSelectedIndex() > 0;
	}

	protected void doAction(ActionEvent e) {
		owner.editCuentaCliente();
	}

}
