/*
 * An action with only an icon: it sets an empty name, a tooltip and an icon, and doAction asks the
 * controller to zoom in on the report.
 */
package com.belnovio.cofac.ui;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

/**
 * Action para ampliar el tamanio del reporte actual.
 */
public class ZoomInAction extends DefaultAction {
	final PagedPanel controller;

	protected ZoomInAction(PagedPanel controller) {
		this.controller = controller;
	}

	protected void init() {
		putValue("Name", "");
		putValue("ShortDescription", "Acercar");
		putValue("SmallIcon", ResourceUtils.getImage("com/famfamfam/silk/zoom_in.png"));
	}

	/**
	 * All the work happens in the controller's zoomIn.
	 */
	protected void doAction(ActionEvent event) {
		controller.zoomIn();
	}
}
