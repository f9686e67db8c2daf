/*
 * Recomputes the bulk-pay action's enabled state on every selection event, including those fired
 * while the selection is still adjusting.
 */
package com.belnovio.cofac.Con.cobros;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class PagosEnableListener implements ListSelectionListener {
    final BulkPayPayableAction owner;

    PagosEnableListener(BulkPayPayableAction owner) {
        this.owner = owner;
    }

    @Override
    public void valueChanged(ListSelectionEvent e) {
        owner.setEnabled(owner.isEnabledAfterAction());
    }
}
