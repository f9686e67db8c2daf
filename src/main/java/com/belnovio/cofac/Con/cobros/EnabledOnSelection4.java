/*
 * Refreshes AccountingMenuAction2's enabled state from its checkEnabled once a selection change
 * settles, skipping the events fired while getValueIsAdjusting is true.
 */
package com.belnovio.cofac.Con.cobros;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class EnabledOnSelection4 implements ListSelectionListener {
    final AccountingMenuAction2 action;

    EnabledOnSelection4(AccountingMenuAction2 action) {
        this.action = action;
    }

    public void valueChanged(ListSelectionEvent e) {
        if (!e.getValueIsAdjusting()) {
            action.setEnabled(action.checkEnabled());
        }
    }
}
