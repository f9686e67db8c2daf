/*
 * Keeps a CompaniesAction's enabled state in step with a list selection by applying the action's
 * own checkEnabled result.
 */
package com.belnovio.cofac.Con.actions2;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class EnabledOnSelectionListener implements ListSelectionListener {

    final CompaniesAction target;

    EnabledOnSelectionListener(CompaniesAction target) {
        this.target = target;
    }

    @Override
    public void valueChanged(ListSelectionEvent e) {
        // Events fired while the selection is still adjusting are skipped, so the check runs once
        // per settled change.
        if (!e.getValueIsAdjusting()) {
            target.setEnabled(target.checkEnabled());
        }
    }
}
