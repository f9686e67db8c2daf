/*
 * Action that sends the selected PDF files to the printer through the panel. It ignores edit
 * permission: any selected row enables it, and the rule is re-checked on each TABLE_ROW_SELECTION
 * event.
 */
package com.belnovio.cofac.Con.actions3;

import com.belnovio.common.swing.action.DefaultAction;

import java.awt.event.ActionEvent;

final class PrintAction extends DefaultAction {
	final IngresosEmitidosPanel panel;

	PrintAction(IngresosEmitidosPanel panel) {
		this.panel = panel;
		super();
	}

	public void init() {
		setEnabled(checkEnabled());
		putValue(NAME, "Imprimir");
		putValue(SHORT_DESCRIPTION, "Manda a imprimir los archivos PDF seleccionados");
		panel.addListener("TABLE_ROW_SELECTION", new EnableStateListenerTwo(this));
	}

	protected boolean checkEnabled() {
		// The null check keeps the rule usable before the table exists, and then it yields false.
		return (panel.getTable() != null && panel.getTable().getSelectedRowCount() > 0);
	}

	protected void doAction(ActionEvent e) {
		panel.imprimirComprobantes();
	}
}
