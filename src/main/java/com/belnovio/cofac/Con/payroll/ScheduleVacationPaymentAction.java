/*
 * Action that schedules payment of vacation days already taken in a vacation dialog; it is enabled
 * once at setup, only when the employee's status is exactly "Alta", and no listener changes that
 * later.
 */
package com.belnovio.cofac.Con.payroll;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

class ScheduleVacationPaymentAction extends DefaultAction {

    final VacationDialog owner;

    ScheduleVacationPaymentAction(VacationDialog owner) {
        this.owner = owner;
        super();
    }

    @Override
    protected void init() {
        putValue(NAME, "Disfrutadas");
        putValue(SHORT_DESCRIPTION, "Programar el pago de vacaciones disfrutadas");
        putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/calendar_add.png"));

        setEnabled("Alta".equals(owner.employee.getStatus()));
    }

    @Override
    public void doAction(ActionEvent e) {
        owner.addVacationPayments();
    }
}
