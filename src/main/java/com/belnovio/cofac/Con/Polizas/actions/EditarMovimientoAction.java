/*
 * Action enabled only while exactly one movement row is selected in the owner's movimientosTable.
 * Each press calls editMovimiento. init computes the first state and adds an
 * EnableOnSelectionListenerPegar, built with this action, to the table's selection model.
 */
package com.belnovio.cofac.Con.Polizas.actions;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

/**
 * Edits the selected movement through the form panel; enabled while exactly one row is selected.
 */
final class EditarMovimientoAction extends DefaultAction {
	final PolizaFormPanel owner;

	EditarMovimientoAction(PolizaFormPanel owner) {
		this.owner=owner;
	}

	@Override
	protected void init() {
		setEnabled(checkEnabled());
		putValue(Action.NAME, "Editar");
		putValue(Action.SHORT_DESCRIPTION, "Editar el movimiento seleccionado");
		putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/table_edit.png"));
		owner.movimientosTable.getSelectionModel().addListSelectionListener(new EnableOnSelectionListenerPegar(this));
	}

	@Override
	protected boolean checkEnabled() {
		// Zero rows, or several rows such as a range of three, disable it.
		return owner.movimientosTable.getSelectedRowCount()==1;
	}

	@Override
	protected void doAction(final ActionEvent e) {
		owner.editMovimiento();
	}
}
