/*
 * Makes the restaurant sales panel recalculate its prices on every action event; the event itself
 * is ignored.
 */
package com.belnovio.cofac.Con.actions.con;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class OwnerActionListener implements ActionListener {

    final RestaurantSalesPanel owner;

    OwnerActionListener(final RestaurantSalesPanel owner) {
        this.owner = owner;
    }

    @Override
    public void actionPerformed(final ActionEvent e) {
        owner.recalcularPrecios();
    }
}
