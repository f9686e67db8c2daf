/*
 * Keeps a PdfActionMenu's enabled state in step with a selection model; events fired while the
 * selection is still adjusting are skipped, so checkEnabled runs only for settled selections.
 */
package com.belnovio.cofac.Con.payroll;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class EnabledTableSelectionListener implements ListSelectionListener {
    final PdfActionMenu table;

    EnabledTableSelectionListener(PdfActionMenu table) {
        this.table = table;
    }

    @Override
    public void valueChanged(ListSelectionEvent e) {
        if(!e.getValueIsAdjusting()) {
            table.setEnabled(table.checkEnabled());
        }
    }
}
