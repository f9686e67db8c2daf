/*
 * Change listener that re-evaluates a SendEmailAction's enabled state by calling its checkEnabled
 * on every change event.
 */
package com.belnovio.cofac.Con.payroll;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class DiotGeneradaListener implements ChangeListener {

    DiotGeneradaListener(final SendEmailAction action) {
        this.action = action;
    }

    @Override
    public void stateChanged(ChangeEvent e) {
        this.action.setEnabled(this.action.checkEnabled());
    }

    final SendEmailAction action;
}
