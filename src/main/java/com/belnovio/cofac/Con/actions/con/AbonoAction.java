/*
 * Runs the counter sales screen's add-payment step and is enabled only while the screen's cash
 * state is open. In initialize it sets its enabled state once and then registers as an observer of
 * the screen. Each later update re-runs that open check.
 */
package com.belnovio.cofac.Con.actions.con;

import com.belnovio.cofac.ui.LicensedAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

final class AbonoAction extends LicensedAction implements Observer {

    final CounterSalesScreen owner;

    AbonoAction(final CounterSalesScreen owner) {
        this.owner = owner;
        // The license passed to the superclass is read from owner. owner is already assigned here,
        // so any override that the superclass constructor calls already sees it.
        super(owner.getUpdateBase().getLicense());
    }

    @Override
    public void initialize() {
        setEnabled(isEnabledAfterAction());
        owner.registerObserver(this);
        putValue(NAME, "<html><b>Ctrl+b</b><br/>+Abono</html>");
        putValue(SHORT_DESCRIPTION, "Crea un nuevo abono");
        putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/coins_add.png"));
    }

    @Override
    protected void perform(final ActionEvent e) {
        owner.addPayment();
    }

    @Override
    protected boolean isEnabledAfterAction() {
        return owner.getCashState().isOpen();
    }

    @Override
    public void update(final Observable o, final Object arg) {
        setEnabled(isEnabledAfterAction());
    }
}
