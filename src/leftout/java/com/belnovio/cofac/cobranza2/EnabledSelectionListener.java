/*
 * Re-checks an EnabledComponent's enabled state with its checkEnabled rule each time the observed
 * list selection changes.
 */
package com.belnovio.cofac.cobranza2;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class EnabledSelectionListener implements ListSelectionListener {
    final EnabledComponent owner;

    EnabledSelectionListener(EnabledComponent owner) {
        this.owner = owner;
    }

    @Override
    public void valueChanged(ListSelectionEvent e) {
        owner.setEnabled(owner.checkEnabled());
    }
}
