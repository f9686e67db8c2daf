/*
 * Licensed toolbar action that starts the indemnization or separation calculation for an employee
 * through the panel's addIndemnizacion. Its enabled flag depends only on whether the session is
 * enabled. It registers itself as an observer of the panel so that each notification re-evaluates
 * that flag.
 */
package com.belnovio.cofac.Con.finiquito;

import com.belnovio.cofac.ui.LicensedAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

public class IndemnizationCalcAction extends LicensedAction implements Observer {

	final IndemnizacionView panel;

	IndemnizationCalcAction(final IndemnizacionView panel) {
		super(panel.getLicenseContext().getLicense());
		this.panel = panel;
	}

	@Override
	protected void initialize() {
		// The initial state is set from the session before observing the panel; after this, only
		// update calls change it.
		this.setEnabled(isEnabledAfterAction());
		this.panel.registerObserver(this);

		this.putValue(NAME, "Calcular Indemnización");
		this.putValue(SHORT_DESCRIPTION, "Realiza el cálculo de indemnización/separación del empleado");
		this.putValue(SMALL_ICON, ResourceUtils.getImage("org/freedesktop/tango/16x16/apps/accessories-calculator.png"));
	}

	@Override
	protected boolean isEnabledAfterAction() {
		// Table selection plays no part here, so the action stays available with no row selected
		// as long as the session is enabled.
		return this.panel.getSessionContext().isEnabled();
	}

	@Override
	protected void perform(final ActionEvent e) {
		this.panel.addIndemnizacion();
	}

	@Override
	public void update(final Observable o, final Object arg) {
		this.setEnabled(isEnabledAfterAction());
	}

}
