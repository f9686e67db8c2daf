/*
 * Toolbar action labelled Exportar that hands the export of the payroll calculation to the owning
 * dialog's exportExcel. Its init sets the initial enabled state from the inherited checkEnabled,
 * plus the label, tooltip and spreadsheet icon.
 */
package com.belnovio.cofac.nomina.isr.ajuste;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

final class ExportExcelAction extends DefaultAction {
	ExportExcelAction(CalculoNominaDialog owner) {
		super();
		this.owner = owner;
	}

	final CalculoNominaDialog owner;
	
	protected void doAction(ActionEvent e) {
		owner.exportExcel();
	}

	protected void init() {
		setEnabled(checkEnabled());
		putValue(NAME, "Exportar");
		putValue(SHORT_DESCRIPTION, "Exportar el c\u00e1lculo de n\u00f3mina a excel");
		putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/page_white_excel.png"));
	}
}
