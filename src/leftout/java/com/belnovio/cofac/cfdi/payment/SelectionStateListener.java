/*
 * Calls the dialog's updateSelectionState when an item becomes selected; deselection events are
 * ignored.
 */
package com.belnovio.cofac.cfdi.payment;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class SelectionStateListener implements ItemListener {

    final CfdiDialog panel;

    SelectionStateListener(CfdiDialog panel) {
        this.panel = panel;
    }
    @Override
    public void itemStateChanged(ItemEvent e) {
        if (e.getStateChange() == ItemEvent.SELECTED) {
            panel.updateSelectionState();
        }
    }
}
