/*
 * An action with only an icon: it sets an empty name, a tooltip and an icon, and doAction asks the
 * controller to print the report.
 */
package com.belnovio.cofac.ui;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

/**
 * Action para imprimir el reporte actual.
 */
public class PrintAction extends DefaultAction {
	final PagedPanel controller;

	protected PrintAction(PagedPanel controller) {
		this.controller = controller;
	}

	protected void init() {
		putValue("Name", "");
		putValue("ShortDescription", "Imprimir Reporte");
		putValue("SmallIcon", ResourceUtils.getImage("com/famfamfam/silk/printer.png"));
	}

	/**
	 * All the work happens in the controller's print.
	 */
	protected void doAction(ActionEvent event) {
		controller.print();
	}
}
