/*
 * Entry that asks the panel to validate only the selected CFDIs, passing true to validateCfdis; it
 * is enabled with permission and at least one selected row, and ValidateSelectedEnableListener
 * refreshes that on row selection.
 */
package com.belnovio.cofac.Con.actions3;

import com.belnovio.common.swing.action.DefaultAction;

import java.awt.event.ActionEvent;

final class ValidateSelectedAction2 extends DefaultAction {

	ValidateSelectedAction2(ComprobantesRecibidosPanel paramComprobantesRecibidosPanel) {
		owner = paramComprobantesRecibidosPanel;
		super();
	}

	public void init() {
		setEnabled(checkEnabled());
		putValue("Name", "Validar solo CFDI's Seleccionados");
		putValue("ShortDescription", "Validar los CFDI's seleccionados");
		owner.addListener("TABLE_ROW_SELECTION", new ValidateSelectedEnableListener(this));
	}

	protected void doAction(ActionEvent evt) {
		this.owner.validateCfdis(true);
	}

	@Override
	protected boolean checkEnabled() {
		// The null check on getTable runs before the row count is read.
		return (owner.getPermissions().isAllowed()) && (owner.getTable() != null)
				&& (owner.getTable().getSelectedRowCount() > 0);
	}
	final ComprobantesRecibidosPanel owner;
}
