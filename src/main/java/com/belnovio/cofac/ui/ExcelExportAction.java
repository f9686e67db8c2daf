/*
 * An action with only an icon: init sets an empty name, a tooltip and an icon, and doAction leaves
 * the export to the controller's exportExcel.
 */
package com.belnovio.cofac.ui;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

/**
 * Action para exportar el reporte actual a Excel.
 */
public class ExcelExportAction extends DefaultAction {
	final PagedPanel controller;

	protected ExcelExportAction(PagedPanel controller) {
		this.controller = controller;
	}

	protected void init() {
		// The empty name keeps the button to its icon, and the description shows as the tooltip.
		putValue("Name", "");
		putValue("ShortDescription", "Exportar a Excel");
		putValue("SmallIcon", ResourceUtils.getImage("com/famfamfam/silk/page_excel.png"));
	}

	protected void doAction(ActionEvent event) {
		controller.exportExcel();
	}
}
