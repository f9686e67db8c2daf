package com.belnovio.cofac.Con.actions2;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Listener que actualiza el estado habilitado de la accion al cambiar la seleccion
 */
class EnableOnSelectionListener implements ListSelectionListener {

    final PermissionsAction button;
    EnableOnSelectionListener(PermissionsAction __button) {
        this.button = __button;
    }

    @Override
    public void valueChanged(ListSelectionEvent e) {
        // Intermediate events while the selection is still changing are skipped, so checkEnabled
        // runs once per finished change.
        if(e.getValueIsAdjusting()) return;
        button.setEnabled(button.checkEnabled());
    }
}
