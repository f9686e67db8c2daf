/*
 * Reruns the employee dialog's seniority update, and through it the salary recalculation, each
 * time the user edits the first-calculation date field.
 */
package com.belnovio.cofac.dialogs.catalog.activacion;

import com.belnovio.common.swing.action.UserInputListener;

import javax.swing.JComponent;

class RecalcOnInputListener implements UserInputListener {
    RecalcOnInputListener(EmpleadoAltaDialog dialog) {
        this.dialog = dialog;
    }

    final EmpleadoAltaDialog dialog;

    @Override
    public void update(JComponent sender) {
        dialog.actualizarAntiguedad();
    }
}
