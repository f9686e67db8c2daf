/*
 * Refreshes a ShowXmlAction's enabled state from its checkEnabled() once a list selection change
 * has stopped adjusting.
 */
package com.belnovio.cofac.Con.payroll;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class XmlSelectionListener implements ListSelectionListener {

    final ShowXmlAction owner;

    XmlSelectionListener(ShowXmlAction owner) {
        this.owner = owner;
    }

    @Override
    public void valueChanged(ListSelectionEvent e) {
        if (!e.getValueIsAdjusting()) {
            owner.setEnabled(owner.checkEnabled());
        }
    }
}
