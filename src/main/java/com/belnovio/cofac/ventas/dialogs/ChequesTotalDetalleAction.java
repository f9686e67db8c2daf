/*
 * Builds a "Detalle" action that passes its PaymentsPanel, a list of sale documents and a total to
 * the three-argument PaymentsPanel.showChequesDetail. It is enabled only if the list is non-empty
 * when init runs.
 */
package com.belnovio.cofac.ventas.dialogs;

import com.belnovio.cofac.dto.empresa.ventas.support.VentaDocumentoDtoSupport;
import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.math.BigDecimal;
import java.util.List;

final class ChequesTotalDetalleAction extends DefaultAction {

    List<VentaDocumentoDtoSupport> documentos;
    /**
     * The total is stored and passed on as given; nothing here checks it against the documents.
     */
    BigDecimal total;
    final PaymentsPanel owner;

    ChequesTotalDetalleAction(PaymentsPanel owner, List documentos, BigDecimal total) {
        super(false);
        this.owner = owner;

        this.documentos = documentos;
        this.total = total;
        // init runs after both fields are set, since setEnabled reads documentos.size(); a null
        // list throws NullPointerException here.
        init();
    }

    public void init() {
        setEnabled(documentos.size() > 0);
        putValue(NAME, "Detalle");
        putValue(SHORT_DESCRIPTION, "Mostrar el listado de los cobros con cheque");
        putValue(SMALL_ICON, ResourceUtils.getImage("org/freedesktop/tango/16x16/apps/preferences-system-windows.png"));
    }

    protected void doAction(ActionEvent e) {
        PaymentsPanel.showChequesDetail(owner, documentos, total);
    }
}
