/*
 * Massive counterpart of CreateIncomeEntryAction: it creates one póliza per selected egreso but
 * calls createAccountingEntries with true. Its enabled state is refreshed through
 * ActionSelectionListener.
 */
package com.belnovio.cofac.Con.cobros;

import com.belnovio.cofac.ui.LicensedAction;
import com.belnovio.cofac.dto.empresa.bancos.PagoRealizadoDto;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.Action;

class MassCreateIncomeEntryAction extends LicensedAction {

	protected void initialize() {
		putValue(Action.NAME, "Crear Ingreso (Una Póliza por Egreso Masivamente)");
		putValue(Action.SHORT_DESCRIPTION, "Crear una póliza por cada egreso seleccionado de manera masiva");
		putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/application_add.png"));
		setEnabled(isEnabledAfterAction());
		panel.getTable().getSelectionModel().addListSelectionListener(new ActionSelectionListener(this));
	}

	protected boolean isEnabledAfterAction() {
		// The threshold is more than one row, so a single selection enables only the non-massive
		// action. Three rows without pólizas enable both. Any row with polizaId above 0 disables
		// this action.
		if(panel.getTable().getSelectedRowCount() > 1) {
			List<PagoRealizadoDto> pagos = panel.getTable().getSelectedPojos();
			for(PagoRealizadoDto p: pagos) {
				if(p.getPolizaId() > 0)
					return false;
			}
			return true;
		} else return false;
	}

	public void perform(ActionEvent event) {
		panel.createAccountingEntries(true);
	}

	MassCreateIncomeEntryAction(EgresosRealizadosPanel panel) {
		super(panel.getSession().getLicense());
		this.panel = panel;
	}

	final EgresosRealizadosPanel panel;
}
