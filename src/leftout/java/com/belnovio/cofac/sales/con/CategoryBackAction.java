/*
 * When triggered, moves the owner's category selection one level back through goBackCategory. init
 * only supplies label, tooltip and icon. It sets no enabled state and registers no listener, so
 * nothing here ever disables the action.
 */
package com.belnovio.cofac.sales.con;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

final class CategoryBackAction extends DefaultAction{
    final RestaurantSales owner;

    CategoryBackAction(RestaurantSales aOwner) {
        owner = aOwner;
    }

    public void init() {
        putValue(Action.NAME, "Atrás");
        putValue(Action.SHORT_DESCRIPTION, "Cambiar la categoria seleccionada a un nivel atrás");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/arrow_left.png"));
    }

    protected void doAction(ActionEvent e) {
        owner.goBackCategory();
    }
}
