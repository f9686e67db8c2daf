package com.belnovio.cofac.Con.actions3;

import com.belnovio.common.swing.action.DefaultAction;

import java.awt.event.ActionEvent;

import javax.swing.Action;

/**
 * Manda a imprimir los archivos PDF seleccionados.
 */
final class PrintPdfAction extends DefaultAction {
	/**
	 * Controlador de esta acción.
	 */
		final QuotationPanel controller;

	/**
	 * Constructor.
	 *
	 * @param owner Controlador de esta acción.
	 */
	PrintPdfAction(final QuotationPanel owner) {
		super();
		controller = owner;
	}

	/**
	 * Inicialización de esta acción.
	 */
	public void init() {
		setEnabled(checkEnabled());
		putValue(Action.NAME, "Imprimir");
		putValue(Action.SHORT_DESCRIPTION, "Manda a imprimir los archivos PDF seleccionados");
		controller.addListener("TABLE_ROW_SELECTION", new SelectionRefreshListenerB(this));
	}

	@Override
	protected boolean checkEnabled() {
		// At least one selected row enables it. There is no session check, and since no observer
		// is registered, only selection events refresh it.
		return controller.getTable() != null && controller.getTable().getSelectedRowCount() > 0;
	}

	@Override
	protected void doAction(final ActionEvent e) {
		controller.printSelected();
	}
}
