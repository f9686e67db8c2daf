/*
 * Toolbar action that starts disabled and, each time the dialog fires a "formaPago" property
 * change, becomes enabled exactly when the dialog's client-account combo is enabled; running it
 * asks the dialog to add a client account.
 */
package com.belnovio.cofac.Con.discount;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

public final class AgregarCuentaOrigenAction extends DefaultAction {

	final PaymentCaptureDialog4 dialog;
	
	protected AgregarCuentaOrigenAction(final PaymentCaptureDialog4 dialog) {
		super();
		this.dialog = dialog;
	}

	public void init() {
		putValue(SHORT_DESCRIPTION, "Agregar cuenta de origen");
		putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/page_add.png"));
		setEnabled(false);
		
		dialog.addPropertyChangeListener("formaPago", e -> setEnabled(checkEnabled()));
	}
	
	@Override
	protected boolean checkEnabled() {
		return dialog.cuentaClienteCombo.isEnabled();
	}

	protected void doAction(final ActionEvent e) {
		dialog.addCuentaCliente();
	}
}
