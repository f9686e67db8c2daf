package com.belnovio.cofac.dialogs;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Mantiene la propiedad enabled de acuerdo a la existencia de selección en la
 * lista.
 */
class EnableOnSelectionListener implements ListSelectionListener {
    final EditClientAction owner;
    EnableOnSelectionListener( EditClientAction owner ) {
        this.owner = owner;
    }
    @Override
    public void valueChanged(ListSelectionEvent evt) {
        // Skip events while the selection is still changing, so enabled is recomputed once per
        // finished change.
        if (evt.getValueIsAdjusting()) {
            return;
        }
        owner.setEnabled( owner.checkEnabled() );
    }
    
}
