/*
 * Button action labelled "Agregar" with an add icon. init sets its name, tooltip and icon, and
 * running it calls addAccounts on the DiscountApplyDialog passed to the constructor.
 */
package com.belnovio.cofac.cobro.ui;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

/**
 * Agrega una CxC a la que se aplicará un descuento
 */
public final class AddCxcAction extends DefaultAction {

    final DiscountApplyDialog owner;

    protected AddCxcAction(DiscountApplyDialog owner) {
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
