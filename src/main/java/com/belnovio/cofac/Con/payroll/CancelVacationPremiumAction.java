/*
 * Delete action for vacation premium payments shown in the dialog's primaTable; it asks the dialog
 * to delete the selected payments. It is enabled only for employees with status Alta and only
 * while rows are selected.
 */
package com.belnovio.cofac.Con.payroll;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

class CancelVacationPremiumAction extends DefaultAction {
	final VacationDialog dialog;
	
	CancelVacationPremiumAction(VacationDialog dialog) {
		// the owner is set before the superclass constructor runs
		this.dialog = dialog;
		super();
	}
	
	/**
	 * Registers a selection listener on primaTable so the enabled state is re-evaluated whenever
	 * the selection changes.
	 */
	protected void init() {
		setEnabled(checkEnabled());
		putValue(NAME,"Eliminar");
		putValue(SHORT_DESCRIPTION, "Cancela el pago de la prima vacional");
		putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/calendar_delete.png"));
		dialog.primaTable.getSelectionModel().addListSelectionListener(new SelectionEnabledListener3(this));
	}

	@Override
	protected boolean checkEnabled() {
		// "Alta" is compared exactly, so null or any other status disables the action.
		return "Alta".equals(dialog.employee.getStatus()) && dialog.primaTable.getSelectedRowCount() > 0;
	}

	@Override
	public void doAction(ActionEvent e) {
		dialog.deletePrimaPayments();
	}
	
}
