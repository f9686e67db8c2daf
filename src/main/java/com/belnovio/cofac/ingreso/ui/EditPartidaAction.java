/*
 * Edit action bound to a payroll panel's perceptions table: it is enabled only while exactly one
 * row is selected, a selection listener registered in init keeps that state current, and
 * triggering it calls the owner's addPartidaVacia.
 */
package com.belnovio.cofac.ingreso.ui;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

final class EditPartidaAction extends DefaultAction {
	final NominaPanel owner;

	EditPartidaAction(NominaPanel owner) {
		this.owner = owner;
	}

	@Override
	public void init() {
		// Sets the initial state before the listener is attached, so it is correct even before the
		// first selection change.
		setEnabled(checkEnabled());
		putValue(NAME, "Editar");
		putValue(SHORT_DESCRIPTION, "Modificar la información de la percepción");
		putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/table_edit.png"));
		owner.perceptionsTable.getSelectionModel().addListSelectionListener(new SelectionEnableListener6(this));
	}

	@Override
	protected void doAction(ActionEvent ev) {
		owner.addPartidaVacia();
	}

	@Override
	protected boolean checkEnabled() {
		return owner.perceptionsTable.getSelectedRowCount() == 1;
	}
}
