/*
 * Licensed action that asks the RestaurantSalesPanel to close its current caja. Its enabled flag
 * comes from isEnabledAfterAction. That value is set once at initialize, and listeners tied to
 * this action are registered on the panel's CAJA_ASIGNADA, CAJA_ABIERTA and MOVIENDO_MESA events.
 */
package com.belnovio.cofac.Con.actions.con;

import com.belnovio.cofac.ui.LicensedAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

final class CloseCashAction2 extends LicensedAction {

    final RestaurantSalesPanel controller;

    CloseCashAction2(RestaurantSalesPanel controller) {
        super(controller.getUpdateBase().getLicense());
        this.controller = controller;
    }

    @Override
    public void initialize() {
        // The flag is computed before any listener is attached, so the button starts in the right
        // state even if none of the three events ever fires.
        setEnabled(isEnabledAfterAction());
        putValue(Action.NAME, "Cerrar Caja");
        putValue(Action.SHORT_DESCRIPTION, "Cerrar la caja en curso");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/accept.png"));
        controller.addListener("CAJA_ASIGNADA", new SaleEnabledListener(this));
        controller.addListener("CAJA_ABIERTA", new CustomerEnablementListener(this));
        controller.addListener("MOVIENDO_MESA", new EnabledChangeListener2(this));

    }

    @Override
    protected void perform(ActionEvent e) {
        controller.cerrarCaja();
    }

    @Override
    protected boolean isEnabledAfterAction() {
        // The null check on getCaja comes first, so isSoloPreventa is never called on null. All
        // four conditions must hold: an open caja flagged solo preventa stays disabled, and so
        // does any caja while a table is being moved.
        return controller.getCaja() != null && !controller.getCaja().isSoloPreventa() && controller.hasCajaAbierta() && !controller.isMovingMesa();
    }
}
