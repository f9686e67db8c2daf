/*
 * Recomputes the owning CaptchaSolver's enabled state from its checkEnabled result whenever a list
 * selection change finishes.
 */
package com.belnovio.cofac.settings.dialogs;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class ModifyEnableListener implements ListSelectionListener {

    final CaptchaSolver owner;

    ModifyEnableListener(CaptchaSolver owner) {
        this.owner = owner;
    }

    @Override
    public void valueChanged(ListSelectionEvent e) {
        // Ignores intermediate events fired while the selection is still adjusting.
        if (!e.getValueIsAdjusting())
            owner.setEnabled(owner.checkEnabled());
    }
}
