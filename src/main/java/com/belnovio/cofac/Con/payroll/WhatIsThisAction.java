/*
 * Final Swing action whose init sets only its name and tooltip and whose doAction hands every
 * trigger to the owning TerminationPayrollDialog's showDiasHelp.
 */
package com.belnovio.cofac.Con.payroll;

import com.belnovio.common.swing.action.DefaultAction;

import java.awt.event.ActionEvent;

import javax.swing.Action;

final class WhatIsThisAction extends DefaultAction {
    final TerminationPayrollDialog owner;

    WhatIsThisAction(TerminationPayrollDialog owner) {
        this.owner = owner;
    }

    protected void init() {
        putValue(Action.NAME, "¿Que es esto?");
        putValue(Action.SHORT_DESCRIPTION, "Mostrar que significa este campo");
    }

    @Override
    protected void doAction(ActionEvent e) {
        owner.showDiasHelp();
    }
}
