/*
 * Keeps a DeduccionesAction's enabled state in step with a list selection.
 */
package com.belnovio.cofac.Con.finiquito;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class EnabledOnSelectionListener3 implements ListSelectionListener {
    final DeduccionesAction owner;

    EnabledOnSelectionListener3(DeduccionesAction owner) {
        this.owner = owner;
    }

    @Override
    public void valueChanged(ListSelectionEvent e) {
        // Events fired while the selection is still being dragged are skipped, so checkEnabled
        // runs once per finished change.
        if (!e.getValueIsAdjusting()) {
            owner.setEnabled(owner.checkEnabled());
        }
    }
}
