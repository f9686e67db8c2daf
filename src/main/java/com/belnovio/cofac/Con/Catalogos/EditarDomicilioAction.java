/*
 * Edit action for the address table of ClientSupplierDialog, enabled only while exactly one row is
 * selected, and forwarding each click to editAddress.
 */
package com.belnovio.cofac.Con.Catalogos;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

public class EditarDomicilioAction extends DefaultAction {

    final ClientSupplierDialog parent;

    protected EditarDomicilioAction(ClientSupplierDialog parent) {
        this.parent = parent;
    }

    @Override
    protected void init() {
        this.putValue(Action.NAME, "Editar");
        this.putValue(Action.SHORT_DESCRIPTION, "Editar Domicilio");
        this.putValue(Action.SMALL_ICON,
            ResourceUtils.getImage("com/famfamfam/silk/book_edit.png"));
        // Sets the starting state before any selection event arrives; the address table must
        // already exist when init runs, because it is read here.
        this.setEnabled(this.checkEnabled());
        this.parent.getAddressTable().getSelectionModel().addListSelectionListener(
            new RowSelectionEnabler(this));
    }

    @Override
    protected boolean checkEnabled() {
        // No selection and a multi-row selection both disable editing.
        return this.parent.getAddressTable().getSelectedRowCount() == 1;
    }

    @Override
    protected void doAction(ActionEvent e) {
        this.parent.editAddress();
    }

}
