/*
 * Registers a row-selection listener on the owning panel in init and calls the panel's
 * consultarPagos when run, so the enabled state tracks the current table selection.
 */
package com.belnovio.cofac.Con.actions3;

import com.belnovio.cofac.dto.empresa.EgresoDto;
import com.belnovio.common.swing.action.DefaultAction;

import java.awt.event.ActionEvent;

/**
 * Several payments against one CFDI. Enabled only with permission, exactly one selected row, and
 * type "ingreso". Runs directPayment.
 */
class MultiPaymentSingleCfdiAction extends DefaultAction {

	MultiPaymentSingleCfdiAction(ComprobantesRecibidosPanel paramComprobantesRecibidosPanel) {
		// Setting owner before super() means it is already set if the superclass constructor calls
		// init or checkEnabled.
		owner = paramComprobantesRecibidosPanel;
		super();
	}

	protected void init() {
		putValue("Name", "Realizar Varios Pagos al Mismo CFDI");
		putValue("ShortDescription", "Realizar varios pagos que amparen el CFDI seleccionado");
		owner.addListener("TABLE_ROW_SELECTION", new MultiPaymentSingleCfdiEnabledListener(this));
	}

	@Override
	protected boolean checkEnabled() {
		// With exactly one row selected, getSelectedDto is that row, so its type decides.
		return (owner.getPermissions().isAllowed()) && (owner.getTable() != null)
				&& (owner.getTable().getSelectedRowCount() == 1)
				&& ("ingreso".equals(owner.getSelectedDto().getTipoComprobante()));
	}

	public void doAction(ActionEvent evt) {
		this.owner.consultarPagos();
	}
	final ComprobantesRecibidosPanel owner;
}
