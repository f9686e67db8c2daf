/*
 * Offers the command that calls the screen's putOnHold, enabled whenever the session is active.
 * Registering as an observer of the screen lets every notification recompute that state. No
 * row-selection listener is added, because the condition ignores the table.
 */
package com.belnovio.cofac.Con.actions.con;

import com.belnovio.cofac.ui.LicensedAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

final class HoldSaleAction extends LicensedAction implements Observer {

    final CounterSalesScreen controller;

    HoldSaleAction(CounterSalesScreen controller) {
        super(controller.getUpdateBase().getLicense());
        this.controller = controller;
    }


    @Override
    public void initialize() {
        // Computed before registration, so the initial state is correct before any notification.
        setEnabled(isEnabledAfterAction());
        controller.registerObserver(this);
        putValue(NAME, "F9 - Poner en Espera");
        putValue(SHORT_DESCRIPTION, "Poner la venta actual en espera");
        putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/clock.png"));
    }

    @Override
    protected void perform(final ActionEvent e) {
        controller.putOnHold();
    }

    @Override
    protected boolean isEnabledAfterAction() {
        return controller.getSession().isActive();
    }

    @Override
    public void update(final Observable o, final Object obj) {
        setEnabled(isEnabledAfterAction());
    }
}
