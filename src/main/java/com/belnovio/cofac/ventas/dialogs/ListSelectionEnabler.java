package com.belnovio.cofac.ventas.dialogs;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Clase para el manejo de seleccion de la lista
 */
class ListSelectionEnabler implements ListSelectionListener {

    /**
     * Owner del dialogo
     */
    final EditMaterialAction owner;

    /**
     * Constructor
     *
     * @param owner EditMaterialAction
     */
    ListSelectionEnabler(EditMaterialAction owner) {
        super();
        this.owner = owner;
    }

    /**
     * @see javax.swing.event.ListSelectionListener#valueChanged(javax.swing.event.ListSelectionEvent)
     */
    @Override
    public void valueChanged(ListSelectionEvent e) {
        // Skips events while the selection is still changing, so the owner's enabled state is
        // recomputed once per finished change.
        if (!e.getValueIsAdjusting()) {
            owner.setEnabled(owner.checkEnabled());
        }
    }
}
