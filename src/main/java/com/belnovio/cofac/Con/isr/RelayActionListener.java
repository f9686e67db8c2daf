/*
 * Turns each action event into a call to the owner's setFullYearRange.
 */
package com.belnovio.cofac.Con.isr;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards action events to the owner.
 */
class RelayActionListener implements ActionListener {

    final AnnualSalaryExport owner;

    RelayActionListener(AnnualSalaryExport owner) {
        this.owner = owner;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // The event's source and command string are not read, so any trigger has the same effect.
        owner.setFullYearRange();
    }
}
