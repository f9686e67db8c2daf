/*
 * Recomputes the employee dialog's derived salary fields whenever the vacation-table combo fires
 * an action event, that is, while its events are enabled.
 */
package com.belnovio.cofac.dialogs.catalog.activacion;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class RecalcOnSelectionListener implements ActionListener {
    RecalcOnSelectionListener(EmpleadoAltaDialog dialog) {
        this.dialog = dialog;
    }

    final EmpleadoAltaDialog dialog;

    @Override
    public void actionPerformed(ActionEvent e) {
        dialog.recalcularSalarios();
    }
}
