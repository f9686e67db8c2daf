/*
 * A Swing action listener that makes its CounterSalesScreen apply the price list again on each
 * action event, ignoring the event's details.
 */
package com.belnovio.cofac.Con.actions.con;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class RefreshActionListener implements ActionListener {
    
    final CounterSalesScreen owner;
    RefreshActionListener(CounterSalesScreen owner) {
        this.owner = owner;
    }
    
    @Override
    public void actionPerformed(ActionEvent e) {
        owner.applyPriceList();
    }
}
