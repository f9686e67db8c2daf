/*
 * Button action that forwards each press to openRestDaySelector of its PayrollEmployeeDialog. It
 * keeps no state besides that owner.
 */
package com.belnovio.cofac.Con.Catalogos;

import com.belnovio.common.swing.action.DefaultAction;

import java.awt.event.ActionEvent;

/**
 * "..." button next to the rest day field of the PayrollEmployeeDialog: opens the rest day picker.
 */
public class RestDaysAction extends DefaultAction {
    final PayrollEmployeeDialog owner;

    protected RestDaysAction(final PayrollEmployeeDialog owner) {
        this.owner = owner;
    }

    protected void init() {
        // Shows only "..." as its text, so the tooltip carries the meaning.
        putValue(NAME, "...");
        putValue(SHORT_DESCRIPTION, "Seleccionar el dia/dias de descanso");
    }

    protected void doAction(final ActionEvent e) {
        owner.openRestDaySelector();
    }
}
