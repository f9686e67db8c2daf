/*
 * Creates one income póliza per selected egreso via the panel's createAccountingEntries in
 * non-massive mode. Its enabled state is set in initialize and refreshed by
 * CreateIncomeEntrySelectionListener.
 */
package com.belnovio.cofac.Con.cobros;

import com.belnovio.cofac.ui.LicensedAction;
import com.belnovio.cofac.dto.empresa.bancos.PagoRealizadoDto;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.Action;

class CreateIncomeEntryAction extends LicensedAction {

	protected void initialize() {
		putValue(Action.NAME, "Crear Ingreso (Una Póliza por Egreso)");
		putValue(Action.SHORT_DESCRIPTION, "Crear una póliza por cada egreso seleccionado");
		putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/application_add.png"));
		setEnabled(isEnabledAfterAction());
		panel.getTable().getSelectionModel().addListSelectionListener(new CreateIncomeEntrySelectionListener(this));
	}

	/**
	 * Enabled with one or more selected rows, as long as none of them already has a póliza
	 * (polizaId > 0). No edit-permission check is made here. For example, selecting two payments
	 * where one has polizaId 7 disables the action.
	 */
	protected boolean isEnabledAfterAction() {
		if(panel.getTable().getSelectedRowCount() > 0) {
			List<PagoRealizadoDto> pagos = panel.getTable().getSelectedPojos();
			for(PagoRealizadoDto p: pagos) {
				if(p.getPolizaId() > 0)
					return false;
			}
			return true;
		} else return false;
	}

	public void perform(ActionEvent event) {
		// The false flag separates this from MassCreateIncomeEntryAction, which passes true.
		panel.createAccountingEntries(false);
	}

	CreateIncomeEntryAction(EgresosRealizadosPanel panel) {
		super(panel.getSession().getLicense());
		this.panel = panel;
	}

	final EgresosRealizadosPanel panel;
}
