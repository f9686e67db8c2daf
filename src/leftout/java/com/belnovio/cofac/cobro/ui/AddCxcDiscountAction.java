/*
 * Button action labelled "Agregar" with an add icon and a tooltip about adding a CxC for a
 * discount. init sets those values, and running it calls addAccounts on the ApplyDiscountDialog
 * given at construction.
 */
package com.belnovio.cofac.cobro.ui;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

public final class AddCxcDiscountAction extends DefaultAction {

    final ApplyDiscountDialog owner;

    protected AddCxcDiscountAction(ApplyDiscountDialog owner) {
        this.owner = owner;
    }

    public void init() {
        putValue(Action.NAME, "Agregar");
        putValue(Action.SHORT_DESCRIPTION, "Agregar CxC a la que se aplicará un descuento");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/application_add.png"));
    }

    protected void doAction(ActionEvent e) {
        owner.addAccounts();
    }

}
