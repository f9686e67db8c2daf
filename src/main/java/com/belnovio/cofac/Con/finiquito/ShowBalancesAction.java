/*
 * Action that asks SavingsFundMovementsPanel to export each employee's savings-fund balance. It is
 * enabled whenever the panel's session is ready and does not depend on the table selection. init
 * only sets the display values, update recomputes the enabled state on notifications, and doAction
 * delegates to exportBalances.
 */
package com.belnovio.cofac.Con.finiquito;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

class ShowBalancesAction extends DefaultAction implements Observer {

    final SavingsFundMovementsPanel controller;

    ShowBalancesAction(SavingsFundMovementsPanel ux) {
        this.controller = ux;
    }

    protected void init() {
        putValue(NAME, "Mostrar Saldos");
        putValue(SHORT_DESCRIPTION, "Exporta a excel un listado con el saldo por empleado en el fondo de ahorro");
        putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/page_white_excel.png"));
    }

    @Override
    public boolean checkEnabled() {
        return controller.getSession().isReady();
    }

    @Override
    public void update(Observable o, Object arg) {
        setEnabled(checkEnabled());
    }

    public void doAction(ActionEvent e) {
        controller.exportBalances();
    }

}
