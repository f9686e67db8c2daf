/*
 * Sends every action event it receives to toggleSerie on the ModificarPagoDialog given to its
 * constructor.
 */
package com.belnovio.cofac.Con.payroll;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ActionForwarder4 implements ActionListener {

    final ModificarPagoDialog target;

    ActionForwarder4(ModificarPagoDialog target) {
        this.target = target;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        this.target.toggleSerie();
    }
}
