package com.belnovio.cofac.dialogs;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Observa que la propiedad <em>enabled</em> se mantenga de acuerdo a si
 * el registro en la tabla está seleccionado o no.
 */
class SelectionEnabledListener implements ListSelectionListener {
    final EditEmployeeAction owner;
    SelectionEnabledListener( EditEmployeeAction owner ) {
        this.owner = owner;
    }
    @Override
    public void valueChanged(ListSelectionEvent evt) {
        // Only a settled selection change updates enabled; intermediate events are ignored.
        if( !evt.getValueIsAdjusting() ) {
            owner.setEnabled( owner.checkEnabled() );
        }
    }
    
}
