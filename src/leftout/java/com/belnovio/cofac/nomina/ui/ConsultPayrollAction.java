/*
 * Action that opens the detail view of the payroll calculation selected in the panel, through
 * verDetalleCalculo. It recomputes its enabled state in two ways: the panel's Observable
 * notifications reach update, and a ConsultPayrollSelectionListener is registered on the panel
 * under the TABLE_ROW_SELECTION key.
 */
package com.belnovio.cofac.nomina.ui;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

final class ConsultPayrollAction extends DefaultAction implements Observer {

	private final PayrollCalculationPanel controller;

	ConsultPayrollAction(final PayrollCalculationPanel controller) {
		this.controller = controller;
	}

	protected void init() {
		// The enabled state is computed before the observer is registered, so the action starts
		// out matching the current connection and selection.
		this.setEnabled(this.checkEnabled());
		this.controller.addObserver(this);
		this.putValue(Action.NAME, "Consultar");
		this.putValue(Action.SHORT_DESCRIPTION, "Consultar el cálculo de nómina");
		this.putValue(Action.SMALL_ICON, ResourceUtils.getImage("org/freedesktop/tango/16x16/actions/edit-select-all.png"));
		this.controller.addListener("TABLE_ROW_SELECTION", new ConsultPayrollSelectionListener(this));
	}

	@Override
	protected boolean checkEnabled() {
		// Requires a connection and exactly one selected row; a null table yields false.
		return this.controller.getContext().isConnected() && this.controller.getTable() != null && this.controller.getTable().getSelectedRowCount() == 1;
	}

	@Override
	protected void doAction(final ActionEvent e) {
		this.controller.verDetalleCalculo();
	}

	@Override
	public void update(final Observable o, final Object arg) {
		this.setEnabled(this.checkEnabled());
	}
}
