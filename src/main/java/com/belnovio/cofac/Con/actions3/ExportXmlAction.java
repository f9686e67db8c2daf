package com.belnovio.cofac.Con.actions3;

import com.belnovio.common.swing.action.DefaultAction;

import java.awt.event.ActionEvent;

import javax.swing.Action;

/**
 * Exporta solo los archivos XML.
 */
final class ExportXmlAction extends DefaultAction {
	final ComprobantesRecibidosPanel controller;

	/**
	 * Constructor.
	 *
	 * @param owner Panel que controla esta acción.
	 */
	ExportXmlAction(final ComprobantesRecibidosPanel owner) {
		super();
		controller = owner;
	}

	/**
	 * Inicializa esta acción.
	 */
	public void init() {
		this.putValue(Action.NAME, "Exportar solo XML's");
		this.putValue(Action.SHORT_DESCRIPTION, "Exportar solo los archivos XML");
	}

	protected void doAction(final ActionEvent e) {
		// The false flag asks the panel for XML files only; ExportXmlPdfAction passes true to add
		// the PDFs.
		controller.exportSelected(false);
	}
}
