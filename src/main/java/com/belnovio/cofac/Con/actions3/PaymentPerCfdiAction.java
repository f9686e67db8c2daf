/*
 * Action that asks the received-CFDI panel to pay each selected CFDI;
 * PaymentPerCfdiEnabledListener, registered in init, refreshes its enabled state on row selection
 * events.
 */
package com.belnovio.cofac.Con.actions3;

import com.belnovio.cofac.dto.empresa.EgresoDto;
import com.belnovio.common.swing.action.DefaultAction;

import java.awt.event.ActionEvent;

class PaymentPerCfdiAction extends DefaultAction {

	PaymentPerCfdiAction(ComprobantesRecibidosPanel paramComprobantesRecibidosPanel) {
		owner = paramComprobantesRecibidosPanel;
		super();
	}

	protected void init() {
		putValue("Name", "Realizar Pago por CFDI");
		putValue("ShortDescription", "Realizar pago por cada CFDI seleccionado");
		owner.addListener("TABLE_ROW_SELECTION", new PaymentPerCfdiEnabledListener(this));
	}

	@Override
	protected boolean checkEnabled() {
		if ((owner.getPermissions().isAllowed()) && (owner.getTable() != null)
				&& (owner.getTable().getSelectedRowCount() > 0)) {
			// Any selected row that already has a bank status disables the action; for example,
			// three selected rows with one status set give false.
			for (EgresoDto row : owner.getSelectedDtos()) {
				if (row.getStatusBanco() != null) {
					return false;
				}
			}
			return true;
		}
		return false;
	}

	public void doAction(ActionEvent evt) {
		this.owner.paySelected();
	}
	final ComprobantesRecibidosPanel owner;
}
