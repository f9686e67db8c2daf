package com.belnovio.cofac.nomina.isr.ajuste;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Se encarga de habilitar o deshabilitar esta opcion cuando se selecciona un
 * elemento.
 */
class HabilitadorSeleccionListener
        implements ListSelectionListener {
    final ManualAssignAction owner;

    HabilitadorSeleccionListener(ManualAssignAction owner) {
        this.owner = owner;
    }

    @Override
    public void valueChanged(ListSelectionEvent f) {
        if (!f.getValueIsAdjusting()) {
            owner.setEnabled(owner.checkEnabled());
        }
    }
}
