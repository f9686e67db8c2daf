/*
 * When triggered, moves the selection of the owner's salesTable to the next row through
 * SwingTableUtils. It reads the field directly, so the table must already be set.
 */
package com.belnovio.cofac.sales.con;

import com.belnovio.cofac.accounting2.SwingTableUtils;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class DialogOpenAction extends AbstractAction {
    final RestaurantSales owner;

    DialogOpenAction(RestaurantSales owner) {
        this.owner = owner;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        SwingTableUtils.selectNextRow(owner.salesTable);
    }
}
