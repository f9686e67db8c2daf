/*
 * Cancels the stamping of the selected collection's CFDI by calling
 * CobroRealizadoEditor.cancelCfdi. The enabled state is recomputed both when the editor notifies
 * its observers and, through an EnabledOnSelection1 listener, when the table selection changes.
 */
package com.belnovio.cofac.Con.cobros;

import com.belnovio.cofac.dto.empresa.bancos.CobroRealizadoDto;
import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

final class CancelarTimbradoAction extends DefaultAction implements Observer {
	final CobroRealizadoEditor panel;

	CancelarTimbradoAction(CobroRealizadoEditor panel) {
		this.panel = panel;
	}

	@Override
	public void init() {
		setEnabled(checkEnabled());
		panel.registerObserver(this);
		putValue(NAME, "Cancelar");
		putValue(SHORT_DESCRIPTION, "Cancelar timbrado del CFDI");

		putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/cancel.png"));

		panel.getTable().getSelectionModel().addListSelectionListener(new EnabledOnSelection1(this));
	}

	@Override
	protected void doAction(ActionEvent e) {
		panel.cancelCfdi();
	}

	@Override
	protected boolean checkEnabled() {

		// Enabled only with an available context and exactly one selected row; the table null
		// check comes first so getSelectedRowCount is never called on a missing table.
		if (panel.getContext().isAvailable() && panel.getTable() != null && panel.getTable().getSelectedRowCount() == 1) {
			CobroRealizadoDto cobro = panel.getSelectedDto();
			// A positive emitidoId marks a collection that has an issued CFDI; an id of 0 keeps
			// the action disabled.
			return cobro.getEmitidoId() > 0;
		}

		return false;
	}

	@Override
	public void update(Observable o, Object arg) {
		setEnabled(checkEnabled());
	}
}
