/*
 * Reloads the periods of its FixedIncidenceDialog on any action event, whatever the event's source
 * or command.
 */
package com.belnovio.cofac.Con.payroll;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class RefreshActionListener implements ActionListener {
    final FixedIncidenceDialog owner;

    RefreshActionListener(FixedIncidenceDialog o) {
        this.owner = o;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        this.owner.loadPeriods();
    }
}
