package com.belnovio.cofac.Con.Catalogos;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Updates the enabled state of the action when the list selection changes.
 */
class SelectionEnabler2 implements ListSelectionListener {

    /**
     * Action whose enabled state follows the list selection.
     */
    final DeleteDomicilioAction owner;

    SelectionEnabler2(DeleteDomicilioAction owner) {
        this.owner = owner;
    }

    @Override
    public void valueChanged(ListSelectionEvent e) {
        // Intermediate events while the selection is still changing are skipped. The state is
        // recomputed once the selection settles.
        if (!e.getValueIsAdjusting())
            this.owner.setEnabled(this.owner.checkEnabled());
    }
}
