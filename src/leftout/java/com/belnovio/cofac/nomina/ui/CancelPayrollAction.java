/*
 * Toolbar action that asks the payroll calculation panel to cancel its selected calculation
 * through cancelarCalculo. When init runs, it sets its enabled state from the panel's connection
 * and table selection, then registers a CancelPayrollSelectionListener wrapping this action on the
 * panel under the TABLE_ROW_SELECTION key.
 */
package com.belnovio.cofac.nomina.ui;

import com.belnovio.cofac.accountpicker.BaseAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

final class CancelPayrollAction extends BaseAction {

	private final PayrollCalculationPanel controller;

	CancelPayrollAction(final PayrollCalculationPanel controller) {
		super(controller.getContextHolder().getResources());
		this.controller = controller;
	}

	@Override
	protected void init() {
		this.putValue(Action.NAME, "Cancelar Cálculo");
		this.putValue(Action.SHORT_DESCRIPTION, "Cancelar y eliminar el cálculo de nómina seleccionado (incluidos CFDI's si ya fué timbrado)");
		this.putValue(Action.SMALL_ICON, ResourceUtils.getImage("org/freedesktop/tango/16x16/actions/process-stop.png"));
		this.setEnabled(this.checkEnabled());
		this.controller.addListener("TABLE_ROW_SELECTION", new CancelPayrollSelectionListener(this));
	}

	@Override
	protected boolean checkEnabled() {
		// Enabled only when connected and when exactly one row is selected, so zero or several
		// selected rows both disable it; a null table gives false instead of a
		// NullPointerException.
		return this.controller.getContext().isConnected() && this.controller.getTable() != null && this.controller.getTable().getSelectedRowCount() == 1;
	}

	@Override
	protected void doAction(final ActionEvent e) {
		this.controller.cancelarCalculo();
	}
}
