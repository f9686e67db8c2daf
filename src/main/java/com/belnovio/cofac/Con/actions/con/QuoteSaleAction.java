/*
 * Offers the command that calls the screen's addQuote, enabled whenever the session is active. The
 * state is recomputed at initialize, on observer notifications from the screen, and through a
 * ToolbarStateListener added under "TABLE_ROW_SELECTION".
 */
package com.belnovio.cofac.Con.actions.con;

import com.belnovio.cofac.ui.LicensedAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

final class QuoteSaleAction extends LicensedAction implements Observer {

    final CounterSalesScreen controller;

    QuoteSaleAction(CounterSalesScreen controller) {
        super(controller.getUpdateBase().getLicense());
        this.controller = controller;
    }


    @Override
    public void initialize() {
        setEnabled(isEnabledAfterAction());
        controller.registerObserver(this);
        putValue(NAME, "Alt F2 - Agregar Cotización");
        putValue(SHORT_DESCRIPTION, "Crear una venta de mostrador de una cotización");
        putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/calculator_add.png"));
        controller.addListener("TABLE_ROW_SELECTION", new ToolbarStateListener(this));
    }

    @Override
    protected void perform(final ActionEvent e) {
        controller.addQuote();
    }

    @Override
    protected boolean isEnabledAfterAction() {
        // Depends only on the session, so row selections never change the result.
        return controller.getSession().isActive();
    }

    @Override
    public void update(final Observable o, final Object obj) {
        setEnabled(isEnabledAfterAction());
    }
}
