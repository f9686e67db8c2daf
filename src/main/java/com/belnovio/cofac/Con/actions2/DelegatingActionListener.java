/*
 * Forwards every action event, whatever it contains, to the owning PayrollSettingsPanel's
 * loadPeriods, so any source it is attached to triggers that call.
 */
package com.belnovio.cofac.Con.actions2;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class DelegatingActionListener implements ActionListener {
    final PayrollSettingsPanel owner;

    DelegatingActionListener(PayrollSettingsPanel owner) {
        this.owner = owner;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        owner.loadPeriods();
    }
}
