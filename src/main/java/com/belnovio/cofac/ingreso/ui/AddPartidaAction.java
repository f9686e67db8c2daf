/*
 * An action labelled Agregar that asks the IngresoPanel to add an empty partida, with no check of
 * its own before the call.
 */
package com.belnovio.cofac.ingreso.ui;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

public final class AddPartidaAction extends DefaultAction {

	final IngresoPanel panel;

	protected AddPartidaAction(IngresoPanel panel) {
		this.panel = panel;
	}

	@Override
	public void init() {
		putValue(Action.NAME, "Agregar");
		putValue(Action.SHORT_DESCRIPTION, "Agregar nueva partida");
		putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/page_white_add.png"));
	}

	/**
	 * The event is not read, so the panel alone decides where the empty row goes and what it
	 * holds.
	 */
	@Override
	protected void doAction(ActionEvent evt) {
		this.panel.addPartidaVacia();
	}

}
