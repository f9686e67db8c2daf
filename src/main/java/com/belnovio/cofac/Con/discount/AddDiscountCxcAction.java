/*
 * Action labelled "Agregar" with a tooltip and icon that hands all the work to the owning
 * DiscountApplyDialog's addAccounts, which adds the receivables a discount will apply to.
 */
package com.belnovio.cofac.Con.discount;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

public final class AddDiscountCxcAction extends DefaultAction {

    final DiscountApplyDialog owner;

    protected AddDiscountCxcAction(DiscountApplyDialog owner) {
        this.owner = owner;
    }

    public void init() {
        putValue(NAME, "Agregar");
        putValue(SHORT_DESCRIPTION, "Agregar CxC a la que se aplicará un descuento");
        putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/application_add.png"));
    }

    /**
     * No checks happen here; each trigger calls addAccounts once.
     */
    protected void doAction(ActionEvent e) {
        owner.addAccounts();
    }
}
