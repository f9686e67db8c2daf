/*
 * Action labelled "Agregar" with the same tooltip and icon as AddDiscountCxcAction, but wired to
 * ApplyDiscountDialog; each trigger just calls that dialog's addAccounts to add receivables for a
 * discount.
 */
package com.belnovio.cofac.Con.discount;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

public final class AddDiscountCxcButtonAction extends DefaultAction {

    final ApplyDiscountDialog owner;

    protected AddDiscountCxcButtonAction(ApplyDiscountDialog owner) {
        this.owner = owner;
    }

    public void init() {
        putValue(NAME, "Agregar");
        putValue(SHORT_DESCRIPTION, "Agregar CxC a la que se aplicará un descuento");
        putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/application_add.png"));
    }

    protected void doAction(ActionEvent e) {
        owner.addAccounts();
    }
}
