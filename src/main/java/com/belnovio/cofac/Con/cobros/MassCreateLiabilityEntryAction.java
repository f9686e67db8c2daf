/*
 * Massive creation of liability pólizas for the selected receivables, delegating to the panel's
 * createPolizas in massive mode. Its enabled state follows selection changes through
 * AdjustingAwareEnableListenerD.
 */
package com.belnovio.cofac.Con.cobros;

import com.belnovio.cofac.ui.LicensedAction;
import com.belnovio.cofac.dto.empresa.bancos.CuentaPorCobrarDto;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.Action;

class MassCreateLiabilityEntryAction extends LicensedAction {

	protected void initialize() {
		putValue(Action.NAME, "Crear Pasivo (Una Póliza por CxC Masivamente)");
		putValue(Action.SHORT_DESCRIPTION, "Crear una póliza de pasivo por cada cuenta por cobrar seleccionada de manera masiva");
		putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/application_add.png"));
		setEnabled(isEnabledAfterAction());
		panel.getTable().getSelectionModel().addListSelectionListener(new AdjustingAwareEnableListenerD(this));
	}

	protected boolean isEnabledAfterAction() {
		// At least two rows must be selected, and none may already carry a liability póliza
		// (polizaPasivoId above 0). With one row, this action stays disabled even if the row is
		// eligible.
		if(panel.getTable().getSelectedRowCount() > 1) {
			List<CuentaPorCobrarDto> cuentasPorCobrar = panel.getTable().getSelectedPojos();
			for(CuentaPorCobrarDto c: cuentasPorCobrar) {
				if(c.getPolizaPasivoId() > 0)
					return false;
			}
			return true;
		} else return false;
	}

	public void perform(ActionEvent event) {
		panel.createPolizas(true);
	}

	MassCreateLiabilityEntryAction(ReceivablesPanel panel) {
		super(panel.getSession().getLicense());
		this.panel = panel;
	}

	final ReceivablesPanel panel;
}
