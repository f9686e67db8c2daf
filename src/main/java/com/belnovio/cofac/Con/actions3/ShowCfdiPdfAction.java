package com.belnovio.cofac.Con.actions3;

import com.belnovio.common.swing.action.DefaultAction;

import java.awt.event.ActionEvent;

import javax.swing.Action;

/**
 * Esta acción muestra el archivo PDF de un CFDI.
 */
final class ShowCfdiPdfAction extends DefaultAction {
	/**
	 * El panel para los comprobantes recibidos.
	 */
	final ComprobantesRecibidosPanel controller;

	/**
	 * Constructor para esta acción.
	 *
	 * @param owner El panel para los comprobantes recibidos.
	 */
	ShowCfdiPdfAction(final ComprobantesRecibidosPanel owner) {
		super();
		controller = owner;
	}

	/**
	 * Inicialización de esta acción.
	 */
	public void init() {
		setEnabled(checkEnabled());
		putValue(Action.NAME, "Mostrar");
		putValue(Action.SHORT_DESCRIPTION, "Mostrar el archivo PDF del CFDI");
		controller.addListener("TABLE_ROW_SELECTION", new ShowCfdiPdfListener(this));
	}

	@Override
	protected boolean checkEnabled() {
		// Exactly one selected row is required; with none or several rows it is disabled, and the
		// session state is not considered.
		return controller.getTable() != null && controller.getTable().getSelectedRowCount() == 1;
	}

	@Override
	protected void doAction(final ActionEvent e) {
		controller.abrirPdf();
	}
}
