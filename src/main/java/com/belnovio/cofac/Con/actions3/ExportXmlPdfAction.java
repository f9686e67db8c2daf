package com.belnovio.cofac.Con.actions3;

import com.belnovio.common.swing.action.DefaultAction;

import java.awt.event.ActionEvent;

import javax.swing.Action;

/**
 * Exporta los archivos XML y PDF.
 */
final class ExportXmlPdfAction extends DefaultAction {
	final ComprobantesRecibidosPanel controller;

	/**
	 * Constructor.
	 *
	 * @param owner Panel que controla esta acción.
	 */
	ExportXmlPdfAction(final ComprobantesRecibidosPanel owner) {
		super();
		controller = owner;
	}

	/**
	 * Inicializa esta acción.
	 */
	public void init() {
		this.putValue(Action.NAME, "Exportar XML's y PDF's");
		this.putValue(Action.SHORT_DESCRIPTION, "Exportar los archivos XML y PDF");
	}

	protected void doAction(final ActionEvent e) {
		// The true flag asks the panel for PDF files as well as XML; ExportXmlAction passes false.
		controller.exportSelected(true);
	}
}
