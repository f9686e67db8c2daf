/*
 * Defines an "Eliminar" action that calls owner.deleteMovimientos on the movements table of a
 * PolizaFormPanel. It is enabled whenever at least one row is selected, and init registers a
 * listener on the table's selection model.
 */
package com.belnovio.cofac.Con.Polizas.actions;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

final class DeleteMovementAction extends DefaultAction {
	final PolizaFormPanel owner;

	DeleteMovementAction(PolizaFormPanel owner) {
		this.owner=owner;
	}

	@Override
	protected void init() {
		setEnabled(checkEnabled());
		putValue(Action.NAME, "Eliminar");
		putValue(Action.SHORT_DESCRIPTION, "Eliminar movimiento seleccionado");
		putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/table_delete.png"));
		owner.movimientosTable.getSelectionModel().addListSelectionListener(new ItemSelectionListener(this));
	}

	@Override
	protected boolean checkEnabled() {
		// Unlike the copy action, this check ignores the form's mode and looks only at the
		// selected row count.
		return owner.movimientosTable.getSelectedRowCount()>0;
	}

	@Override
	protected void doAction(final ActionEvent e) {
		owner.deleteMovimientos();
	}
}
