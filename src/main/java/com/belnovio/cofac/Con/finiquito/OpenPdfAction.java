/*
 * "Mostrar" entry that opens the selected row's CFDI PDF through the panel. It is enabled only
 * while the session is enabled, the table exists and exactly one row is selected, and it is
 * rechecked on the panel's row selection notifications.
 */
package com.belnovio.cofac.Con.finiquito;

import com.belnovio.common.swing.action.DefaultAction;

import java.awt.event.ActionEvent;

final class OpenPdfAction extends DefaultAction {
	final IndemnizacionView panel;

	OpenPdfAction(final IndemnizacionView panel) {
		this.panel = panel;
	}

	@Override
	public void init() {
		this.setEnabled(checkEnabled());

		this.putValue(NAME, "Mostrar");
		this.putValue(SHORT_DESCRIPTION, "Abrir los archivos PDF seleccionados");

		// Registers under the "TABLE_ROW_SELECTION" key, passing a listener built around this
		// action so selection changes can reach it.
		this.panel.addRowSelectionListener("TABLE_ROW_SELECTION", new ActionEnabledListener(this));
	}

	@Override
	protected boolean checkEnabled() {
		// The table null check comes before the row count, so the action can be initialized before
		// the table is created without throwing.
		return this.panel.getSessionContext().isEnabled() && this.panel.getTable() != null && this.panel.getTable().getSelectedRowCount() == 1;
	}

	@Override
	protected void doAction(final ActionEvent evt) {
		this.panel.openCfdiPdf();
	}
}
