/*
 * Licensed action with the label Agregar and the silk add icon; performing it calls crearTicket on
 * the RestaurantSalesPanel.
 */
package com.belnovio.cofac.Con.actions.con;

import com.belnovio.cofac.ui.LicensedAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

final class AddTicketAction extends LicensedAction {
    final RestaurantSalesPanel controller;

    AddTicketAction(RestaurantSalesPanel controller) {
        // The license comes from the panel's update base, so getUpdateBase must return non-null
        // here or the constructor throws.
        super(controller.getUpdateBase().getLicense());
        this.controller = controller;
    }

    @Override
    public void initialize() {
        putValue(Action.NAME, "Agregar");
        putValue(Action.SHORT_DESCRIPTION, "Agregar nuevo ticket a la mesa seleccionada");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/add.png"));
    }

    @Override
    protected void perform(ActionEvent e) {
        controller.crearTicket();
    }
}
