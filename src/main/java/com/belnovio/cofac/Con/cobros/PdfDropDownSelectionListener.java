/*
 * Keeps a PdfDropDownAction's enabled state in step with the table selection by rerunning its
 * checkEnabled().
 */
package com.belnovio.cofac.Con.cobros;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class PdfDropDownSelectionListener implements ListSelectionListener {

    final PdfDropDownAction action;

    PdfDropDownSelectionListener(PdfDropDownAction action) {
        this.action = action;
    }

    @Override
    public void valueChanged(ListSelectionEvent e) {
        // Events fired while the selection is still adjusting are ignored.
        if (!e.getValueIsAdjusting()) {
            action.setEnabled(action.checkEnabled());
        }
    }
}
