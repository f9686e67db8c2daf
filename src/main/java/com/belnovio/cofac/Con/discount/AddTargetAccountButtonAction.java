/*
 * Icon-only action with a tooltip and no NAME that asks the owning PaymentCaptureDialog5 to add a
 * target account through addCuenta; it adds no enabling logic of its own.
 */
package com.belnovio.cofac.Con.discount;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

public final class AddTargetAccountButtonAction extends DefaultAction {

    final PaymentCaptureDialog5 owner;

    protected AddTargetAccountButtonAction(PaymentCaptureDialog5 owner) {
        this.owner = owner;
    }

    public void init() {
        putValue(SHORT_DESCRIPTION, "Agregar cuenta destino");
        putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/page_add.png"));
    }

    protected void doAction(ActionEvent e) {
        owner.addCuenta();
    }
}
