/*
 * Action listener that ignores the event details and, on each action, asks the owning
 * EmployeeTerminationDialog to make its salary fields editable.
 */
package com.belnovio.cofac.nomina.isr.ajuste;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ForwardingActionListener
    implements ActionListener
{

    final EmployeeTerminationDialog owner;

    ForwardingActionListener(EmployeeTerminationDialog owner)
    {
        this.owner = owner;
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        owner.setSalaryFieldsEditable();
    }
}
