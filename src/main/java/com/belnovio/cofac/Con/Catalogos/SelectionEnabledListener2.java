/*
 * Re-evaluates EditDomicilioAction's enabled state from its checkEnabled after each selection
 * change, skipping events while the selection is still adjusting, so a drag updates it once.
 */
package com.belnovio.cofac.Con.Catalogos;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class SelectionEnabledListener2 implements ListSelectionListener {

    final EditDomicilioAction parent;

    SelectionEnabledListener2(EditDomicilioAction parent) {
        this.parent = parent;
    }

    @Override
    public void valueChanged(ListSelectionEvent event) {
        if (!event.getValueIsAdjusting()) {
            this.parent.setEnabled(this.parent.checkEnabled());
        }
    }
}
