/*
 * Plain Swing action that asks SwingHelper to select the previous row of the restaurant panel's
 * products table, reading the table field anew on each invocation.
 */
package com.belnovio.cofac.Con.actions.con;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import com.belnovio.cofac.util2.SwingHelper;

class ExternalDelegateAction extends AbstractAction {
    final RestaurantSalesPanel owner;

    ExternalDelegateAction(RestaurantSalesPanel restaurantsalespanel) {
        super();
        this.owner = restaurantsalespanel;
    }

    @Override
    public void actionPerformed(ActionEvent actionevent) {
        SwingHelper.selectPreviousRow(owner.productosTable);
    }
}
