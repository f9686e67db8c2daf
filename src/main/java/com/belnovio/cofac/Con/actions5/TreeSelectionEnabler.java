/*
 * Sets the owning auxiliary-movements print action's enabled state from its isEnabledAfterAction
 * check on every tree selection change.
 */
package com.belnovio.cofac.Con.actions5;

import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;

class TreeSelectionEnabler implements TreeSelectionListener {
    final PrintAuxMovementsAction owner;

    TreeSelectionEnabler(PrintAuxMovementsAction owner) {
        this.owner = owner;
    }

    public void valueChanged(TreeSelectionEvent e) {
        owner.setEnabled(owner.isEnabledAfterAction());
    }
}
