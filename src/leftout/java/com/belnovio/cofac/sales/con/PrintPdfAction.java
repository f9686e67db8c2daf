/*
 * Forwards to the ServiceOrderPanel's onPrintPdf to print the selected PDF files. It sets a name
 * and tooltip but no icon, observer or enablement rule.
 */
package com.belnovio.cofac.sales.con;

import com.belnovio.common.swing.action.DefaultAction;

import java.awt.event.ActionEvent;

import javax.swing.Action;

final class PrintPdfAction extends DefaultAction {

	final ServiceOrderPanel view;

	PrintPdfAction(ServiceOrderPanel view) {
		this.view = view;
		super();
	}

	public void init() {
		this.putValue(Action.NAME, "Imprimir");
		this.putValue(Action.SHORT_DESCRIPTION, "Manda a imprimir los archicos PDF seleccionados");
	}

	protected void doAction(ActionEvent actionEvent) {
		view.onPrintPdf();
	}
}
