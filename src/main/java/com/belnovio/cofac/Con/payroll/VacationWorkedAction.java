/*
 * "Trabajadas" action on a VacationDialog that calls the owner's addVacationPayment to schedule
 * payment of worked vacation days.
 */
package com.belnovio.cofac.Con.payroll;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

class VacationWorkedAction extends DefaultAction {
    final VacationDialog owner;

    VacationWorkedAction(VacationDialog owner) {
        this.owner = owner;
    }

    protected void init() {
        this.putValue(Action.NAME, "Trabajadas");
        this.putValue(Action.SHORT_DESCRIPTION, "Programar el pago de vacaciones trabajadas");
        this.putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/calendar_add.png"));

        // Enabled only when the employee's status equals "Alta"; a null status disables it, and
        // the check runs only once, in init.
        setEnabled("Alta".equals(owner.employee.getStatus()));
    }

    public void doAction(ActionEvent event) {
        owner.addVacationPayment();
    }
}
