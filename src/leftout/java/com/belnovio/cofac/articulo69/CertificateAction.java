/*
 * Action for the SAT certificate table that opens the selected certificate through the owning
 * panel, and is enabled only while exactly one row is selected.
 */
package com.belnovio.cofac.articulo69;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

final class CertificateAction extends DefaultAction {
    final SatCertificatePanel owner;
    CertificateAction(SatCertificatePanel owner) { this.owner=owner; super(); }
    @Override
    public void init() {
        // Sets the starting enabled state from the current selection; later selection changes
        // reach the listener registered below, which is given this action.
        super.setEnabled(this.checkEnabled());
        putValue(Action.NAME, "Certificado");
        putValue(Action.SHORT_DESCRIPTION, "Mostrar certificado");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("org/freedesktop/tango/16x16/mimetypes/application-certificate.png"));
        this.owner.certTable.getSelectionModel().addListSelectionListener(new CertificateSelectionListener(this));
    }
    @Override
    protected boolean checkEnabled() { return owner.certTable.getSelectedRowCount()==1; }
    @Override
    protected void doAction(ActionEvent ae) { owner.openCertificate(); }
}
