/*
 * Action listener that, on every action event it receives, asks the owning PayrollEmployeeDialog
 * to generate the CURP; the event itself is never read.
 */
package com.belnovio.cofac.Con.Catalogos;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ActionHandler implements ActionListener {
    final PayrollEmployeeDialog owner;

    ActionHandler(final PayrollEmployeeDialog owner) {
        this.owner = owner;
    }

    @Override
    public void actionPerformed(final ActionEvent e) {
        owner.generateCurp();
    }
}
