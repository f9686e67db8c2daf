/*
 * Toolbar action that adds a new ticket to the selected table by calling the RestaurantSales
 * panel's addTicket. The base class gets its parent frame from the panel's view, so the panel's
 * view must exist when the action is built.
 */
package com.belnovio.cofac.sales.con;

import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import com.belnovio.cofac.accountpicker.BaseAction;

final class AddTicketAction extends BaseAction {

    final RestaurantSales panel;

    AddTicketAction(RestaurantSales panel) {
        super(panel.getView().getFrame());
        this.panel = panel;
    }

    @Override
    public void initialize() {
        putValue(NAME, "Agregar");
        putValue(SHORT_DESCRIPTION, "Agregar nuevo ticket a la mesa seleccionada");
        putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/add.png"));
    }

    @Override
    protected void performAction(ActionEvent action) {
        panel.addTicket();
    }

}
