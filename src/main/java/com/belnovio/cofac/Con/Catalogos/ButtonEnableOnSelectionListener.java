/*
 * Keeps an EliminarDomicilioAction's enabled state in step with a list selection, recomputing it
 * from checkEnabled only after each selection change has settled.
 */
package com.belnovio.cofac.Con.Catalogos;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class ButtonEnableOnSelectionListener implements ListSelectionListener {

    final EliminarDomicilioAction owner;

    ButtonEnableOnSelectionListener(final EliminarDomicilioAction owner) {
        this.owner = owner;
    }

    @Override
    public void valueChanged(final ListSelectionEvent e) {
        if(!e.getValueIsAdjusting()){
            owner.setEnabled(owner.checkEnabled());
        }
    }

}
