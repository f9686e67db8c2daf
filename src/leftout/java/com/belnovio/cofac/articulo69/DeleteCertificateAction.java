/*
 * Action that asks the owning panel to delete the selected SAT certificate; it is enabled only
 * when exactly one table row is selected.
 */
package com.belnovio.cofac.articulo69;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

final class DeleteCertificateAction extends DefaultAction {
    final SatCertificatePanel owner;
    DeleteCertificateAction(SatCertificatePanel owner) { this.owner=owner; super(); }
    @Override
    public void init() {
        // The initial enabled state comes from the selection at setup; the listener added below is
        // given this action to handle later selection changes.
        super.setEnabled(this.checkEnabled());
        putValue(Action.NAME, "Borrar");
        putValue(Action.SHORT_DESCRIPTION, "Eliminar el Certificado del SAT (solo si se equivoco, NO RECOMENDADO)");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/award_star_delete.png"));
        this.owner.certTable.getSelectionModel().addListSelectionListener(new DeleteCertificateSelectionListener(this));
    }
    @Override
    protected boolean checkEnabled() {
        return owner.certTable.getSelectedRowCount()==1;
    }
    @Override
    protected void doAction(ActionEvent ae) {
        owner.deleteCertificate();
    }
}
