/*
 * When triggered, calls the CounterSales owner's refresh. It sets no name, icon or enabled-state
 * rule.
 */
package com.belnovio.cofac.sales.con;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class SaleRefreshAction extends AbstractAction {
    final CounterSales owner;
    SaleRefreshAction(CounterSales aOwner) {
        owner = aOwner;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        owner.refresh();
    }
}
