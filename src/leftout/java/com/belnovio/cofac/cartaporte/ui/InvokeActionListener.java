/*
 * ActionListener that ignores the event's contents and forwards every action to
 * CartaPorteForm.onHabilitarIneChanged.
 */
package com.belnovio.cofac.cartaporte.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class InvokeActionListener implements ActionListener {
    final CartaPorteForm owner;

    InvokeActionListener(CartaPorteForm owner) {
        this.owner = owner;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        owner.onHabilitarIneChanged();
    }
}
