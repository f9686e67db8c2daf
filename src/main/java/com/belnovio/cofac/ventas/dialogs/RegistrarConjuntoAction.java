package com.belnovio.cofac.ventas.dialogs;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

/**
 * Builds an action for registering a new set of attribute values. Running it calls
 * addAttributeGroup on the owning ProductExitDialog.
 */
final class RegistrarConjuntoAction extends DefaultAction {
    RegistrarConjuntoAction(ProductExitDialog owner) {
        this.owner = owner;
    }

    public void init() {
        // The enabled state comes from checkEnabled once, before the name and icon are set. This
        // class does not override checkEnabled.
        setEnabled(checkEnabled());
        putValue(NAME, "Registrar Conjunto");
        putValue(SHORT_DESCRIPTION, "Registrar nueva combinación o conjunto de valores para el grupo de atributos del producto");
        putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/tag_blue.png"));
    }

    protected void doAction(ActionEvent e) {
        owner.addAttributeGroup();
    }

    final ProductExitDialog owner;
}
