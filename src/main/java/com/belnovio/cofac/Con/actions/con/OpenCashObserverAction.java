/*
 * Counter-sales action that opens the cash box through openCashBox. It registers itself as an
 * Observer of the screen, and every notification reruns isEnabledAfterAction, so the flag follows
 * whether the screen's session reports active.
 */
package com.belnovio.cofac.Con.actions.con;

import com.belnovio.cofac.ui.LicensedAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

final class OpenCashObserverAction extends LicensedAction implements Observer {
    final CounterSalesScreen owner;

    OpenCashObserverAction(CounterSalesScreen countersalesscreen) {
        super(countersalesscreen.getUpdateBase().getLicense());
        this.owner = countersalesscreen;
    }

    @Override
    public void initialize() {
        setEnabled(isEnabledAfterAction());
        // Registration comes after the first setEnabled, so the state is right even if no
        // notification ever arrives.
        owner.registerObserver(this);
        putValue(NAME, "Abrir Caja");
        putValue(SHORT_DESCRIPTION, "Abre la caja para venta");
        putValue(
                SMALL_ICON, ResourceUtils.getImage(
                "org/freedesktop/tango/16x16/apps/utilities-terminal.png"));
    }

    @Override
    protected boolean isEnabledAfterAction() {
        return owner.getSession().isActive();
    }

    @Override
    protected void perform(ActionEvent actionevent) {
        owner.openCashBox();
    }

    @Override
    public void update(Observable observable, Object obj) {
        // The Observable and the argument are ignored; only the session's current state counts.
        setEnabled(isEnabledAfterAction());
    }
}
