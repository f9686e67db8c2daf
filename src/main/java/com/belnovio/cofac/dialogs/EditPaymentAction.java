/*
 * Action that calls editPayment on its PaymentsDialog. It is enabled only while exactly one row of
 * the dialog's paymentsTable is selected.
 */
package com.belnovio.cofac.dialogs;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

class EditPaymentAction extends DefaultAction {

    final PaymentsDialog owner;

    EditPaymentAction(PaymentsDialog pOwner) {
        this.owner = pOwner;
    }

    /**
     * Sets the label, tooltip and icon, then registers a selection listener built with this action
     * on the owner's table; paymentsTable must already exist when init runs.
     */
    protected void init() {
        this.putValue(NAME, "Modificar");
        this.putValue(SHORT_DESCRIPTION, "Modifica el pago seleccionado");
        this.putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/table_edit.png"));
        setEnabled(checkEnabled());
        owner.paymentsTable.getSelectionModel().addListSelectionListener( new EnablingSelectionListener(this));
    }

    @Override
    protected boolean checkEnabled() {
        return this.owner.paymentsTable.getSelectedRowCount() == 1;
    }

    public void doAction(ActionEvent pE) {
        this.owner.editPayment();
    }
}
