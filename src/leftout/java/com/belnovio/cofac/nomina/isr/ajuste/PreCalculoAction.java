/*
 * Swing action labeled Pre-Cálculo that asks EmployeeTerminationDialog to run its pre-calculation
 * when triggered. init() sets only the name, description and icon, with no enable rule or
 * selection listener.
 */
package com.belnovio.cofac.nomina.isr.ajuste;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

final class PreCalculoAction extends DefaultAction {

    final EmployeeTerminationDialog owner;

    PreCalculoAction(EmployeeTerminationDialog dlg) {
        this.owner = dlg;
        super();
    }

    @Override
    protected void init() {
        putValue(Action.NAME, "Pre-Cálculo");
        putValue(Action.SHORT_DESCRIPTION, "Realizar un pre-cálculo de la baja del empleado");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/calculator.png"));
    }

    @Override
    protected void doAction(ActionEvent e) {
        owner.runPreCalculation();
    }
}
