/*
 * Licensed action for the proportional annual ISR calculation. Its enabled state is computed once
 * in initialize from the session context alone. It registers no observer or selection listener of
 * its own.
 */
package com.belnovio.cofac.Con.finiquito;

import com.belnovio.cofac.ui.LicensedAction;

import java.awt.event.ActionEvent;

/**
 * Triggers the proportional annual calculation through calculateProportional.
 */
class ProportionalCalcAction extends LicensedAction {
	final AnnualPayrollCalculationPanel panel;

	ProportionalCalcAction(final AnnualPayrollCalculationPanel panel) {
		super(panel.getLicenseContext().getLicense());
		this.panel = panel;

	}

	@Override
	protected void initialize() {
		this.setEnabled(isEnabledAfterAction());

		this.putValue(NAME, "Cálculo Proporcional (a la última fecha de pago de nómina)");
		this.putValue(SHORT_DESCRIPTION, "Realizar cálculo anual de ISR tomando la tarifa anual proporcional");
	}

	@Override
	protected boolean isEnabledAfterAction() {
		// No row selection is needed; the calculation is not tied to the selected rows here.
		return this.panel.getSessionContext().isEnabled();
	}

	@Override
	public void perform(final ActionEvent e) {
		this.panel.calculateProportional();
	}
}
