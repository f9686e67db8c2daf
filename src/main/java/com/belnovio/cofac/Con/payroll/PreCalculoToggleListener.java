/*
 * Forwards every action event it receives to the owning PtuOptionsDialog's updatePaymentDateState,
 * ignoring the event's contents.
 */
package com.belnovio.cofac.Con.payroll;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class PreCalculoToggleListener implements ActionListener {
    final PtuOptionsDialog owner;

    PreCalculoToggleListener(PtuOptionsDialog owner) {
        this.owner = owner;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        owner.updatePaymentDateState();
    }
}
