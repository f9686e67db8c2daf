/*
 * Sets up an Eliminar action for the payroll panel's deductions table, whose enabled state depends
 * on whether any deduction row is selected.
 */
package com.belnovio.cofac.cartaporte.ui;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

final class DeleteDeductionAction extends DefaultAction {
	final IngresoNominaPanel owner;
	DeleteDeductionAction(IngresoNominaPanel owner) {
		this.owner=owner;
	}
	public void init() {
		// The enabled state is computed here once from the current selection; the listener
		// registered below is handed this action for later selection changes.
		setEnabled(checkEnabled());		
        putValue(Action.NAME, "Eliminar");
        putValue(Action.SHORT_DESCRIPTION, "Quitar la deducción seleccionada");        
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/table_delete.png"));
        owner.deduccionesTable.getSelectionModel().addListSelectionListener(new EnableOnSelectionListener(this));
	}

	@Override
	protected void doAction(ActionEvent e) {
		owner.buscarProductoRapido();
	}

	@Override
	protected boolean checkEnabled() {
		// Greater than zero accepts one or several selected rows, unlike the edit action, which
		// needs exactly one.
		return owner.deduccionesTable.getSelectedRowCount()>0;
	}
}
