/*
 * An action with only an icon: it sets an empty name, a tooltip and an icon, and doAction asks the
 * controller to export the current report as PDF.
 */
package com.belnovio.cofac.ui;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

/**
 * Action para exportar el reporte actual a un archivo Pdf.
 */
public class PdfExportAction extends DefaultAction {
	final PagedPanel controller;

	protected PdfExportAction(PagedPanel controller) {
		this.controller = controller;
	}

	protected void init() {
		putValue("Name", "");
		putValue("ShortDescription", "Exportar a PDF");
		putValue("SmallIcon", ResourceUtils.getImage("com/famfamfam/silk/page_white_acrobat.png"));
	}

	/**
	 * All the work happens in the controller's exportPdf.
	 */
	protected void doAction(ActionEvent event) {
		controller.exportPdf();
	}
}
