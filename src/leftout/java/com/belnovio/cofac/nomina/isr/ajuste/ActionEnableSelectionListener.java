/*
 * Keeps XmlMenuAction's enabled state in step with a list selection, recomputing checkEnabled()
 * only once the selection stops adjusting rather than on every intermediate event.
 */
package com.belnovio.cofac.nomina.isr.ajuste;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class ActionEnableSelectionListener implements ListSelectionListener {

    final XmlMenuAction owner;

    ActionEnableSelectionListener(XmlMenuAction owner) {
        this.owner = owner;
    }

    @Override
    public void valueChanged(ListSelectionEvent evt) {
        if (!evt.getValueIsAdjusting()) {
            owner.setEnabled(owner.checkEnabled());
        }
    }
}
