/*
 * Menu action that asks the panel to cancel the selected CFDIs. It is enabled only for editors
 * whose selection holds at least one record with status Vigente or Pendiente.
 */
package com.belnovio.cofac.Con.actions3;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

final class CancelStampAction extends DefaultAction {
	final IngresosEmitidosPanel panel;

	CancelStampAction(IngresosEmitidosPanel panel) {
		this.panel = panel;
		super();
	}

	public void init() {
		setEnabled(checkEnabled());
		putValue(NAME, "Cancelar Timbrado");
		putValue(SHORT_DESCRIPTION, "Cancela el CFDI en el SAT");
		putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/cancel.png"));
		panel.addListener("TABLE_ROW_SELECTION", new ActionEnablerListenerB(this));
	}

	protected void doAction(ActionEvent e) {
		panel.cancelarCfdis();
	}

	@Override
	protected boolean checkEnabled() {
		if ((panel.getAccessControl().canEdit() && panel.getTable() != null
				&& panel.getTable().getSelectedRowCount() > 0)) {
			// Example: a selection of one Cancelado and one Vigente record counts one match, so
			// the action is enabled. A selection of only Cancelado records counts zero and
			// disables it.
			return panel.getSelectedDtos().stream().filter(ing -> "Vigente".equals(ing.getStatus()) || "Pendiente".equals(ing.getStatus())).count() > 0;
		} else
			return false;
	}

}
