/*
 * Menu entry that records one cobro per selected receivable through the panel. Its enabled state
 * follows checkEnabled, which is re-run by SelectionEnableListenerA on selection changes.
 */
package com.belnovio.cofac.Con.cobros;

import com.belnovio.cofac.dto.empresa.bancos.CuentaPorCobrarDto;
import com.belnovio.common.swing.action.DefaultAction;

import java.awt.event.ActionEvent;

import javax.swing.Action;

class CollectAction extends DefaultAction {

	protected void init() {
		putValue(Action.NAME, "Realizar Cobro por CxC");
		putValue(Action.SHORT_DESCRIPTION, "Realizar un cobro por cada cuenta seleccionada");
		panel.getTable().getSelectionModel().addListSelectionListener(new SelectionEnableListenerA(this));
	}

	protected boolean checkEnabled() {
		// Requires edit permission and a non-empty selection. A single ineligible row blocks the
		// action: with three rows where one is "Cobrada", it returns false.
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
		// Unlike SingleCollectAction, this requests individual cobros rather than a single
		// combined one.
		panel.captureCobrosIndividuales();
	}

	CollectAction(ReceivablesPanel panel) {
		super();
		this.panel = panel;
	}

	final ReceivablesPanel panel;
}
