/*
 * Action for OperadorDialog that deletes an address, enabled only while exactly one row of the
 * owner's domicilio table is selected; running it calls the owner's deleteDomicilio.
 */
package com.belnovio.cofac.Con.Catalogos;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

public class DeleteAddressAction extends DefaultAction {
    final OperadorDialog owner;

    protected DeleteAddressAction(final OperadorDialog owner) {
        this.owner = owner;
    }

    protected void init() {
        putValue(NAME, "Eliminar");
        putValue(SHORT_DESCRIPTION, "Eliminar Domicilio");
        putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/book_delete.png"));
        // The enabled state starts from the current selection; the ListSelectionEnabler registered
        // next is attached to the same table's selection model to receive later changes.
        setEnabled(checkEnabled());
        owner.getDomicilioTable().getSelectionModel().addListSelectionListener(new ListSelectionEnabler(this));
    }

    @Override
    protected boolean checkEnabled() {
        return owner.getDomicilioTable().getSelectedRowCount() == 1;
    }

    protected void doAction(final ActionEvent e) {
        owner.deleteDomicilio();
    }
}
