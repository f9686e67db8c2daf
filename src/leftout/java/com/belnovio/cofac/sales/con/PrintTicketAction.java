/*
 * Prints the ticket of the sale in progress through the RestaurantSales owner. initialize sets
 * only label, tooltip and icon, with no enabled-state rule or listener.
 */
package com.belnovio.cofac.sales.con;

import com.belnovio.cofac.accountpicker.BaseAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

final class PrintTicketAction extends BaseAction {
    final RestaurantSales owner;

    PrintTicketAction(RestaurantSales aOwner) {
        super(aOwner.getController().getParentComponent());
        owner = aOwner;
    }

    @Override
    public void initialize() {
        putValue(Action.NAME, "Imprimir");
        putValue(Action.SHORT_DESCRIPTION, "Imprimir el ticket de la venta en proceso");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("org/freedesktop/tango/16x16/actions/document-print.png"));
    }

    @Override
    protected void performAction(ActionEvent e) {
        // Holding Ctrl passes true and other modifiers are ignored, so Ctrl+Shift also gives true
        // and Shift alone gives false.
        owner.printTicket((e.getModifiers() & ActionEvent.CTRL_MASK) == ActionEvent.CTRL_MASK);
    }
}
