/*
 * On every tree selection change, asks the owning action whether it should be enabled and sets its
 * enabled state to that answer.
 */
package com.belnovio.cofac.ui;

import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;

class EnablementListener implements TreeSelectionListener {
    final AccountLevelAction owner;

    EnablementListener(AccountLevelAction owner) {
        this.owner = owner;
    }

    @Override
    public void valueChanged(TreeSelectionEvent evt) {
        owner.setEnabled(owner.checkEnabled());
    }
}
