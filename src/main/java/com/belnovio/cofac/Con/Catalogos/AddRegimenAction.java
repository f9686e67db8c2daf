/*
 * Toolbar action that asks the client/supplier dialog to add a tax regime. It is enabled only
 * while the dialog's client checkbox is selected, and this is checked again each time the dialog
 * fires an es_cliente property change.
 */
package com.belnovio.cofac.Con.Catalogos;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

final class AddRegimenAction extends DefaultAction {
    final ClientSupplierDialog owner;

    AddRegimenAction(ClientSupplierDialog owner) {
        // The field is assigned before super(), so owner is already set for any code the
        // superclass constructor runs.
        this.owner = owner;
        super();
    }

    @Override
    public void init() {
        this.setEnabled(checkEnabled());
        putValue(SHORT_DESCRIPTION, "Agregar régimen fiscal");
        putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/add.png"));
        this.setEnabled(false);
        owner.addPropertyChangeListener("es_cliente",
                evt -> AddRegimenAction.this.setEnabled(this.checkEnabled()));
    }

    @Override
    protected boolean checkEnabled() {
        return owner.clientCheck.isSelected();
    }

    @Override
    protected void doAction(ActionEvent e) {
        owner.addRegimen();
    }
}
