/*
 * Action that asks its PaymentsPanel to show the list of transfer payments captured when the
 * action was built. It is enabled only when that list has entries.
 */
package com.belnovio.cofac.ventas.dialogs;

import com.belnovio.cofac.dto.empresa.ventas.support.VentaDocumentoDtoSupport;
import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;

final class TransferListAction extends DefaultAction {

    List<VentaDocumentoDtoSupport> documents;

    final PaymentsPanel owner;

    TransferListAction(final PaymentsPanel parent, final List documents) {
        super(false);
        this.owner = parent;
        this.documents = documents;
        this.init();
    }

    @Override
    public void init() {
        // This class checks for an empty list only here and does not recompute it when the list
        // changes later.
        this.setEnabled(documents.size() > 0);
        this.putValue(Action.NAME, "Detalle");
        this.putValue(Action.SHORT_DESCRIPTION, "Mostrar el listado de los cobros con transferencia");
        this.putValue(AbstractAction.SMALL_ICON, ResourceUtils.getImage("org/freedesktop/tango/16x16/apps/preferences-system-windows.png"));
    }

    @Override
    protected void doAction(ActionEvent e) {
        // Hands over the same list instance captured at construction.
        owner.showTransferList(this.documents);
    }
}
