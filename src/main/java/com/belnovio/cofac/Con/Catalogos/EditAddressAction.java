/*
 * Action for PayrollEmployeeDialog that edits an address, enabled only while exactly one row of
 * the owner's domicilios table is selected; running it calls the owner's editDomicilio.
 */
package com.belnovio.cofac.Con.Catalogos;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

public class EditAddressAction extends DefaultAction {
    final PayrollEmployeeDialog owner;

    protected EditAddressAction(final PayrollEmployeeDialog owner) {
        this.owner = owner;
    }

    protected void init() {
        putValue(NAME, "Editar");
        putValue(SHORT_DESCRIPTION, "Editar Domicilio");
        putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/book_edit.png"));
        // The enabled state starts from the current selection; the listener registered next is
        // attached to the same table's selection model to receive later changes.
        setEnabled(checkEnabled());
        owner.getDomiciliosTable().getSelectionModel().addListSelectionListener(new EnableOnSelectionListener(this));
    }

    @Override
    protected boolean checkEnabled() {
        return owner.getDomiciliosTable().getSelectedRowCount() == 1;
    }

    protected void doAction(final ActionEvent e) {
        owner.editDomicilio();
    }
}
