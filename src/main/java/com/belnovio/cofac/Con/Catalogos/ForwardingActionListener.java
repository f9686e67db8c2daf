/*
 * Forwards every action event to generarCurp() on the owning AsimiladoDialog and ignores the
 * event's contents.
 */
package com.belnovio.cofac.Con.Catalogos;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ForwardingActionListener implements ActionListener{
    final AsimiladoDialog owner;

    ForwardingActionListener(AsimiladoDialog owner) {
        this.owner = owner;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // The event's source and command are never read.
        owner.generarCurp();
    }
}
