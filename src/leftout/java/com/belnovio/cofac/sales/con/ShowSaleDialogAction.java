/*
 * When triggered, moves the selection of the CounterSales owner's salesTable to the next row
 * through SwingTableUtils. The field is read directly, so the table must already be set.
 */
package com.belnovio.cofac.sales.con;

import com.belnovio.cofac.accounting2.SwingTableUtils;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class ShowSaleDialogAction extends AbstractAction {
    final CounterSales owner;

    ShowSaleDialogAction(CounterSales aOwner) {
        owner = aOwner;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        SwingTableUtils.selectNextRow(owner.salesTable);
    }
}
