/*
 * Action with a calculator icon, labelled Pre-Cálculo, that starts the owning
 * IndemnizacionDialog's pre-calculation of an employee's termination.
 */
package com.belnovio.cofac.Con.payroll;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

final class PreCalculateAction extends DefaultAction {
    final IndemnizacionDialog owner;

    PreCalculateAction(IndemnizacionDialog owner) {
        super();
        this.owner = owner;
    }

    @Override
    protected void init() {
        this.putValue(Action.NAME, "Pre-Cálculo");
        this.putValue(Action.SHORT_DESCRIPTION, "Realizar un pre-cálculo de la baja del empleado");
        this.putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/calculator.png"));
    }

    @Override
    protected void doAction(ActionEvent e) {
        // The event is ignored and all the work happens in the owner, so this action keeps nothing
        // but that reference.
        this.owner.startPreCalculo();
    }

}
