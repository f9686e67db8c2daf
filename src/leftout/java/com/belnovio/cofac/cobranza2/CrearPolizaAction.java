/*
 * Action that creates one unified póliza from several selected ingresos by calling the panel's
 * generateUnifiedPoliza. An ActionEnablerListener on the table's selection model re-evaluates
 * whether the action is enabled.
 */
package com.belnovio.cofac.cobranza2;

import com.belnovio.cofac.accountpicker.BaseAction;
import com.belnovio.cofac.dto.empresa.bancos.CobroRealizadoDto;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.Action;

class CrearPolizaAction extends BaseAction {

	CrearPolizaAction(CobroPanel panel) {
		super(panel.getContext().getWindow());
		this.panel = panel;

	}

	final CobroPanel panel;

	@Override
	protected void init() {
		this.putValue(Action.NAME, "Crear Póliza (Unificada)");
		this.putValue(Action.SHORT_DESCRIPTION,
				"Crear una sola póliza de todos los ingresos seleccionados");
		this.putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/application_add.png"));
		setEnabled(checkEnabled());

		panel.getTable().getSelectionModel().addListSelectionListener(new ActionEnablerListener(this));

	}

	@Override
	protected boolean checkEnabled() {
		// Enabled only when two or more rows are selected, none already has a póliza (polizaId
		// above zero), and each is of type CfdiEmitido, Ninguno or CxC. For example, two CxC rows
		// with polizaId 0 enable the action, one CxC row and a row with polizaId 7 disable it, and
		// a single selected row never enables it.
		if (panel.getTable().getSelectedRowCount() > 1) {
			final List<CobroRealizadoDto> seleccion=(List<CobroRealizadoDto>) panel.getTable().getSelectedPojos();
			for (CobroRealizadoDto reg : seleccion) {
				if (reg.getPolizaId() > 0) {
					return false;
				} else {
					if (!("CfdiEmitido".equals(reg.getTipoDocumento())||"Ninguno".equals(reg.getTipoDocumento())||"CxC".equals(reg.getTipoDocumento()))) {
						return false;
					}
				}
			}
			return true;
		} else {
			return false;
		}
	}

	@Override
	public void doAction(ActionEvent ae) {
		panel.generateUnifiedPoliza();
	}
}
