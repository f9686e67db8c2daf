package com.belnovio.cofac.Con.actions3;

import com.belnovio.common.swing.action.DefaultAction;

import java.awt.event.ActionEvent;

import javax.swing.Action;

/**
 * Acción para ver los archivos PDF de la cotización seleccionada.
 */
final class ShowQuotePdfAction extends DefaultAction {
	/**
	 * Controlador de esta acción.
	 */
		final QuotationPanel controller;

	/**
	 * Constructor.
	 *
	 * @param owner Controlador de esta acción.
	 */
	ShowQuotePdfAction(final QuotationPanel owner) {
		super();
		controller = owner;
	}

	/**
	 * Inicialización de esta acción.
	 */
	public void init() {
		this.setEnabled(checkEnabled());
		this.putValue(Action.NAME, "Mostrar");
		this.putValue(Action.SHORT_DESCRIPTION, "Mostrar el archivo PDF de la cotización");
		controller.addListener("TABLE_ROW_SELECTION", new SelectionRefreshListenerC(this));
	}

	@Override
	protected boolean checkEnabled() {
		// Needs exactly one selected row. The session is not checked and no observer is
		// registered, so only selection events refresh this state.
		return controller.getTable() != null && controller.getTable().getSelectedRowCount() == 1;
	}

	@Override
	protected void doAction(final ActionEvent e) {
		controller.openPdf();
	}
}
