/*
 * Change listener that recomputes a PrintableFilesAction's enabled state from its checkEnabled
 * rule whenever the observed component reports a change.
 */
package com.belnovio.cofac.nomina.isr.ajuste;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class PrintEnabledListener implements ChangeListener {
    final PrintableFilesAction action;

    PrintEnabledListener(PrintableFilesAction action) {
        this.action = action;
    }

    @Override
    public void stateChanged(ChangeEvent event) {
        action.setEnabled(action.checkEnabled());
    }
}
