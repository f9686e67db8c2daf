/*
 * Icon-only action for adding a target account in CobroFactorajeDialog, whose enabled state
 * follows whether the dialog's account combo is enabled.
 */
package com.belnovio.cofac.Con.discount;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

public final class AddTargetAccountAction extends DefaultAction {

    final CobroFactorajeDialog owner;

    protected AddTargetAccountAction(CobroFactorajeDialog owner) {
        this.owner = owner;
    }

    public void init() {
        putValue(SHORT_DESCRIPTION, "Agregar cuenta destino");
        putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/page_add.png"));
        // It starts disabled and is re-evaluated only when the owner fires a "formaPago" property
        // change, so a combo enabled by other means leaves the button off until that event
        // arrives.
        setEnabled(false);

        owner.addPropertyChangeListener("formaPago", e -> setEnabled(checkEnabled()) );
    }

    @Override
    protected boolean checkEnabled() {
        // The action is usable exactly when the owner has enabled cuentaContribuyenteCombo.
        return owner.cuentaContribuyenteCombo.isEnabled();
    }

    protected void doAction(ActionEvent e) {
        owner.agregarCuentaContribuyente();
    }
}
