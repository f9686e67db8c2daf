/*
 * Keeps RemoveUserAction's enabled state in step with a list selection. It ignores events fired
 * while the selection is still adjusting, then sets the action enabled from its own checkEnabled
 * result.
 */
package com.belnovio.cofac.Con.addenda.attribute;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class SelectionStateListener implements ListSelectionListener {
    final RemoveUserAction owner;

    SelectionStateListener(RemoveUserAction owner) {
        this.owner = owner;
    }

    @Override public void valueChanged(ListSelectionEvent e) {
        if (!e.getValueIsAdjusting()) {
            owner.setEnabled(owner.checkEnabled());
        }
    }
}
