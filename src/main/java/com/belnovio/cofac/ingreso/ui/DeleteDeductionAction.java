/*
 * "Eliminar" action for the NominaPanel deductions table, enabled while at least one row is
 * selected. init sets the starting state from checkEnabled, then subscribes a
 * SelectionEnableListener3 to the table's selection model. Running the action delegates to
 * owner.editarEntidadIne.
 */
package com.belnovio.cofac.ingreso.ui;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

final class DeleteDeductionAction extends DefaultAction {

	final NominaPanel owner;

	DeleteDeductionAction(NominaPanel owner) {
		super();
		this.owner = owner;
	}

	@Override
	public void init() {
		setEnabled(checkEnabled());
		putValue(Action.NAME, "Eliminar");
		putValue(Action.SHORT_DESCRIPTION, "Quitar la deducción seleccionada");
		putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/table_delete.png"));
		owner.deductionsTable.getSelectionModel().addListSelectionListener(new SelectionEnableListener3(this));
	}

	@Override
	protected void doAction(ActionEvent evt) {
		owner.editarEntidadIne();
	}

	@Override
	protected boolean checkEnabled() {
		return owner.deductionsTable.getSelectedRowCount() > 0;
	}

}
