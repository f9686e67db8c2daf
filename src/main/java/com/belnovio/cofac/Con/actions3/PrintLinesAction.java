package com.belnovio.cofac.Con.actions3;

import com.belnovio.common.swing.action.DefaultAction;

import java.awt.event.ActionEvent;

import javax.swing.Action;

/**
 * Acción para imprimir los archivos PDF seleccionados.
 */
final class PrintLinesAction extends DefaultAction {
	/**
	 * Panel para los comprobantes recibidos.
	 */
	final ComprobantesRecibidosPanel controller;

	/**
	 * Constructor.
	 *
	 * @param owner Panel para los documetos recibidos.
	 */
	PrintLinesAction(final ComprobantesRecibidosPanel owner) {
		super();
		controller = owner;
	}

	/**
	 * Inicialización de esta acción.
	 */
	@Override
	public void init() {
		setEnabled(checkEnabled());
		putValue(Action.NAME, "Imprimir");
		putValue(Action.SHORT_DESCRIPTION, "Manda a imprimir los archivos PDF seleccionados");
		controller.addListener("TABLE_ROW_SELECTION", new PrintLinesListener(this));
	}

	@Override
	protected boolean checkEnabled() {
		// At least one selected row enables it. The session is not checked, and selection events
		// are the only refresh because no observer is registered.
		return controller.getTable() != null && controller.getTable().getSelectedRowCount() > 0;
	}

	@Override
	protected void doAction(final ActionEvent e) {
		controller.imprimirPdfs();
	}
}
