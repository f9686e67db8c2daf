/*
 * Counter-sales action that finishes the sale as a cash payment by calling payCash. As a sale
 * observer it recomputes its enabled state on each notification, and it is enabled only while the
 * panel's session is active.
 */
package com.belnovio.cofac.sales.con;

import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import com.belnovio.cofac.accountpicker.BaseAction;

final class PayCashAction2 extends BaseAction implements Observer {
    final CounterSales panel;

    PayCashAction2(CounterSales panel) {
        super(panel.getView().getFrame());
        this.panel = panel;
    }

    @Override
    public void initialize() {
        // Initial state is set here because update only runs after the first notification.
        setEnabled(isActionEnabled());
        panel.addSaleObserver(this);
        putValue(NAME, "F5 - Pagar de Contado");
        putValue(SHORT_DESCRIPTION, "Terminar la venta e indicar la información de pago");
        putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/money_dollar.png"));
    }

    @Override
    protected void performAction(ActionEvent action) {
        panel.payCash();
    }
    
    @Override
    protected boolean isActionEnabled() {
        return panel.getSession().isActive();
    }

    @Override
    public void update(Observable o, Object arg) {
        setEnabled(isActionEnabled());
    }
}
