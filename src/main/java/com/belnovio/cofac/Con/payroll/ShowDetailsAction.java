/*
 * Action with no icon or enabled rule that shows the vacation premium detail records of a
 * termination payroll dialog by calling its showPrimaTable().
 */
package com.belnovio.cofac.Con.payroll;

import com.belnovio.common.swing.action.DefaultAction;

import java.awt.event.ActionEvent;

final class ShowDetailsAction extends DefaultAction {

    final TerminationPayrollDialog owner;

    ShowDetailsAction(TerminationPayrollDialog owner) {
        this.owner = owner;
        super();
    }

    @Override
    protected void init() {
        putValue(NAME, "ver detalles");
        putValue(SHORT_DESCRIPTION, "Mostrar detalles de los registros de prima vacacional");
    }

    @Override
    protected void doAction(ActionEvent e) {
        owner.showPrimaTable();
    }
}
