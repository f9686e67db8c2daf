/*
 * Removes the pólizas of the selected receivables through the panel. It is re-enabled on selection
 * changes via AdjustingAwareEnableListenerE.
 */
package com.belnovio.cofac.Con.cobros;

import com.belnovio.cofac.ui.LicensedAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

class DeleteAccountingAction extends LicensedAction {

	protected void initialize() {
		putValue(Action.NAME, "Eliminar");
		putValue(Action.SHORT_DESCRIPTION, "Cancelar la contabilización de la cuenta por cobrar");
		putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/application_delete.png"));
		setEnabled(isEnabledAfterAction());
		panel.getTable().getSelectionModel().addListSelectionListener(new AdjustingAwareEnableListenerE(this));
	}

	/**
	 * Any non-empty selection enables deletion. Neither permissions nor whether a póliza exists
	 * are checked here, so those rules rest with the panel's deletePolizas.
	 */
	protected boolean isEnabledAfterAction() {
		return panel.getTable().getSelectedRowCount() > 0;
	}

	public void perform(ActionEvent event) {
		panel.deletePolizas();
	}

	DeleteAccountingAction(ReceivablesPanel panel) {
		super(panel.getSession().getLicense());
		this.panel = panel;
	}

	final ReceivablesPanel panel;
}
