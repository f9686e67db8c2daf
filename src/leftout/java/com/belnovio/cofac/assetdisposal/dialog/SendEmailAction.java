/*
 * Button action labelled "Enviar" with an email icon. Pressing it asks the owning
 * DepreciacionActivoDialog to send the fixed-asset depreciation Excel file through
 * sendExcelByEmail.
 */
package com.belnovio.cofac.assetdisposal.dialog;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

final class SendEmailAction extends DefaultAction {

    final DepreciacionActivoDialog panel;

    SendEmailAction(final DepreciacionActivoDialog panel) {
        this.panel = panel;
    }

    /**
     * Sets only the text, tooltip and icon; unlike BankSelectAction's init, it does not set the
     * enabled state.
     */
    @Override
    public void init() {
        this.putValue(Action.NAME, "Enviar");
        this.putValue(Action.SHORT_DESCRIPTION, "Enviar por correo electrónico el archivo de excel de la "
                + "depreciación del activo fijo");
        this.putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/email_go.png"));
    }

    protected void doAction(final ActionEvent e) {
        panel.sendExcelByEmail();
    }
}
