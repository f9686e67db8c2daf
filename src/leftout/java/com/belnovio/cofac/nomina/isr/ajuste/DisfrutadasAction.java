/*
 * Action labelled Disfrutadas, for scheduling the payment of enjoyed vacations; init sets its
 * name, tooltip and calendar icon, and triggering it asks the VacationDialog to add its automatic
 * payments.
 */
package com.belnovio.cofac.nomina.isr.ajuste;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

class DisfrutadasAction extends DefaultAction {

    final VacationDialog dialog;

    DisfrutadasAction(VacationDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    protected void init() {
        putValue(Action.NAME, "Disfrutadas");
        putValue(Action.SHORT_DESCRIPTION, "Programar el pago de vacaciones disfrutadas");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/calendar_add.png"));
    }

    @Override
    public void doAction(ActionEvent e) {
        dialog.addAutoPayments();
    }
}
