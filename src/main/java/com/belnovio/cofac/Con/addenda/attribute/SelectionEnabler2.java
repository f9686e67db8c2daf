/*
 * Re-evaluates the owner action's enabled state through checkEnabled when a list selection
 * settles; events still marked as adjusting are ignored.
 */
package com.belnovio.cofac.Con.addenda.attribute;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class SelectionEnabler2 implements ListSelectionListener {
    final RemoveUserAction2 owner;

    SelectionEnabler2(RemoveUserAction2 owner) {
        this.owner = owner;
    }

    @Override
    public void valueChanged(ListSelectionEvent e) {
        if (!e.getValueIsAdjusting()) {
            owner.setEnabled(owner.checkEnabled());
        }
    }
}
