/*
 * Swing action that runs the extraordinary payroll calculation for the savings fund by delegating
 * to calcularCaja. It is enabled only while the license checker reports a license, and it
 * registers itself as an observer so that every notification re-runs that check.
 */
package com.belnovio.cofac.Con.finiquito;

import com.belnovio.cofac.ui.LicensedAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

final class CajaAction extends LicensedAction implements Observer
{
	final PayrollCalculationPanel t;

	CajaAction(PayrollCalculationPanel t) {
		super(t.getLicensedContext().getLicense());
		this.t = t;
	}

	@Override
	protected void initialize() {
		this.setEnabled(this.isEnabledAfterAction());
		// Because the action is registered here, later update calls keep its enabled state in step
		// with the license.
		this.t.registerObserver(this);
		this.putValue("Name", "Caja");
		this.putValue("ShortDescription", "Realizar cálculo de nómina extraordinario para el timbrado de la caja de ahorro");
		this.putValue("SmallIcon", ResourceUtils.getImage("org/freedesktop/tango/16x16/apps/accessories-calculator.png"));
	}

	@Override
	protected boolean isEnabledAfterAction() {
		return this.t.getLicenseChecker().isLicensed();
	}

	@Override
	protected void perform(ActionEvent actionevent) {
		this.t.calcularCaja();
	}

	@Override
	public void update(Observable observable, Object obj) {
		this.setEnabled(this.isEnabledAfterAction());
	}
}
