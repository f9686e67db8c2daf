/*
 * Swing action shown as a "..." button that, when fired, hands control back to its owning
 * AddCertificadoDialog by calling browseFile, so the dialog itself does the file browsing.
 */
package com.belnovio.cofac.config.dialogs;

import com.belnovio.common.swing.action.DefaultAction;

import java.awt.event.ActionEvent;

import javax.swing.Action;

final class BrowseCertificateAction extends DefaultAction {

    final AddCertificadoDialog owner;

    BrowseCertificateAction(AddCertificadoDialog owner) {
        this.owner = owner;
    }

    @Override
    protected void init() {
        putValue(Action.NAME, "...");
        putValue(Action.SHORT_DESCRIPTION, "Buscar archivo de certificado en el sistema");
    }

    @Override
    protected void doAction(ActionEvent evt) {
        this.owner.browseFile();
    }
}
