package com.belnovio.cofac.nomina.isr.ajuste;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Se encarga de habilitar o deshabilitar esta opcion cuando se selecciona un
 * elemento.
 */
class SeleccionHabilitadorListener
        implements ListSelectionListener {
    final ModifyPtuAction owner;

    SeleccionHabilitadorListener(ModifyPtuAction owner) {
        this.owner = owner;
    }

    /**
     * Ignores events while the selection is still adjusting, so the enabled state is computed once
     * per final selection.
     */
    @Override
    public void valueChanged(ListSelectionEvent cual) {
        if (!cual.getValueIsAdjusting()) {
            owner.setEnabled(owner.checkEnabled());
        }
    }
}
