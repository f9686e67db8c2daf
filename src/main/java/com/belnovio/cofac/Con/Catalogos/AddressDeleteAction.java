/*
 * Action for ClientSupplierDialog that deletes an address, enabled only while exactly one row of
 * the owner's address table is selected; running it calls the owner's deleteAddress.
 */
package com.belnovio.cofac.Con.Catalogos;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

public class AddressDeleteAction extends DefaultAction {
    final ClientSupplierDialog owner;

    protected AddressDeleteAction(final ClientSupplierDialog owner) {
        this.owner = owner;
    }

    protected void init() {
        putValue(NAME, "Eliminar");
        putValue(SHORT_DESCRIPTION, "Eliminar Domicilio");
        putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/book_delete.png"));
        // The initial enabled state comes from the current selection, before any selection event
        // arrives; the listener registered next is attached to the table's selection model to
        // receive later changes.
        setEnabled(checkEnabled());
        owner.getAddressTable().getSelectionModel().addListSelectionListener(new TableSelectionEnabler(this));
    }

    @Override
    protected boolean checkEnabled() {
        return owner.getAddressTable().getSelectedRowCount() == 1;
    }

    protected void doAction(final ActionEvent e) {
        owner.deleteAddress();
    }
}
