/*
 * Records a single combined cobro for all selected receivables via the panel's captureCobro. It
 * applies the same eligibility rule as CollectAction and is refreshed by SelectionEnableListenerE
 * on selection changes.
 */
package com.belnovio.cofac.Con.cobros;

import com.belnovio.cofac.dto.empresa.bancos.CuentaPorCobrarDto;
import com.belnovio.common.swing.action.DefaultAction;

import java.awt.event.ActionEvent;

import javax.swing.Action;

class SingleCollectAction extends DefaultAction {

	protected void init() {
		putValue(Action.NAME, "Realizar Cobro Único de las CxC Seleccionadas");
		putValue(Action.SHORT_DESCRIPTION, "Realizar un solo cobro de todas los cuentas seleccionadas");
		panel.getTable().getSelectionModel().addListSelectionListener(new SelectionEnableListenerE(this));
	}

	protected boolean checkEnabled() {
		// Edit permission and one or more rows are required. Since the accounts are collected
		// together, one "egreso" or "Cobrada" row blocks the whole combined cobro; for example,
		// four rows with one already collected gives false.
		if(panel.getPermissions().canEdit() && panel.getTable().getSelectedRowCount() > 0) {
			// Disabled when any selected account is an egreso or already collected
			for(CuentaPorCobrarDto cuentaPorCobrar: panel.getSelectedDtos()) {
				if("egreso".equals(cuentaPorCobrar.getIngresoTipoComprobante())
					|| "Cobrada".equals(cuentaPorCobrar.getStatus()))
					return false;
			}
			return true;
		} else return false;
	}

	public void doAction(ActionEvent event) {
		panel.captureCobro();
	}

	SingleCollectAction(ReceivablesPanel panel) {
		super();
		this.panel = panel;
	}

	final ReceivablesPanel panel;
}
