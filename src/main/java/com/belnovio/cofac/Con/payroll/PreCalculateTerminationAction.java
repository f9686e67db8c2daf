/*
 * Action labelled for pre-calculating an employee's termination; each trigger calls
 * runPreCalculo() on the savings fund panel it belongs to, and no enabled rule is set here.
 */
package com.belnovio.cofac.Con.payroll;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

final class PreCalculateTerminationAction extends DefaultAction {

    final SavingsFundPanel owner;

    PreCalculateTerminationAction(SavingsFundPanel owner) {
        this.owner = owner;
        super();
    }

    @Override
    protected void init() {
        putValue(NAME, "Pre-Cálculo");
        putValue(SHORT_DESCRIPTION, "Realizar un pre-cálculo de la baja del empleado");
        putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/calculator.png"));
    }

    @Override
    protected void doAction(ActionEvent e) {
        owner.runPreCalculo();
    }
}
