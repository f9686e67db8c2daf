/*
 * An action labelled Agregar that calls NominaPanel.agregarPercepcion on each trigger, with no
 * enable check or listener of its own.
 */
package com.belnovio.cofac.ingreso.ui;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

final class AddPercepcionAction extends DefaultAction {

	final NominaPanel panel;

	AddPercepcionAction(NominaPanel panel) {
		this.panel = panel;
	}

	/**
	 * It uses the same Agregar label and table_add icon as other add actions, so only the tooltip
	 * tells them apart.
	 */
	@Override
	public void init() {
		putValue(Action.NAME, "Agregar");
		putValue(Action.SHORT_DESCRIPTION, "Agregar percepción");
		putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/table_add.png"));
	}

	@Override
	protected void doAction(ActionEvent evt) {
		this.panel.agregarPercepcion();
	}

}
