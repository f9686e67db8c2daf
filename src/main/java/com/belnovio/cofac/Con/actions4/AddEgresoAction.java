/*
 * Action that opens the poliza form on its panel to create an egreso poliza; it is built with the
 * panel's license, and its label and tooltip are set in initialize.
 */
package com.belnovio.cofac.Con.actions4;

import com.belnovio.cofac.ui.LicensedAction;

import java.awt.event.ActionEvent;

import javax.swing.Action;

final class AddEgresoAction extends LicensedAction {

    final PolizaListPanel panel;

    AddEgresoAction(PolizaListPanel panel) {
        super(panel.getPermissions().getLicense());
        this.panel = panel;
    }

    @Override
    protected void initialize() {
        putValue(Action.NAME, "Agregar Egreso");
        putValue(Action.SHORT_DESCRIPTION, "Agregar nueva póliza de egreso");
    }

    // <editor-fold defaultstate="collapsed" desc="Rule">
    @Override
    protected void perform(ActionEvent e) {
        // Type id 2 is the Egreso entry of the panel's type combo, so the new dto starts as an
        // egreso.
        panel.addPoliza(2);
    }
    // </editor-fold>
}
