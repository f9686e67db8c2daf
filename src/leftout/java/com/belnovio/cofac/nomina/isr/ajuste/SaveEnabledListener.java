/*
 * Change listener that sets a ModifyPaymentAction's enabled state from that action's own
 * checkEnabled result on every change event.
 */
package com.belnovio.cofac.nomina.isr.ajuste;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class SaveEnabledListener implements ChangeListener {
    final ModifyPaymentAction action;

    SaveEnabledListener(ModifyPaymentAction action) {
        this.action = action;
    }

    @Override
    public void stateChanged(ChangeEvent event) {
        action.setEnabled(action.checkEnabled());
    }
}
