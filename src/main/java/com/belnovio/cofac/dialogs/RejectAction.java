/*
 * Reject button for the cancellation requests dialog: it passes the motive "Rechazar" to
 * SolicitudesProcesoDialog.setMotivo, which confirms the dialog before storing that motive.
 */
package com.belnovio.cofac.dialogs;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

class RejectAction extends DefaultAction {

    final SolicitudesProcesoDialog dialog;

    RejectAction(SolicitudesProcesoDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    protected void init() {
        putValue(NAME, "Rechazar (No Cancelarlos)");
        putValue(SHORT_DESCRIPTION, "Rechazar la cancelación de los CFDIs seleccionados");
        putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/delete.png"));
    }

    @Override
    public void doAction(ActionEvent e) {
        // This string becomes the value getMotivo returns once confirm() has returned.
        dialog.setMotivo("Rechazar");
    }
}
