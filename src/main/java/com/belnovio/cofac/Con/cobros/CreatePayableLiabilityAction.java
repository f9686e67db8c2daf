/*
 * Generates one liability póliza per selected payable account through the payables panel. Its
 * enabled state is checked in initialize and after selection changes through
 * AdjustingAwareEnableListenerG.
 */
package com.belnovio.cofac.Con.cobros;

import com.belnovio.cofac.ui.LicensedAction;
import com.belnovio.cofac.dto.empresa.bancos.CuentaPorPagarDto;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.Action;

class CreatePayableLiabilityAction extends LicensedAction {

	protected void initialize() {
		putValue(Action.NAME, "Crear Pasivo (Una Póliza por CxP)");
		putValue(Action.SHORT_DESCRIPTION, "Crear una póliza de pasivo por cada cuenta por pagar seleccionada");
		putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/application_add.png"));
		setEnabled(isEnabledAfterAction());
		panel.getTable().getSelectionModel().addListSelectionListener(new AdjustingAwareEnableListenerG(this));
	}

	/**
	 * At least one row must be selected, and every selected account must still lack a liability
	 * póliza. Any account with polizaPasivoId above 0 disables the action, so no second liability
	 * entry is created. Permissions are not consulted here.
	 */
	protected boolean isEnabledAfterAction() {
		if(panel.getTable().getSelectedRowCount() > 0) {
			List<CuentaPorPagarDto> cuentasPorPagar = panel.getTable().getSelectedPojos();
			for(CuentaPorPagarDto c: cuentasPorPagar) {
				if(c.getPolizaPasivoId() > 0)
					return false;
			}
			return true;
		} else return false;
	}

	public void perform(ActionEvent event) {
		// The false argument asks the panel for the non-massive mode.
		panel.generatePolicies(false);
	}

	CreatePayableLiabilityAction(PayableAccountsPanel panel) {
		super(panel.getSession().getLicense());
		this.panel = panel;
	}

	final PayableAccountsPanel panel;
}
