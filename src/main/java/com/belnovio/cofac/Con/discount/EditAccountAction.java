/*
 * An edit action tied to the cuentaEmisoraCombo of a PaymentCaptureDialog that calls the dialog's
 * editCuenta when fired. init sets the initial enabled state and registers a ComboEnableListener2
 * that is built from this action.
 */
package com.belnovio.cofac.Con.discount;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

public final class EditAccountAction extends DefaultAction {
	protected EditAccountAction(final PaymentCaptureDialog paymentCaptureDialog) {
		this.owner=paymentCaptureDialog;
	}
	public void init() {
		putValue(SHORT_DESCRIPTION, "Modificar la cuenta de origen");
		putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/page_edit.png"));
		// Sets the state once from the current selection, because no combo event has fired yet.
		setEnabled(checkEnabled());
		owner.cuentaEmisoraCombo.addItemListener(new ComboEnableListener2(this));
	}
	@Override
	protected boolean checkEnabled() {
		// Index 0 and -1 (no selection) disable the action, so -1 → disabled, 0 → disabled and 3 →
		// enabled.
		return owner.cuentaEmisoraCombo.getSelectedIndex()>0;
	}
	protected void doAction(final ActionEvent e) {
		owner.editCuenta();		
	}
	final PaymentCaptureDialog owner;
}
