/*
 * Turns settled selection changes into a TABLE_ROW_SELECTION event on the counter-sales screen,
 * with null old and new values.
 */
package com.belnovio.cofac.Con.actions.con;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class SaleRowSelectionListener 
implements ListSelectionListener {
    final CounterSalesScreen owner;

    SaleRowSelectionListener(CounterSalesScreen counterSalesScreen) {
        super();
        this.owner = counterSalesScreen;
    }

    @Override
    public void valueChanged(ListSelectionEvent e) {
        // A drag produces many adjusting events; skipping them fires the event once, after the
        // selection settles.
        if (!e.getValueIsAdjusting()) {
            owner.fireObjectChange("TABLE_ROW_SELECTION", null, null);
        }
    }
}
