/*
 * Action listener that ignores the event details and, on each action, asks the owning
 * AguinaldoDialog to refresh whether its employee field is enabled.
 */
package com.belnovio.cofac.nomina.isr.ajuste;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ForwardingActionListener2
    implements ActionListener
{

    final AguinaldoDialog owner;

    ForwardingActionListener2(AguinaldoDialog owner)
    {
        this.owner = owner;
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        owner.updateEmployeeFieldEnabled();
    }

}
