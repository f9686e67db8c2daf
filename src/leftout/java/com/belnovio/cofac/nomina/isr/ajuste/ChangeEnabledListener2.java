/*
 * On every change event, re-runs a SelectionDependentAction's checkEnabled rule and applies the
 * result to its enabled state.
 */
package com.belnovio.cofac.nomina.isr.ajuste;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class ChangeEnabledListener2 implements ChangeListener {
    final SelectionDependentAction action;

    ChangeEnabledListener2(SelectionDependentAction action) {
        this.action = action;
    }

    @Override
    public void stateChanged(ChangeEvent e) {
        action.setEnabled(action.checkEnabled());
    }
}
