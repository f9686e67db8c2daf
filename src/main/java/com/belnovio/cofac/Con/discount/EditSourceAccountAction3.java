/*
 * An edit action tied to the cuentaContribuyenteCombo of a CapturarPagoDialog that calls
 * editCuentaContribuyente when fired. init sets the initial enabled state and registers a
 * ComboEnableListener that is built from this action.
 */
package com.belnovio.cofac.Con.discount;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

public final class EditSourceAccountAction3 extends DefaultAction {
	protected EditSourceAccountAction3(final CapturarPagoDialog receivablePaymentDialog_) {
		this.owner=receivablePaymentDialog_;
	}
	public void init() {
		putValue(SHORT_DESCRIPTION, "Modificar la cuenta de origen");
		putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/page_edit.png"));
		// Sets the enabled state from the selection that exists before any item event arrives.
		setEnabled(checkEnabled());
		owner.cuentaContribuyenteCombo.addItemListener(new ComboEnableListener(this));
	}
	@Override
	protected boolean checkEnabled() {
		// Enabled only when the index is above 0, so the first entry and an empty selection (-1)
		// both leave the action disabled.
		return owner.cuentaContribuyenteCombo.getSelectedIndex()>0;
	}
	protected void doAction(final ActionEvent e) {
		owner.editCuentaContribuyente();		
	}
	final CapturarPagoDialog owner;
}
