/*
 * Toolbar action that starts the payroll calculation on its panel; it is licensed, enabled only
 * while the panel's session is active, and checks that state again each time the panel notifies it
 * as an observer.
 */
package com.belnovio.cofac.Con.finiquito;

import com.belnovio.cofac.ui.LicensedAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

final class CalcularNominaAction extends LicensedAction implements Observer {
    final PayrollCalculationPanel controller;

    CalcularNominaAction(PayrollCalculationPanel controller) {
        this.controller = controller;

        super(controller.getApplication().getLicense());
    }

    protected void initialize() {
        // The state is set before registering, so the button is right even if no notification ever
        // arrives; no row selection is needed here.
        setEnabled(isEnabledAfterAction());

        controller.registerObserver(this);

        putValue(Action.NAME, "Nómina");
        putValue(Action.SHORT_DESCRIPTION, "Realizar el cálculo de nómina");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("org/freedesktop/tango/16x16/apps/accessories-calculator.png"));
    }

    protected boolean isEnabledAfterAction() {
        return controller.getSession().isActive();
    }

    protected void perform(ActionEvent e) {
        controller.calcularNomina();
    }

    @Override
    public void update(Observable o, Object arg) {
        setEnabled(isEnabledAfterAction());
    }
}
