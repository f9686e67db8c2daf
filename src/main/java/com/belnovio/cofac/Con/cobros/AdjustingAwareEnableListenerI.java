/*
 * Sets a RemovePolicyAction's enabled state from isEnabledAfterAction after each settled list
 * selection change, and ignores the intermediate events that are still adjusting, so the check
 * runs once per finished change.
 */
package com.belnovio.cofac.Con.cobros;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class AdjustingAwareEnableListenerI implements ListSelectionListener {
    final RemovePolicyAction owner;

    AdjustingAwareEnableListenerI(final RemovePolicyAction owner) {
        this.owner = owner;
    }

    public void valueChanged(ListSelectionEvent e) {
        if (!e.getValueIsAdjusting()) {
            owner.setEnabled(owner.isEnabledAfterAction());
        }
    }
}
