/*
 * Button action placed beside the national bank combo of ChequePaymentDialog: init sets its
 * enabled state, tooltip and search icon, and each click hands control back to the dialog's
 * openBankSelector.
 */
package com.belnovio.cofac.assetdisposal.dialog;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

final class BankSelectAction extends DefaultAction {

    final ChequePaymentDialog dialog;

    BankSelectAction(final ChequePaymentDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void init() {
        setEnabled(checkEnabled());
        putValue(SHORT_DESCRIPTION, "Seleccionar banco del Catálogo del SAT");
        putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/find.png"));
    }

    protected void doAction(final ActionEvent e) {
        dialog.openBankSelector();
    }
}
