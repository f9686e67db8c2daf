/*
 * Offers the counter-sales cancel command, enabled whenever the screen's session is active. The
 * state is set at initialize and recomputed on each observer notification from the screen.
 */
package com.belnovio.cofac.Con.actions.con;

import com.belnovio.cofac.ui.LicensedAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

final class CancelSaleAction4 extends LicensedAction implements Observer {

    final CounterSalesScreen controller;

    CancelSaleAction4(CounterSalesScreen controller) {
        super(controller.getUpdateBase().getLicense());
        this.controller = controller;
    }


    @Override
    public void initialize() {
        setEnabled(isEnabledAfterAction());
        controller.registerObserver(this);
        putValue(NAME, "Ctrl F12 - Cancelar Venta");
        putValue(SHORT_DESCRIPTION, "Cancelar una venta terminada");
        putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/cancel.png"));
    }

    @Override
    protected void perform(final ActionEvent e) {
        // Passes true only when the Ctrl bit is set in the event modifiers, so a Ctrl-modified
        // trigger gives cancelSale(true) and a plain click gives cancelSale(false).
        controller.cancelSale((e.getModifiers() & ActionEvent.CTRL_MASK) == ActionEvent.CTRL_MASK);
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
