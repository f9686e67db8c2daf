/*
 * Enables or disables an AddressDeleteAction from the action's own checkEnabled() each time a
 * selection finishes changing.
 */
package com.belnovio.cofac.Con.Catalogos;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class TableSelectionEnabler implements ListSelectionListener{
    final AddressDeleteAction owner;

    TableSelectionEnabler(AddressDeleteAction owner) {
        this.owner = owner;
    }

    @Override
    public void valueChanged(ListSelectionEvent evt) {
        // Adjusting events fired mid-drag are skipped, so the check runs once per settled
        // selection.
        if (!evt.getValueIsAdjusting())
            owner.setEnabled(owner.checkEnabled());
    }
}
