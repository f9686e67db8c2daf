/*
 * Removes the accounting entries of the selected rows on PayableAccountsPanel by calling
 * deletePolizas. The action is enabled whenever at least one row is selected, and
 * SelectionEnablerEliminar re-checks this after each settled selection change.
 */
package com.belnovio.cofac.Con.cobros;

import com.belnovio.cofac.ui.LicensedAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

class EliminarContabilizacionAction extends LicensedAction {
	final PayableAccountsPanel owner;

	EliminarContabilizacionAction(PayableAccountsPanel owner) {
		super(owner.getSession().getLicencia());
		this.owner = owner;
	}

	@Override
	protected void initialize() {
		putValue(Action.NAME, "Eliminar");
		putValue(Action.SHORT_DESCRIPTION, "Cancelar la contabilización de la cuenta por cobrar");
		putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/application_delete.png"));
		setEnabled(isEnabledAfterAction());

		owner.getTable().getSelectionModel().addListSelectionListener(new SelectionEnablerEliminar(this));
	}

	@Override
	protected boolean isEnabledAfterAction() {
		// Only the selection count is checked, not whether the selected rows already have a
		// policy.
		return owner.getTable().getSelectedRowCount() > 0;
	}

	@Override
	public void perform(ActionEvent e) {
		owner.deletePolizas();
	}
}
