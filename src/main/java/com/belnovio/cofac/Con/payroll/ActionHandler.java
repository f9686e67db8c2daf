/*
 * Swing action listener that forwards every action event to its ModificarPagoDialog's
 * toggleCondiciones and ignores the event's own details.
 */
package com.belnovio.cofac.Con.payroll;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ActionHandler implements ActionListener {
    final ModificarPagoDialog owner;

    ActionHandler(ModificarPagoDialog owner) {
        this.owner = owner;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        this.owner.toggleCondiciones();
    }
}
