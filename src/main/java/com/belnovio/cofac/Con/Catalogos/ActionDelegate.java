/*
 * Forwards every action event, whatever its source, to the payroll employee dialog so it refreshes
 * its series field.
 */
package com.belnovio.cofac.Con.Catalogos;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ActionDelegate implements ActionListener {
    final PayrollEmployeeDialog target;

    ActionDelegate(PayrollEmployeeDialog target) {
        this.target = target;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        target.refreshSeriesField();
    }
}
