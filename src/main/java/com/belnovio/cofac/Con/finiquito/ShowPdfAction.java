/*
 * Action labelled Mostrar that opens one severance calculation's CFDI through the view's openCfdi.
 * Its enabled state is computed in init, and an EnabledListener holding this action is registered
 * for the view's TABLE_ROW_SELECTION events.
 */
package com.belnovio.cofac.Con.finiquito;

import com.belnovio.common.swing.action.DefaultAction;

import java.awt.event.ActionEvent;

/**
 * Opens the PDF of the selected severance calculation.
 */
final class ShowPdfAction extends DefaultAction {
	final FiniquitoNominaView panel;

	ShowPdfAction(final FiniquitoNominaView panel) {
		this.panel = panel;
	}

	@Override
	public void init() {
		this.setEnabled(checkEnabled());
		this.putValue(NAME, "Mostrar");
		this.putValue(SHORT_DESCRIPTION, "Abrir el archivo PDF seleccionado");
		this.panel.addListener("TABLE_ROW_SELECTION", new EnabledListener(this));
	}

	/**
	 * A company must be selected, and the null check on the table runs before getSelectedRowCount
	 * is read, so a view without a table disables the action instead of throwing.
	 */
	@Override
	protected boolean checkEnabled() {
		// Needs exactly one selected row.
		return this.panel.getCalculoModel().isEmpresaSelected() && this.panel.getTable() != null && this.panel.getTable().getSelectedRowCount() == 1;
	}

	@Override
	protected void doAction(final ActionEvent evt) {
		this.panel.openCfdi();
	}
}
