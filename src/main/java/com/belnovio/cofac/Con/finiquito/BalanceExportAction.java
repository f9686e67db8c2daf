/*
 * Offers a Swing action whose label and tooltip describe a spreadsheet of per-employee savings
 * balances; running it calls the controller's exportBalances(). Whenever an observed object
 * notifies it, the action recomputes its enabled state from the controller's session readiness.
 */
package com.belnovio.cofac.Con.finiquito;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

class BalanceExportAction extends DefaultAction implements Observer {

    final SavingsMovementReport controller;

    BalanceExportAction(SavingsMovementReport controller) {
        // set before the superclass constructor runs
        this.controller = controller;
        super();
    }

    protected void init() {
        putValue(NAME, "Mostrar Saldos");
        putValue(SHORT_DESCRIPTION, "Exporta a excel un listado con el saldo por empleado en la caja de ahorro");
        putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/page_white_excel.png"));
    }

    @Override
    public boolean checkEnabled() {
        // The session's readiness is the only condition, so update() gives the same result
        // whatever Observable or argument sent the notification.
        return controller.getSession().isReady();
    }

    @Override
    public void update(Observable o, Object arg) {
        setEnabled(checkEnabled());
    }

    public void doAction(ActionEvent evt) {
        controller.exportBalances();
    }
}
