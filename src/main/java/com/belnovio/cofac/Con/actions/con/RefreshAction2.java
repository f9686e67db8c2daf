/*
 * Plain Swing action with no license check and no name, icon or description set; firing it calls
 * procesarEntrada on the RestaurantSalesPanel.
 */
package com.belnovio.cofac.Con.actions.con;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class RefreshAction2 extends AbstractAction {
    final RestaurantSalesPanel controller;
    RefreshAction2(RestaurantSalesPanel controller) {
        this.controller = controller;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        controller.procesarEntrada();
    }
}
