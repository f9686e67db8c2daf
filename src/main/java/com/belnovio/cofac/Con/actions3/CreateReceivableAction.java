/*
 * Action that has the panel create an account receivable from the selected CFDIs. init sets the
 * first enabled state, then registers for panel notifications and for the TABLE_ROW_SELECTION
 * event. Each of these re-runs checkEnabled.
 */
package com.belnovio.cofac.Con.actions3;

import com.belnovio.cofac.dto.empresa.IngresoDto;
import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

public final class CreateReceivableAction extends DefaultAction implements Observer {
	final IngresosEmitidosPanel panel;

	protected CreateReceivableAction(IngresosEmitidosPanel panel) {
		// The field is set before super(...), so it is available during superclass construction.
		this.panel = panel;
		super();
	}

	public void init() {
		setEnabled(checkEnabled());
		panel.registerObserver(this);
		putValue(NAME, "Crear CxC");
		putValue(SHORT_DESCRIPTION, "Crear Cuenta por Cobrar del CFDI");
		putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/money_pound.png"));
		panel.addListener("TABLE_ROW_SELECTION", new ActionEnablerListenerC(this));
	}

	protected void doAction(ActionEvent e) {
		panel.createReceivable();
	}

	@Override
	protected boolean checkEnabled() {
		if (panel.getAccessControl().canEdit() && panel.getTable() != null && panel.getTable().getSelectedRowCount() > 0) {
			// Every selected record must pass. A single record with a bank status, a zero total or
			// category Nómina disables the action for the whole selection. Example: two rows with
			// totals 100 and 0 leave it disabled.
			for (IngresoDto ingreso : panel.getSelectedDtos()) {
				if (ingreso.getStatusBanco() != null || NumericUtils.eqZero(ingreso.getTotal())
						|| "Nómina".equals(ingreso.getCategoria()))
					return false;
			}
			return true;
		} else
			return false;
	}

	@Override
	public void update(Observable arg0, Object arg1) {
		setEnabled(checkEnabled());
	}

}
