/*
 * Menu entry labelled Mostrar that opens the selected PDF through the payroll CFDI dialog's
 * viewPdf. Unlike the PDF menu, which accepts any selection, it needs exactly one selected row in
 * the table of the active tab.
 */
package com.belnovio.cofac.nomina.isr.ajuste;

import com.belnovio.common.swing.action.DefaultAction;

import java.awt.event.ActionEvent;

final class ShowPdfAction extends DefaultAction {
	ShowPdfAction(PayrollCfdiDialog owner) {
		super();
		this.owner = owner;
	}

	final PayrollCfdiDialog owner;

	public void init() {
		setEnabled(checkEnabled());
		putValue(NAME, "Mostrar");
		putValue(SHORT_DESCRIPTION, "Abrir el archivo PDF seleccionado");
		// Listeners on the tab pane and on both tables receive this action, because checkEnabled
		// reads all three components.
		owner.getTabs().addChangeListener(new ShowPdfTabListener(this));
		owner.getVigentesTable().getSelectionModel().addListSelectionListener(
				new ShowPdfVigentesListener(this));
		owner.getCanceladosTable().getSelectionModel().addListSelectionListener(
				new ShowPdfCanceladosListener(this));
	}

	@Override
	protected boolean checkEnabled() {
		if (owner.getTabs().getSelectedIndex() == 0) {
			return owner.getVigentesTable().getSelectedRowCount() == 1;
		} else if (owner.getTabs().getSelectedIndex() == 1) {
			return owner.getCanceladosTable().getSelectedRowCount() == 1;
		}
		return false;
	}

	protected void doAction(ActionEvent e) {
		owner.viewPdf();
	}
}
