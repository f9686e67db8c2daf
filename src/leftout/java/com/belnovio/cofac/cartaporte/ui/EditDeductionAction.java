/*
 * Sets up an Editar action for the payroll panel's deductions table, enabled only while exactly
 * one deduction row is selected.
 */
package com.belnovio.cofac.cartaporte.ui;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

final class EditDeductionAction extends DefaultAction {
	final IngresoNominaPanel owner;
	EditDeductionAction(IngresoNominaPanel owner) {
		this.owner=owner;		
	}
	public void init() {
		// The enabled state is set here from the current selection; the listener below is handed
		// this action for later changes.
		setEnabled(checkEnabled());		
        putValue(Action.NAME, "Editar");
        putValue(Action.SHORT_DESCRIPTION, "Modificar la información de la deducción");        
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/table_edit.png"));
        owner.deduccionesTable.getSelectionModel().addListSelectionListener(new RowSelectionEnabler(this));
	}

	@Override
	protected void doAction(ActionEvent e) {
       owner.buscarProductoPorDescripcion();		
	}

	@Override
	protected boolean checkEnabled() {
		// Requiring exactly one row means selecting two or more rows disables editing, while the
		// delete action stays enabled for them.
		return owner.deduccionesTable.getSelectedRowCount()==1;
	}
}
