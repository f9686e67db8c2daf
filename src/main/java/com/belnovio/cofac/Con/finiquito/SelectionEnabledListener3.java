/*
 * Updates an AddEmployeeAction's enabled state from isEnabledAfterAction() whenever a list
 * selection change completes.
 */
package com.belnovio.cofac.Con.finiquito;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class SelectionEnabledListener3 implements ListSelectionListener {
    final AddEmployeeAction panel;

    SelectionEnabledListener3(AddEmployeeAction panel) {
        this.panel = panel;
    }

    @Override
    public void valueChanged(ListSelectionEvent e) {
        // Intermediate events while the user is still adjusting the selection are ignored; only
        // the settled one counts.
        if(e.getValueIsAdjusting()) {
            return;
        }

        panel.setEnabled(panel.isEnabledAfterAction());
    }
}
