/*
 * Closes the open cash register through the RestaurantSales panel. isActionEnabled combines four
 * panel conditions, and initialize registers one listener on each of three panel state keys, so
 * the button is re-checked when those states change.
 */
package com.belnovio.cofac.sales.con;

import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import com.belnovio.cofac.accountpicker.BaseAction;

final class CloseCashAction extends BaseAction {

    final RestaurantSales panel;

    CloseCashAction(RestaurantSales panel) {
        super(panel.getView().getFrame());
        this.panel = panel;
    }

    @Override
    public void initialize() {
        setEnabled(isActionEnabled());
        putValue(NAME, "Cerrar Caja");
        putValue(SHORT_DESCRIPTION, "Cerrar la caja en curso");
        putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/accept.png"));
        panel.addStateListener("CAJA_ASIGNADA", new CategoryStateListener(this));
        panel.addStateListener("CAJA_ABIERTA", new CloseCashEnablerListener(this));
        panel.addStateListener("MOVIENDO_MESA", new CalculoNominaController(this));
    }

    @Override
    protected void performAction(ActionEvent action) {
        panel.closeCashRegister();
    }

    @Override
    protected boolean isActionEnabled() {
        // All four must hold: a register is assigned, it is not pre-sale only, it is open, and no
        // table is being moved. A null register short-circuits before isSoloPreventa is called.
        return panel.getCashRegister() != null && !panel.getCashRegister().isSoloPreventa()
            && panel.isCashRegisterOpen() && !panel.isMovingTable();
    }
}
