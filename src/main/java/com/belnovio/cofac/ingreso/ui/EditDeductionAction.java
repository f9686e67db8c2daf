/*
 * "Editar" action for the NominaPanel deductions table that calls owner.agregarEntidadIne. init
 * sets the starting enabled state and attaches a SelectionEnableListener to the table's selection
 * model.
 */
package com.belnovio.cofac.ingreso.ui;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

final class EditDeductionAction extends DefaultAction {

	final NominaPanel owner;

	EditDeductionAction(NominaPanel owner) {
		super();
		this.owner = owner;
	}

	@Override
	public void init() {
		setEnabled(checkEnabled());
		putValue(Action.NAME, "Editar");
		putValue(Action.SHORT_DESCRIPTION, "Modificar la información de la deducción");
		putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/table_edit.png"));
		owner.deductionsTable.getSelectionModel().addListSelectionListener(new SelectionEnableListener(this));
	}

	@Override
	protected void doAction(ActionEvent evt) {
		owner.agregarEntidadIne();
	}

	@Override
	protected boolean checkEnabled() {
		return owner.deductionsTable.getSelectedRowCount() == 1;
	}

}
