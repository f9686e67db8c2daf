/*
 * Selection listener that sets a ModifyAccessAction's enabled state to its checkEnabled() result
 * each time a selection change settles.
 */
package com.belnovio.cofac.Con.actions2;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class EnableOnSelectionListener2 implements ListSelectionListener {

    final ModifyAccessAction owner;

    EnableOnSelectionListener2(ModifyAccessAction t) {
        this.owner = t;
    }

    public void valueChanged(ListSelectionEvent e) {
        // Intermediate events during a drag are ignored.
        if (e.getValueIsAdjusting()) {
            return;
        }
        owner.setEnabled(owner.checkEnabled());
    }

}
