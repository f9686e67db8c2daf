/*
 * Forwards any action event to the target dialog's `actualizarHabilitados`, so that dialog
 * recomputes which of its controls are enabled.
 */
package com.belnovio.cofac.ventas.dialogs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class EditarClienteListener implements ActionListener {
    final PeriodoCfdiGlobalDialog target;

    EditarClienteListener(PeriodoCfdiGlobalDialog target) {
        this.target = target;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        target.actualizarHabilitados();
    }
}
