/*
 * Selection listener that refreshes the reintegration action's enabled state once a table
 * selection change has settled.
 */
package com.belnovio.cofac.Con.finiquito;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class TableSelectionListener implements ListSelectionListener {
    TableSelectionListener(ReintegrarIsrFavorAction table) {
        this.table = table;
    }

    public void valueChanged(ListSelectionEvent evt) {
        // Intermediate events fired while a selection is still being adjusted are skipped.
        if(!evt.getValueIsAdjusting())
            table.setEnabled(table.isEnabledAfterAction());
    }
    
    final ReintegrarIsrFavorAction table;
}
