/*
 * Keeps a NuevoMovimientoAction's enabled state in step with a list selection. Once a selection
 * change settles, rather than while it is still adjusting, it re-evaluates checkEnabled and
 * applies the result.
 */
package com.belnovio.cofac.cobro.ui;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class SelectionEnabledListener implements ListSelectionListener {

    final NuevoMovimientoAction owner;

    SelectionEnabledListener(NuevoMovimientoAction owner) {
        this.owner = owner;
    }

    @Override
    public void valueChanged(ListSelectionEvent e) {
        if (!e.getValueIsAdjusting()) {
            owner.setEnabled(owner.checkEnabled());
        }
    }
}
