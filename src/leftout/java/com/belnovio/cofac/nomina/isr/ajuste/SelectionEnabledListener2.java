/*
 * Selection listener that re-applies a SelectionDependentAction's checkEnabled result once a
 * selection change has settled.
 */
package com.belnovio.cofac.nomina.isr.ajuste;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class SelectionEnabledListener2 implements ListSelectionListener {
    final SelectionDependentAction action;

    SelectionEnabledListener2(SelectionDependentAction action) {
        this.action = action;
    }

    @Override
    public void valueChanged(ListSelectionEvent e) {
        // Intermediate adjusting events are ignored, so the check runs once per completed change
        // instead of repeatedly during a drag.
        if (!e.getValueIsAdjusting()) {
            action.setEnabled(action.checkEnabled());
        }
    }
}
