/*
 * Selection listener that recomputes a ModifyBranchAction's enabled state once each selection
 * change has finished.
 */
package com.belnovio.cofac.Con.actions6;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class SelectionEnableListener4 implements ListSelectionListener {
    final ModifyBranchAction owner;

    SelectionEnableListener4(ModifyBranchAction owner) {
        this.owner = owner;
    }

    @Override
    public void valueChanged(ListSelectionEvent e) {
        // Events that report getValueIsAdjusting as true, such as those during a mouse drag, are
        // skipped, so the check runs once per final selection.
        if (!e.getValueIsAdjusting()) {
            owner.setEnabled(owner.checkEnabled());
        }
    }
}
