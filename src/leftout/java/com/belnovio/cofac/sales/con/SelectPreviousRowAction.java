/*
 * Key or button action that moves the selection of a RestaurantSales table one row up through
 * SwingTableUtils.
 */
package com.belnovio.cofac.sales.con;

import com.belnovio.cofac.accounting2.SwingTableUtils;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class SelectPreviousRowAction extends AbstractAction {

    final RestaurantSales restaurant;

    SelectPreviousRowAction(RestaurantSales restaurant) {
        this.restaurant = restaurant;
    }

    @Override
    public void actionPerformed(ActionEvent ae) {
        // The panel's table field is read when the action fires rather than in the constructor, so
        // it picks up the table current at that time.
        SwingTableUtils.selectPreviousRow(restaurant.table);
    }
    
}
