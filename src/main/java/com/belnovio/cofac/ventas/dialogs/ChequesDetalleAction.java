/*
 * Builds a "Detalle" action that hands its PaymentsPanel and a list of sale documents to
 * PaymentsPanel.showChequesDetail when run. It is enabled only if the list has at least one entry
 * when init runs.
 */
package com.belnovio.cofac.ventas.dialogs;

import com.belnovio.cofac.dto.empresa.ventas.support.VentaDocumentoDtoSupport;
import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.List;

final class ChequesDetalleAction extends DefaultAction {

    List<VentaDocumentoDtoSupport> documentos;
    final PaymentsPanel owner;

    ChequesDetalleAction(PaymentsPanel owner, List documentos) {
        super(false);
        this.owner = owner;

        this.documentos = documentos;
        // init must come after documentos is assigned, because setEnabled reads the list's size; a
        // null list makes that call throw NullPointerException.
        init();
    }

    public void init() {
        setEnabled(documentos.size() > 0);
        putValue(NAME, "Detalle");
        putValue(SHORT_DESCRIPTION, "Mostrar el listado de los cobros con cheque");
        putValue(SMALL_ICON, ResourceUtils.getImage("org/freedesktop/tango/16x16/apps/preferences-system-windows.png"));
    }

    protected void doAction(ActionEvent e) {
        PaymentsPanel.showChequesDetail(owner, documentos);
    }
}
