/*
 * Button action of PaymentCaptureDialog4 that calls addCuentaContribuyente. Its enabled state
 * follows the owner's cuentaContribuyenteCombo, but it is reread only when the owner fires a
 * formaPago property change, through the lambda registered in init.
 */
package com.belnovio.cofac.Con.discount;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

public final class AgregarCuentaDestinoPorFormaAction extends DefaultAction {
    final PaymentCaptureDialog4 owner;

    protected AgregarCuentaDestinoPorFormaAction(PaymentCaptureDialog4 owner) {
        this.owner = owner;
    }

    public void init() {
        this.putValue(Action.SHORT_DESCRIPTION, "Agregar cuenta destino");
        this.putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/page_add.png"));
        // Starts disabled, and only a "formaPago" property change on the owner can enable it.
        this.setEnabled(false);
        // Each init call adds another listener to the owner, so init should run once.
        this.owner.addPropertyChangeListener("formaPago", event -> setEnabled(checkEnabled()));
    }

    @Override
    protected boolean checkEnabled() {
        // Copies the combo's enabled state at the time of the formaPago change, so later changes
        // to the combo alone do not update the action.
        return owner.cuentaContribuyenteCombo.isEnabled();
    }

    protected void doAction(ActionEvent e) {
        this.owner.addCuentaContribuyente();
    }
}
