/*
 * Offers the command that calls the screen's loadOtherSales, enabled whenever the session is
 * active. The state is recomputed at initialize, on observer notifications from the screen, and
 * through a MenuStateListener added under "TABLE_ROW_SELECTION".
 */
package com.belnovio.cofac.Con.actions.con;

import com.belnovio.cofac.ui.LicensedAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

final class RemissionAction extends LicensedAction implements Observer {

    final CounterSalesScreen controller;

    RemissionAction(CounterSalesScreen controller) {
        super(controller.getUpdateBase().getLicense());
        this.controller = controller;
    }


    @Override
    public void initialize() {
        setEnabled(isEnabledAfterAction());
        controller.registerObserver(this);
        putValue(NAME, "F2 - Agregar Remisión");
        putValue(SHORT_DESCRIPTION, "Agregar a la venta en proceso una remisión");
        putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/calculator_add.png"));
        controller.addListener("TABLE_ROW_SELECTION", new MenuStateListener(this));
    }

    @Override
    protected void perform(final ActionEvent e) {
        controller.loadOtherSales();
    }

    @Override
    protected boolean isEnabledAfterAction() {
        // Looks only at the session, so a row-selection event recomputes the same value.
        return controller.getSession().isActive();
    }

    @Override
    public void update(final Observable o, final Object obj) {
        setEnabled(isEnabledAfterAction());
    }
}
