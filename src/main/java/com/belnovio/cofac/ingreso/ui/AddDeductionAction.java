/*
 * Swing action labelled "Agregar" with a table-add icon. Its init only sets the name, tooltip and
 * icon, and running it calls the owning NominaPanel's eliminarPartidas.
 */
package com.belnovio.cofac.ingreso.ui;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

final class AddDeductionAction extends DefaultAction {

	final NominaPanel owner;

	AddDeductionAction(NominaPanel owner) {
		super();
		this.owner = owner;
	}

	public void init() {
		putValue(Action.NAME, "Agregar");
		putValue(Action.SHORT_DESCRIPTION, "Agregar deducción");
		putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/table_add.png"));
	}

	/**
	 * init never calls setEnabled or attaches a listener, so nothing here ties the action's
	 * availability to a selection.
	 */
	protected void doAction(ActionEvent evt) {
		owner.eliminarPartidas();
	}
}
