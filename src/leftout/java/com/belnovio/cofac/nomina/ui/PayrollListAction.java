/*
 * Action labelled "Raya" that asks the payroll calculation panel to run
 * generarReporteRegistroPatronal. Its enabled state is computed at init, again on each Observable
 * update from the panel, and through a PayrollListSelectionListener registered under
 * TABLE_ROW_SELECTION.
 */
package com.belnovio.cofac.nomina.ui;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

final class PayrollListAction extends DefaultAction implements Observer {

	private final PayrollCalculationPanel controller;

	PayrollListAction(final PayrollCalculationPanel controller) {
		this.controller = controller;
	}

	protected void init() {
		this.setEnabled(this.checkEnabled());
		this.controller.addObserver(this);
		this.putValue(Action.NAME, "Raya");
		this.putValue(Action.SHORT_DESCRIPTION, "Generar lista de raya");
		this.putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/application_split.png"));
		this.controller.addListener("TABLE_ROW_SELECTION", new PayrollListSelectionListener(this));
	}

	@Override
	protected boolean checkEnabled() {
		// Requires a connection and exactly one selected row; a missing table yields false instead
		// of a NullPointerException.
		return this.controller.getContext().isConnected() && this.controller.getTable() != null && this.controller.getTable().getSelectedRowCount() == 1;
	}

	@Override
	protected void doAction(final ActionEvent e) {
		this.controller.generarReporteRegistroPatronal();
	}

	@Override
	public void update(final Observable o, final Object arg) {
		this.setEnabled(this.checkEnabled());
	}
}
