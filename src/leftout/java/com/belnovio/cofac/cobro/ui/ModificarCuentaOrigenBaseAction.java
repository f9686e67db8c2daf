/*
 * Edit action for a PaymentCaptureDialog's issuerAccount combo; firing it calls editBankAccount.
 */
package com.belnovio.cofac.cobro.ui;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

public final class ModificarCuentaOrigenBaseAction extends DefaultAction {

    final PaymentCaptureDialog owner;

    protected ModificarCuentaOrigenBaseAction(final PaymentCaptureDialog owner) {
        this.owner = owner;
    }

    public void init() {
        putValue(SHORT_DESCRIPTION, "Modificar la cuenta de origen");
        putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/page_edit.png"));
        // Requires the owner's issuerAccount combo to exist already, since init reads it and
        // registers a ModificarCuentaOrigenBaseItemListener on it.
        setEnabled(checkEnabled());
        this.owner.issuerAccount.addItemListener(new ModificarCuentaOrigenBaseItemListener(this));
    }

    @Override
    protected boolean checkEnabled() {
        // Index 0 counts as no account: an index of 0 or -1 disables the action, and an index of 1
        // enables it.
        return this.owner.issuerAccount.getSelectedIndex() > 0;
    }

    protected void doAction(final ActionEvent event) {
        this.owner.editBankAccount();
    }
}
