/*
 * Action for PayrollEmployeeDialog that marks an address as the default one, enabled only while
 * exactly one row of the owner's domicilios table is selected; running it calls the owner's
 * setDefaultDomicilio.
 */
package com.belnovio.cofac.Con.Catalogos;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

public class MarkDefaultAddressAction extends DefaultAction {
    final PayrollEmployeeDialog owner;

    protected MarkDefaultAddressAction(final PayrollEmployeeDialog owner) {
        this.owner = owner;
    }

    protected void init() {
        putValue(NAME, "Predetermido");
        putValue(SHORT_DESCRIPTION, "Marcar como predeterminado el domicilio");
        putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/accept.png"));
        // The enabled state starts from the current selection; the RowSelectionEnabler2 registered
        // next is attached to the same table's selection model to receive later changes.
        setEnabled(checkEnabled());
        owner.getDomiciliosTable().getSelectionModel().addListSelectionListener(new RowSelectionEnabler2(this));
    }

    @Override
    protected boolean checkEnabled() {
        return owner.getDomiciliosTable().getSelectedRowCount() == 1;
    }

    protected void doAction(final ActionEvent e) {
        owner.setDefaultDomicilio();
    }
}
