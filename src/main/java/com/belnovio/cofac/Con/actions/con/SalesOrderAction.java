/*
 * Offers the command that calls the screen's addServiceOrder, enabled whenever the session is
 * active. The state is recomputed at initialize, on each observer notification from the screen,
 * and through a ButtonStateListener added under "TABLE_ROW_SELECTION".
 */
package com.belnovio.cofac.Con.actions.con;

import com.belnovio.cofac.ui.LicensedAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

final class SalesOrderAction extends LicensedAction implements Observer {

    final CounterSalesScreen controller;

    SalesOrderAction(CounterSalesScreen controller) {
        super(controller.getUpdateBase().getLicense());
        this.controller = controller;
    }


    @Override
    public void initialize() {
        setEnabled(isEnabledAfterAction());
        controller.registerObserver(this);
        putValue(NAME, "Ctrl F2 - Agregar Orden S.");
        putValue(SHORT_DESCRIPTION, "Crear una venta de mostrador de una orden de servicio");
        putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/calculator_add.png"));
        controller.addListener("TABLE_ROW_SELECTION", new ButtonStateListener(this));
    }

    @Override
    protected void perform(final ActionEvent e) {
        controller.addServiceOrder();
    }

    @Override
    protected boolean isEnabledAfterAction() {
        // Ignores the sales table, so the result changes only when the session's active flag
        // changes.
        return controller.getSession().isActive();
    }

    @Override
    public void update(final Observable o, final Object obj) {
        setEnabled(isEnabledAfterAction());
    }
}
