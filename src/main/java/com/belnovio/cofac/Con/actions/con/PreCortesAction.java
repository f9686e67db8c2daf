/*
 * Counter-sales action that runs printPreCut on the screen and is enabled while the screen's
 * session is active. It observes the screen and recomputes its flag on every notification. Unlike
 * PrecortesAction, it does not look at any cash box.
 */
package com.belnovio.cofac.Con.actions.con;

import com.belnovio.cofac.ui.LicensedAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

final class PreCortesAction extends LicensedAction implements Observer {

    final CounterSalesScreen owner;

    PreCortesAction(CounterSalesScreen countersalesscreen) {
        super(countersalesscreen.getUpdateBase().getLicense());
        this.owner = countersalesscreen;
    }

    @Override
    public void initialize() {
        // The initial state is computed before registering, since update runs only for later
        // notifications.
        setEnabled(isEnabledAfterAction());
        owner.registerObserver(this);
        putValue(NAME, "PreCortes");
        putValue(SHORT_DESCRIPTION, "Muestra el listado de precortes del turno");
        putValue(
                SMALL_ICON, ResourceUtils.getImage(
                "org/freedesktop/tango/16x16/actions/appointment-new.png"));
    }

    @Override
    protected boolean isEnabledAfterAction() {
        return owner.getSession().isActive();
    }

    @Override
    protected void perform(ActionEvent actionevent) {
        owner.printPreCut();
    }

    @Override
    public void update(Observable observable, Object obj) {
        setEnabled(isEnabledAfterAction());
    }
}
