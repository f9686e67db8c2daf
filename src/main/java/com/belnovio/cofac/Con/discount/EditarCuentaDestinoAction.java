/*
 * Action for changing the receiving bank account: it is enabled only while a real account is
 * selected, index 0 being the blank placeholder, and running it hands the work to the dialog's
 * editCuentaBancaria.
 */
package com.belnovio.cofac.Con.discount;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

public final class EditarCuentaDestinoAction extends DefaultAction {
	
	final RealizarCobroDialog dialog;

	protected EditarCuentaDestinoAction(final RealizarCobroDialog dialog) {
		super();
		this.dialog = dialog;
	}

	public void init() {
		putValue(SHORT_DESCRIPTION, "Modificar la cuenta destino");
		putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/page_edit.png"));
		// Sets the state from the current selection at once, instead of waiting for the first item
		// event.
		setEnabled(checkEnabled());
		
		dialog.cuentaReceptoraCombo.addItemListener(new EnabledOnSelectionListener(this));
	}
	
	@Override
	protected boolean checkEnabled() {
		return dialog.cuentaReceptoraCombo.getSelectedIndex() > 0;
	}

	protected void doAction(final ActionEvent e) {
		dialog.editCuentaBancaria();
	}
}
