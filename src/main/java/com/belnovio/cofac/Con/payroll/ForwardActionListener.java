/*
 * Passes every action event it receives to SavingsFundPanel.updateFechaPagoState(), ignoring the
 * event's contents, so a control can trigger that refresh.
 */
package com.belnovio.cofac.Con.payroll;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ForwardActionListener implements ActionListener {

    final SavingsFundPanel owner;

    ForwardActionListener(SavingsFundPanel owner) {
        this.owner = owner;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        owner.updateFechaPagoState();
    }
}
