/*
 * Change listener, despite its name, that re-evaluates a DeleteXmlAction's enabled state on every
 * change event it receives.
 */
package com.belnovio.cofac.Con.payroll;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class ComprasReportPanel implements ChangeListener {

    ComprasReportPanel(final DeleteXmlAction action) {
        this.action = action;
    }

    @Override
    public void stateChanged(ChangeEvent e) {
        this.action.setEnabled(this.action.checkEnabled());
    }

    final DeleteXmlAction action;
}
