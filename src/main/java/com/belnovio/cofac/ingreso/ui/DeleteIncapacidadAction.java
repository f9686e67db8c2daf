/*
 * "Eliminar" action for the NominaPanel incapacities table that calls owner.removeIncapacities.
 * init takes the starting enabled state from checkEnabled and attaches a SelectionEnableListener4
 * to the table's selection model, so selection changes reach it.
 */
package com.belnovio.cofac.ingreso.ui;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

final class DeleteIncapacidadAction extends DefaultAction {

	final NominaPanel owner;

	DeleteIncapacidadAction(NominaPanel owner) {
		super();
		this.owner = owner;
	}

	@Override
	public void init() {
		setEnabled(checkEnabled());
		putValue(Action.NAME, "Eliminar");
		putValue(Action.SHORT_DESCRIPTION, "Quitar la incapacidad seleccionada");
		putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/table_delete.png"));
		owner.incapacitiesTable.getSelectionModel().addListSelectionListener(new SelectionEnableListener4(this));
	}

	@Override
	protected void doAction(ActionEvent evt) {
		owner.removeIncapacities();
	}

	@Override
	protected boolean checkEnabled() {
		return owner.incapacitiesTable.getSelectedRowCount() > 0;
	}
}
