/*
 * Counter-sales action that calls resumeHeldSale and is enabled while the screen's session is
 * active. It registers as an Observer of the screen and recomputes the flag on every notification,
 * ignoring the notification's arguments.
 */
package com.belnovio.cofac.Con.actions.con;

import com.belnovio.cofac.ui.LicensedAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

final class ResumeSaleAction extends LicensedAction implements Observer {
    final CounterSalesScreen owner;

    ResumeSaleAction(CounterSalesScreen countersalesscreen) {
        super(countersalesscreen.getUpdateBase().getLicense());
        this.owner = countersalesscreen;
    }

    @Override
    public void initialize() {
        // Set before registering because update fires only for later changes.
        setEnabled(isEnabledAfterAction());
        owner.registerObserver(this);
        // The F10 text is only part of the label; no key binding is made here.
        putValue(NAME, "F10 - ReanudarVenta");
        putValue(SHORT_DESCRIPTION, "Reanudar venta en espera");
        putValue(
                SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/clock_go.png"));
    }

    @Override
    protected boolean isEnabledAfterAction() {
        return owner.getSession().isActive();
    }

    @Override
    protected void perform(ActionEvent actionevent) {
        owner.resumeHeldSale();
    }

    @Override
    public void update(Observable observable, Object obj) {
        setEnabled(isEnabledAfterAction());
    }
}
