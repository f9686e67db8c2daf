/*
 * Forwards every action event it receives to its BalanzaAcumuladaPanel owner by calling
 * refreshMesFinal; the event itself is ignored.
 */
package com.belnovio.cofac.Con.report.Con;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class UpdateFieldsListener implements ActionListener {

    UpdateFieldsListener(BalanzaAcumuladaPanel owner) {
        this.owner = owner;
    }

    final BalanzaAcumuladaPanel owner;

    @Override
    public void actionPerformed(ActionEvent e) {
        owner.refreshMesFinal();
    }
}
