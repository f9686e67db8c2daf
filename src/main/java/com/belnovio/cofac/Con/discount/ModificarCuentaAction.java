/*
 * Swing action behind the edit button next to the payment dialog's source-account combo. A click
 * is handed to the dialog's editarCuenta, and the action's enabled state follows that combo's
 * selection.
 */
package com.belnovio.cofac.Con.discount;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

/**
 * Edits the source account selected in the payment dialog; enabled while a real account (not the
 * blank entry) is selected.
 */
public final class ModificarCuentaAction extends DefaultAction {
	final PagoMultipleDialog owner;

	protected ModificarCuentaAction(PagoMultipleDialog owner) {
		this.owner = owner;
	}

	public void init() {
		putValue(SHORT_DESCRIPTION, "Modificar la cuenta de origen");
		putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/page_edit.png"));
		// init reads owner.cuentaEmisoraCombo, so the combo must already exist and hold its
		// entries when init runs.
		setEnabled(checkEnabled());
		owner.cuentaEmisoraCombo.addItemListener(new ComboSelectionEnabler2(this));
	}

	@Override
	protected boolean checkEnabled() {
		// Index 0 is the blank entry and -1 means nothing is selected. Both disable the action, so
		// editarCuenta only runs for an entry that carries an account.
		return owner.cuentaEmisoraCombo.getSelectedIndex() > 0;
	}

	protected void doAction(ActionEvent e) {
		owner.editarCuenta();
	}
}
