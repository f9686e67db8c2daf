/*
 * An action with only an icon: it sets an empty name, a tooltip and an icon, and doAction asks the
 * controller to fit the report to the page width.
 */
package com.belnovio.cofac.ui;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

/**
 * Action para ajustar el reporte actual al ancho de la hoja.
 */
public class PageWidthAction extends DefaultAction {
	final PagedPanel controller;

	protected PageWidthAction(PagedPanel controller) {
		this.controller = controller;
	}

	protected void init() {
		putValue("Name", "");
		putValue("ShortDescription", "Ancho de Página");
		putValue("SmallIcon", ResourceUtils.getImage("org/freedesktop/tango/16x16/actions/mail-send-receive.png"));
	}

	/**
	 * All the work happens in the controller's fitPageWidth.
	 */
	protected void doAction(ActionEvent event) {
		controller.fitPageWidth();
	}
}
