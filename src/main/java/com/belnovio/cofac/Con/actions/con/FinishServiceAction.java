/*
 * Licensed action that finishes the selected service order through OrdenServicioPanel. Its enabled
 * flag is recomputed from isEnabledAfterAction in three places: once at initialize, on each
 * Observer update from the panel, and on each TABLE_ROW_SELECTION event through
 * FinishServiceStateListener.
 */
package com.belnovio.cofac.Con.actions.con;

import com.belnovio.cofac.dto.empresa.ventas.OrdenServicioDto;
import com.belnovio.cofac.ui.LicensedAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

public final class FinishServiceAction extends LicensedAction implements Observer {

    final OrdenServicioPanel controller;

    FinishServiceAction(OrdenServicioPanel controller) {
        super(controller.getUpdateBase().getLicense());
        this.controller = controller;
    }

    @Override
    public void initialize() {
        setEnabled(isEnabledAfterAction());
        controller.registerObserver(this);
        putValue(Action.NAME, "Terminar");
        putValue(Action.SHORT_DESCRIPTION, "Terminar la orden de servicio seleccionada");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/accept.png"));
        controller.addListener("TABLE_ROW_SELECTION", new FinishServiceStateListener(this));
    }

    @Override
    protected void perform(ActionEvent e) {
        controller.finishService();
    }

    @Override
    protected boolean isEnabledAfterAction() {
        // The conditions short-circuit left to right, so getSelectedDto is read only when the cash
        // cut is open and exactly one row is selected. The status must equal the exact string
        // Abierta; writing the literal first keeps a null status from throwing.
        return controller.getCashCutState().isOpen() && controller.getTable() != null && controller.getTable().getSelectedRowCount() == 1 && "Abierta".equals(controller.getSelectedDto().getStatus());
    }

    @Override
    public void update(Observable o, Object arg) {
        setEnabled(isEnabledAfterAction());
    }
}
