/*
 * Reports settled selection changes to the restaurant panel as TABLE_ROW_SELECTION, the event name
 * CommentAction subscribes to.
 */
package com.belnovio.cofac.Con.actions.con;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class TableRowSelectionListener
implements ListSelectionListener {
    final RestaurantSalesPanel owner;

    TableRowSelectionListener(RestaurantSalesPanel restaurantsalespanel) {
        super();
        this.owner = restaurantsalespanel;
    }

    @Override
    public void valueChanged(ListSelectionEvent e) {
        // Adjusting events from a drag are skipped, so subscribers recompute once per finished
        // selection.
        if (!e.getValueIsAdjusting()) {
            owner.fireObjectChange("TABLE_ROW_SELECTION", null, null);
        }
    }
}
