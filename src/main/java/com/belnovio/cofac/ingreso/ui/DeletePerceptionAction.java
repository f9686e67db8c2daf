/*
 * "Eliminar" action bound to the NominaPanel perceptions table; running it calls
 * owner.buscarProducto. init evaluates checkEnabled for the starting state and registers a
 * SelectionEnableListener2 on the table's selection model.
 */
package com.belnovio.cofac.ingreso.ui;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

final class DeletePerceptionAction extends DefaultAction {

	final NominaPanel owner;

	DeletePerceptionAction(NominaPanel owner) {
		super();
		this.owner = owner;
	}

	@Override
	public void init() {
		setEnabled(checkEnabled());
		putValue(Action.NAME, "Eliminar");
		putValue(Action.SHORT_DESCRIPTION, "Quitar la percepción seleccionada");
		putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/table_delete.png"));
		owner.perceptionsTable.getSelectionModel().addListSelectionListener(new SelectionEnableListener2(this));
	}

	@Override
	protected void doAction(ActionEvent evt) {
		owner.buscarProducto();
	}

	@Override
	protected boolean checkEnabled() {
		return owner.perceptionsTable.getSelectedRowCount() > 0;
	}

}
