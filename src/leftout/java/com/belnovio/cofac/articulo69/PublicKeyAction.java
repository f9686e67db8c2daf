/*
 * Action that asks the owning SatCertificatePanel to show the public key of the selected
 * certificate; it is enabled only when exactly one table row is selected.
 */
package com.belnovio.cofac.articulo69;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

final class PublicKeyAction extends DefaultAction {
    final SatCertificatePanel owner;
    PublicKeyAction(SatCertificatePanel owner) { this.owner=owner; super(); }
    @Override
    public void init() {
        // The enabled state is taken from the selection at setup; the listener registered below
        // receives this action so it can follow later selection changes.
        super.setEnabled(this.checkEnabled());
        putValue(Action.NAME, "Llave Pública");
        putValue(Action.SHORT_DESCRIPTION, "Mostrar la llave pública del certificado");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/key.png"));
        this.owner.certTable.getSelectionModel().addListSelectionListener(new PublicKeySelectionListener(this));
    }
    @Override
    protected boolean checkEnabled() {
        return owner.certTable.getSelectedRowCount()==1;
    }
    @Override
    protected void doAction(ActionEvent ae) {
        owner.showPublicKey();
    }
}
