/*
 * Action that asks the received-CFDI panel for one payment covering all selected CFDIs;
 * SinglePaymentEnabledListener refreshes its enabled state on row selection events.
 */
package com.belnovio.cofac.Con.actions3;

import com.belnovio.cofac.dto.empresa.EgresoDto;
import com.belnovio.common.swing.action.DefaultAction;

import java.awt.event.ActionEvent;

class SinglePaymentAction extends DefaultAction {

	SinglePaymentAction(ComprobantesRecibidosPanel paramComprobantesRecibidosPanel) {
		owner = paramComprobantesRecibidosPanel;
		super();
	}

	protected void init() {
		putValue("Name", "Realizar Pago Único de los CFDI's");
		putValue("ShortDescription", "Realizar un solo pago de todos los CFDI's seleccionados");
		owner.addListener("TABLE_ROW_SELECTION", new SinglePaymentEnabledListener(this));
	}

	@Override
	protected boolean checkEnabled() {
		// Needs more than one selected row, so a single row leaves it disabled; every selected row
		// must be "ingreso" with no bank status. Example: two "ingreso" rows without bank status
		// enable it, and adding an "egreso" row disables it.
		if ((owner.getPermissions().isAllowed()) && (owner.getTable() != null)
				&& (owner.getTable().getSelectedRowCount() > 1)) {
			for (EgresoDto row : owner.getSelectedDtos()) {
				if ((row.getStatusBanco() != null) || (!"ingreso".equals(row.getTipoComprobante()))) {
					return false;
				}
			}
			return true;
		}
		return false;
	}

	public void doAction(ActionEvent evt) {
		this.owner.pagoUnico();
	}
	final ComprobantesRecibidosPanel owner;
}
