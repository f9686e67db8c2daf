/*
 * Opens the cash register for sales through the RestaurantSales owner. initialize attaches three
 * listeners, each built with this action, to the owner's CAJA_ASIGNADA, CAJA_ABIERTA and
 * MOVIENDO_MESA states.
 */
package com.belnovio.cofac.sales.con;

import com.belnovio.cofac.accountpicker.BaseAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

final class OpenCashRegisterAction extends BaseAction {
    final RestaurantSales owner;

    OpenCashRegisterAction(RestaurantSales aOwner) {
        super(aOwner.getController().getParentComponent());
        owner = aOwner;
    }

    @Override
    public void initialize() {
        setEnabled(isActionEnabled());
        putValue(Action.NAME, "Abrir Caja");
        putValue(Action.SHORT_DESCRIPTION, "Abre la caja para venta");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("org/freedesktop/tango/16x16/apps/utilities-terminal.png"));
        owner.addStateListener("CAJA_ASIGNADA", new TableEnablerListener(this));
        owner.addStateListener("CAJA_ABIERTA", new CashOpenedListener(this));
        owner.addStateListener("MOVIENDO_MESA", new ActionPropertyListener(this));
    }

    @Override
    protected void performAction(ActionEvent e) {
        owner.openCashRegister();
    }

    @Override
    protected boolean isActionEnabled() {
        // Enabled only when a register is assigned, it is not pre-sale only, it is not yet open
        // and no table is being moved. For example, an assigned, closed, normal register stays
        // disabled while a table move is in progress.
        return owner.getCashRegister() != null
                && !owner.getCashRegister().isSoloPreventa() && !owner.isCashRegisterOpen() && !owner.isMovingTable();
    }
}
