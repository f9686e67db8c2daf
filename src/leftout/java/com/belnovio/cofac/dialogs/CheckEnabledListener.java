package com.belnovio.cofac.dialogs;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Mantiene el valor de la propiedad <em>enabled</em> al mantener una lista
 * seleccionada.
 */
class CheckEnabledListener implements ListSelectionListener {
    final SelectionEnabledAction owner;
    CheckEnabledListener(SelectionEnabledAction owner) {
        this.owner = owner;
    }

    @Override
    public void valueChanged(ListSelectionEvent evt) {
        // Events that are still adjusting are skipped, so enabled is recomputed only once the
        // selection settles.
        if( evt.getValueIsAdjusting() ) {
            return;
        }
        owner.setEnabled( owner.checkEnabled() );
    }
    
}
