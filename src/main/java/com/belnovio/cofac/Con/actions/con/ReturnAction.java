/*
 * Binds the screen's return-of-goods step to a licensed Swing action. It takes its license from
 * the screen at construction, and its enabled state is set once in initialize() and then on each
 * screen notification.
 */
package com.belnovio.cofac.Con.actions.con;

import com.belnovio.cofac.ui.LicensedAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

/**
 * Starts an exchange or return of goods. Its enabled state follows only the open cash cut and is
 * refreshed only through observer notifications.
 */
final class ReturnAction extends LicensedAction implements Observer {

    final CounterSalesScreen controller;

    ReturnAction(CounterSalesScreen controller) {
        // The license is read from the screen's update base, so that must be available before the
        // action is built.
        super(controller.getUpdateBase().getLicense());
        this.controller = controller;
    }


    @Override
    public void initialize() {
        // Set before registering, so the action matches the session state even before any
        // notification arrives.
        setEnabled(isEnabledAfterAction());
        controller.registerObserver(this);
        putValue(NAME, "F8 - Devolución");
        putValue(SHORT_DESCRIPTION, "Realizar cambio o devolución de mercancia");
        putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/arrow_refresh.png"));
    }

    @Override
    protected void perform(final ActionEvent e) {
        controller.returnSale();
    }

    @Override
    protected boolean isEnabledAfterAction() {
        return controller.getSession().isActive();
    }

    @Override
    public void update(final Observable o, final Object obj) {
        // Both arguments are ignored; any notification simply re-reads whether the session is
        // active.
        setEnabled(isEnabledAfterAction());
    }
}
