/*
 * Action for ClientSupplierDialog that adds an address: init sets its label, tooltip and silk
 * book-add icon, and running it calls the owner's addAddress.
 */
package com.belnovio.cofac.Con.Catalogos;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

public class AddAddressAction3 extends DefaultAction {
    final ClientSupplierDialog owner;

    protected AddAddressAction3(final ClientSupplierDialog owner) {
        this.owner = owner;
    }

    protected void init() {
        // The key is the literal string "Name", which is the same value as the Action.NAME
        // constant used elsewhere.
        putValue("Name", "Agregar");
        putValue(SHORT_DESCRIPTION, "Agregar Domicilio");
        putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/book_add.png"));
    }

    protected void doAction(final ActionEvent e) {
        owner.addAddress();
    }
}
