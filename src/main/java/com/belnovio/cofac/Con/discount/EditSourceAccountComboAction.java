/*
 * An edit action tied to the issuerAccountCombo of a PaymentCaptureDialog2 that calls
 * editBankAccount when fired. init sets the initial enabled state and registers a
 * TableEnableListener on the combo that is built from this action.
 */
package com.belnovio.cofac.Con.discount;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

public final class EditSourceAccountComboAction extends DefaultAction {
	protected EditSourceAccountComboAction(final PaymentCaptureDialog2 paymentCaptureDialog2_) {
		this.owner=paymentCaptureDialog2_;
	}
	public void init() {
		putValue(SHORT_DESCRIPTION, "Modificar la cuenta de origen");
		putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/page_edit.png"));
		// Sets the enabled state from the selection that exists before any item event arrives.
		setEnabled(checkEnabled());
		owner.issuerAccountCombo.addItemListener(new TableEnableListener(this));
	}
	@Override
	protected boolean checkEnabled() {
		// Enabled only when the index is above 0, so the first entry and an empty selection (-1)
		// both leave the action disabled.
		return owner.issuerAccountCombo.getSelectedIndex()>0;
	}
	protected void doAction(final ActionEvent e) {
		owner.editBankAccount();		
	}
	final PaymentCaptureDialog2 owner;
}
