/*
 * Opens a created póliza of the selected receivable through the panel. Its enabled state is set in
 * init and refreshed via AdjustingAwareEnableListenerF on selection changes.
 */
package com.belnovio.cofac.Con.cobros;

import com.belnovio.cofac.dto.empresa.bancos.CuentaPorCobrarDto;
import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

class ShowEntryAction extends DefaultAction {

	protected void init() {
		putValue(Action.NAME, "Mostrar");
		putValue(Action.SHORT_DESCRIPTION, "Mostrar alguna póliza creada de la cuenta por cobrar");
		putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/application.png"));
		setEnabled(checkEnabled());
		panel.getTable().getSelectionModel().addListSelectionListener(new AdjustingAwareEnableListenerF(this));
	}

	/**
	 * Exactly one row must be selected, and that account must have a liability póliza
	 * (polizaPasivoId above 0). A row with id 0 or a multi-row selection disables the action, so
	 * showPoliza is called only when there is a póliza to open. Permissions are not checked.
	 */
	protected boolean checkEnabled() {
		if(panel.getTable().getSelectedRowCount() == 1) {
			CuentaPorCobrarDto cuentaPorCobrar = panel.getSelectedDto();
			return cuentaPorCobrar.getPolizaPasivoId() > 0;
		} else return false;
	}

	public void doAction(ActionEvent event) {
		panel.showPoliza();
	}

	ShowEntryAction(ReceivablesPanel panel) {
		super();
		this.panel = panel;
	}

	final ReceivablesPanel panel;
}
