/*
 * Action labelled Mostrar that opens the selected indemnization's CFDI XML through the view's
 * openCfdiXml. Enablement is computed once in init, and a CalculoEnabledListener wrapping this
 * action is registered under the view's TABLE_ROW_SELECTION key.
 */
package com.belnovio.cofac.Con.finiquito;

import com.belnovio.common.swing.action.DefaultAction;

import java.awt.event.ActionEvent;

/**
 * Opens the XML of the selected indemnization.
 */
final class ShowXmlAction extends DefaultAction {
	final IndemnizacionView panel;

	ShowXmlAction(final IndemnizacionView panel) {
		this.panel = panel;
	}

	@Override
	public void init() {
		this.setEnabled(checkEnabled());
		this.putValue(NAME, "Mostrar");
		this.putValue(SHORT_DESCRIPTION, "Abrir el archivo XML seleccionado");
		this.panel.addRowSelectionListener("TABLE_ROW_SELECTION", new CalculoEnabledListener(this));
	}

	/**
	 * The session context must be enabled and the table present; the null guard comes before the
	 * row count is read.
	 */
	@Override
	protected boolean checkEnabled() {
		// Needs exactly one selected row.
		return this.panel.getSessionContext().isEnabled() && this.panel.getTable() != null && this.panel.getTable().getSelectedRowCount() == 1;
	}

	@Override
	protected void doAction(final ActionEvent evt) {
		this.panel.openCfdiXml();
	}
}
