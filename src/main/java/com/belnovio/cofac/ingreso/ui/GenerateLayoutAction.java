/*
 * Swing action labelled "Layout" that hands all its work to the IngresoPanel it was built with,
 * calling that panel's exportarPartidas when fired. Its init sets only the name, tooltip and icon.
 */
package com.belnovio.cofac.ingreso.ui;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

final class GenerateLayoutAction extends DefaultAction {

	/**
	 * Set once in the constructor; doAction relies on it being non-null.
	 */
	final IngresoPanel panel;

	GenerateLayoutAction(IngresoPanel panel) {
		this.panel = panel;
	}

	@Override
	public void init() {
		putValue(Action.NAME, "Layout");
		putValue(Action.SHORT_DESCRIPTION, "Genera una plantilla en excel para la importación");
		putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/layout.png"));
	}

	@Override
	protected void doAction(ActionEvent evt) {
		// Produces the Excel template that serves as the layout for importing partidas.
		this.panel.exportarPartidas();
	}

}
