/*
 * Toolbar action whose init sets its label, tooltip and icon, and which asks the owning
 * ProductForm to add a package item each time it fires.
 */
package com.belnovio.cofac.Con.Catalogos;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

final class AddSubproductAction extends DefaultAction {

    final ProductForm owner;

    AddSubproductAction(ProductForm owner) {
        this.owner = owner;
    }

    public void init() {
        putValue(Action.NAME, "Agregar");
        putValue(Action.SHORT_DESCRIPTION, "Agregar nuevo subproducto al paquete");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/table_add.png"));
    }

    protected void doAction(ActionEvent event) {
        owner.addPackageItem();
    }
}
