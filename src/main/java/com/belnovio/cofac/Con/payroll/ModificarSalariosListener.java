package com.belnovio.cofac.Con.payroll;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards every action event to updateSalarioEditable on the dialog, ignoring the event's
 * details.
 */
class ModificarSalariosListener implements ActionListener {

    ModificarSalariosListener(final IndemnizacionDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        this.dialog.updateSalarioEditable();
    }

    final IndemnizacionDialog dialog;
}
