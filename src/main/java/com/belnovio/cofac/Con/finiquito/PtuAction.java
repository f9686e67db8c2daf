/*
 * Swing action that runs the panel's PTU calculation and is enabled only while the panel's license
 * status reports licensed. Initialization sets the first enabled state, subscribes to the panel as
 * an observer, and sets the name, tooltip and icon; each later panel notification repeats the
 * license check.
 */
package com.belnovio.cofac.Con.finiquito;

import com.belnovio.common.util.ResourceUtils;
import com.belnovio.cofac.ui.LicensedAction;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

/**
 * Stays enabled only while the owner's license is in force, and re-checks that
 * state on every notification from the owner.
 */
final class PtuAction extends LicensedAction implements Observer {

    PtuAction(final PayrollCalculationPanel owner) {
	super(owner.getContext().getLicense());
	this.owner = owner;
    }

    @Override
    protected void initialize() {
	setEnabled(isEnabledAfterAction());
	// Registering after the first setEnabled call means the enabled state is already set before
	// any panel notification can arrive.
	this.owner.registerObserver(this);
	putValue(Action.NAME, "PTU");
	putValue(Action.SHORT_DESCRIPTION,
		"Realizar el c\u00e1lculo de PTU (Periodo 70)");
	putValue(
		Action.SMALL_ICON,
		ResourceUtils
			.getImage("org/freedesktop/tango/16x16/apps/accessories-calculator.png"));
    }

    @Override
    protected boolean isEnabledAfterAction() {
	return this.owner.getLicenseStatus().isLicensed();
    }

    @Override
    protected void perform(ActionEvent e) {
	this.owner.calcularPtu();
    }

    @Override
    public void update(Observable o, Object arg1) {
	setEnabled(isEnabledAfterAction());
    }

    final PayrollCalculationPanel owner;

}
