/*
 * This action sets its label, tooltip and Silk icon in init. When triggered, it delegates to the
 * panel's openReportFile and keeps no state beyond that panel.
 */
package com.belnovio.cofac.Con.finiquito;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

/**
 * Opens the selected severance calculations exported to Excel.
 */
class ExcelExportAction extends DefaultAction {
	final FiniquitoNominaView panel;

	ExcelExportAction(final FiniquitoNominaView panel) {
		this.panel = panel;
	}

	@Override
	protected void init() {
		this.putValue(NAME, "Mostrar en Excel");
		this.putValue(SHORT_DESCRIPTION, "Muestra el cálculo exportado a excel");
		this.putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/page_white_excel.png"));
	}

	@Override
	protected void doAction(final ActionEvent e) {
		// Anything openReportFile throws propagates out of doAction, because this action adds no
		// handling.
		this.panel.openReportFile();
	}
}
