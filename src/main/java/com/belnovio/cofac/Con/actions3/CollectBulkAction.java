/*
 * Licensed action that runs the panel's bulk collection using the amounts in the CFDIs. initialize
 * names the action and adds a listener for the panel's TABLE_ROW_SELECTION event. The enabled rule
 * needs edit rights, a selection, and a selected DTO whose tipoComprobante is ingreso.
 */
package com.belnovio.cofac.Con.actions3;

import com.belnovio.cofac.dto.empresa.IngresoDto;
import com.belnovio.cofac.dto.global.LicenciaDto;
import com.belnovio.cofac.ui.LicensedAction;

import java.awt.event.ActionEvent;

class CollectBulkAction extends LicensedAction {
	final IngresosEmitidosPanel panel;

	CollectBulkAction(IngresosEmitidosPanel panel, LicenciaDto license) {
		this.panel = panel;
		super(license);
	}

	@Override
	protected void initialize() {
		putValue(NAME, "Realizar Cobros Masivamente");
		putValue(SHORT_DESCRIPTION, "Realiza el cobro con las cantidades que indicadas en el CFDI");
		panel.addListener("TABLE_ROW_SELECTION", new ActionAvailabilityListener(this));
	}

	@Override
	protected boolean isEnabledAfterAction() {
		// Only the DTO returned by getSelectedDto is checked, so with several rows selected the
		// types of the other rows do not affect the result.
		return (panel.getAccessControl().canEdit() && panel.getTable() != null
				&& panel.getTable().getSelectedRowCount() > 0)
				&& "ingreso".equals(panel.getSelectedDto().getTipoComprobante());
	}

	@Override
	public void perform(ActionEvent e) {
		panel.cobrosMasivos();
	}

}
