/*
 * List-selection listener that recomputes a RefundIsrAction's enabled state from
 * isEnabledAfterAction() once a selection change settles.
 */
package com.belnovio.cofac.Con.finiquito;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class SelectionEnabledListener2 implements ListSelectionListener {
    final RefundIsrAction selector;

    SelectionEnabledListener2(RefundIsrAction selector) {
        this.selector = selector;
    }

    @Override
    public void valueChanged(ListSelectionEvent e) {
        // Events fired while the selection is still adjusting are skipped, so only the final one
        // updates the action.
        if(e.getValueIsAdjusting()) {
            return;
        }

        selector.setEnabled(selector.isEnabledAfterAction());
    }
}
