/*
 * Button action that forwards each press to seleccionarDiaDescanso of its BulkEmployeeEditDialog.
 * It holds no state besides that owner.
 */
package com.belnovio.cofac.Con.Catalogos;

import com.belnovio.common.swing.action.DefaultAction;

import java.awt.event.ActionEvent;

/**
 * "..." button next to the rest day field of the BulkEmployeeEditDialog: opens the rest day picker.
 */
public class ShowRestDaysAction extends DefaultAction {
    final BulkEmployeeEditDialog owner;

    protected ShowRestDaysAction(final BulkEmployeeEditDialog owner) {
        this.owner = owner;
    }

    protected void init() {
        // Shows only "...", so the tooltip explains the button.
        putValue(NAME, "...");
        putValue(SHORT_DESCRIPTION, "Seleccionar el dia/dias de descanso");
    }

    protected void doAction(final ActionEvent e) {
        owner.seleccionarDiaDescanso();
    }
}
