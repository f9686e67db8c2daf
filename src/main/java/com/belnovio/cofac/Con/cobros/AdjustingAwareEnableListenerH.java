/*
 * Refreshes a ViewPolicyAction's enabled state from checkEnabled when a list selection settles,
 * and skips the events raised while the selection is still adjusting, such as during a mouse drag.
 */
package com.belnovio.cofac.Con.cobros;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class AdjustingAwareEnableListenerH implements ListSelectionListener {
    final ViewPolicyAction owner;

    AdjustingAwareEnableListenerH(final ViewPolicyAction owner) {
        this.owner = owner;
    }

    public void valueChanged(ListSelectionEvent e) {
        if (!e.getValueIsAdjusting()) {
            owner.setEnabled(owner.checkEnabled());
        }
    }
}
