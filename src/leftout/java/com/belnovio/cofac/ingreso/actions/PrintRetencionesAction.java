/*
 * Print action for the invoice panel that calls the panel's printPdfs. Its enabled state comes
 * from checkEnabled, first in init; init also registers a RowSelectionListener with the panel
 * under "TABLE_ROW_SELECTION".
 */
package com.belnovio.cofac.ingreso.actions;

import com.belnovio.common.swing.action.DefaultAction;

import java.awt.event.ActionEvent;

final class PrintRetencionesAction extends DefaultAction {
	final IngresoFacturasPanel owner;
	PrintRetencionesAction(IngresoFacturasPanel owner) {
		super();
		this.owner = owner;
	}

	@Override
	public void init() {
		setEnabled(checkEnabled());
		putValue(NAME, "Imprimir");
		putValue(SHORT_DESCRIPTION, "Manda a imprimir los archicos PDF seleccionados");
		owner.addListener("TABLE_ROW_SELECTION", new RowSelectionListener(this));
	}

	@Override
	protected boolean checkEnabled() {
		// A table that has not been built yet counts as disabled instead of failing.
		return (owner.getPojoTable()!=null && owner.getPojoTable().getSelectedRowCount()>0);
	}

	@Override
	protected void doAction(ActionEvent e) {
		owner.printPdfs();
	}
}
