/*
 * Creates one accounting policy per selected collection by calling crearPolizas(false) on
 * CobroRealizadoEditor. It is enabled only when at least one row is selected and none of those
 * rows already has a policy. An EnabledOnSelection2 listener repeats that check as the selection
 * changes.
 */
package com.belnovio.cofac.Con.cobros;

import com.belnovio.cofac.dto.empresa.bancos.CobroRealizadoDto;
import com.belnovio.cofac.ui.LicensedAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.Action;

class CrearIngresoAction extends LicensedAction {
	final CobroRealizadoEditor panel;

	CrearIngresoAction(CobroRealizadoEditor panel) {
		super(panel.getSession().getLicencia());
		this.panel = panel;
	}

	@Override
	protected void initialize() {
		putValue(Action.NAME, "Crear Ingreso (Una Póliza por Ingreso)");
		putValue(Action.SHORT_DESCRIPTION, "Crear una póliza por cada ingreso seleccionado");
		putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/application_add.png"));
		setEnabled(isEnabledAfterAction());

		// Without this listener the enabled state would stay as computed at initialization.
		panel.getTable().getSelectionModel().addListSelectionListener(new EnabledOnSelection2(this));
	}

	@Override
	protected boolean isEnabledAfterAction() {
		// Example: with two rows selected whose polizaId values are 0 and 5, the second one
		// returns false; if both are 0, the loop finishes and the action is enabled.
		if (panel.getTable().getSelectedRowCount() > 0) {
			// The cast through a raw List is unchecked, so a selected pojo that is not a
			// CobroRealizadoDto would only fail inside the loop, with a ClassCastException.
			List<CobroRealizadoDto> ingresos = (List<CobroRealizadoDto>) (List) panel.getTable().getSelectedPojos();
			for (CobroRealizadoDto ingreso : ingresos) {
				if (ingreso.getPolizaId() > 0) {
					return false;
				}
			}
			return true;
		}
		return false;
	}

	@Override
	public void perform(ActionEvent e) {
		panel.crearPolizas(false);
	}
}
