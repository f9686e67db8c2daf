/*
 * Entry of the PDF drop-down that calls the view's downloadPdf. It is enabled only when the view
 * is ready and exactly one table row is selected.
 */
package com.belnovio.cofac.nomina.ui;

import com.belnovio.common.swing.action.DefaultAction;

import java.awt.event.ActionEvent;

import javax.swing.Action;

final class ShowPdfAction extends DefaultAction {
    final SeveranceView owner;
	
	ShowPdfAction(SeveranceView owner) {
		this.owner = owner;
	}
	
	public void init() {
		// It has no icon. Only TABLE_ROW_SELECTION events refresh it; view state notifications do
		// not.
		this.setEnabled(this.checkEnabled());
		this.putValue(Action.NAME, "Mostrar");
		this.putValue(Action.SHORT_DESCRIPTION, "Abrir los archivos PDF seleccionados");
        this.owner.addListener("TABLE_ROW_SELECTION", new ActionEnablerListener2(this));
	}

	@Override
	protected boolean checkEnabled() {
		return this.owner.getState().isReady() && this.owner.getTable() != null && this.owner.getTable().getSelectedRowCount()==1;
	}

	@Override
	protected void doAction(ActionEvent e) {
		this.owner.downloadPdf();
	}


}
