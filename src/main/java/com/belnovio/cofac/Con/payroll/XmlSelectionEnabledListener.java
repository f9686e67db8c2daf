/*
 * Sets an XmlDropDownMenuAction's enabled flag from its checkEnabled() each time a selection
 * change completes, so the tab-dependent rule is checked again.
 */
package com.belnovio.cofac.Con.payroll;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class XmlSelectionEnabledListener implements ListSelectionListener {

    final XmlDropDownMenuAction owner;

    XmlSelectionEnabledListener(XmlDropDownMenuAction owner) {
        this.owner = owner;
    }

    @Override
    public void valueChanged(ListSelectionEvent e) {
        if (!e.getValueIsAdjusting()) {
            owner.setEnabled(owner.checkEnabled());
        }
    }
}
