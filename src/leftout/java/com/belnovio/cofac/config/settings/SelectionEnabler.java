/*
 * Re-checks the target's enabled state once a selection settles. Events still flagged as adjusting
 * are skipped until the final event arrives.
 */
package com.belnovio.cofac.config.settings;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class SelectionEnabler implements ListSelectionListener {
    final EditWarehouseListener target;
    SelectionEnabler(EditWarehouseListener target) {
        this.target = target;
    }

    public void valueChanged(ListSelectionEvent e) {
        if (!e.getValueIsAdjusting()) {
            target.setEnabled(target.checkEnabled());
        }
    }
}
