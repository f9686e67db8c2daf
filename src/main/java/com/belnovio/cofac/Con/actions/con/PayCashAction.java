/*
 * Finishes a counter sale as a cash payment through the screen's payCash, and is enabled only
 * while the cash state is open. It sets enablement once in initialize, then observes the screen
 * and re-checks on each update.
 */
package com.belnovio.cofac.Con.actions.con;

import com.belnovio.cofac.ui.LicensedAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

final class PayCashAction extends LicensedAction implements Observer {

    final CounterSalesScreen owner;

    PayCashAction(final CounterSalesScreen owner) {
        this.owner = owner;
        super(owner.getUpdateBase().getLicense());
    }

    @Override
    public void initialize() {
        setEnabled(isEnabledAfterAction());
        // Registered after the first setEnabled, so the initial state does not depend on receiving
        // a notification.
        owner.registerObserver(this);
        putValue(NAME, "F5 - Pagar de Contado");
        putValue(SHORT_DESCRIPTION, "Terminar la venta e indicar la información de pago");
        putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/money_dollar.png"));
    }

    @Override
    protected void perform(final ActionEvent e) {
        owner.payCash();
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
