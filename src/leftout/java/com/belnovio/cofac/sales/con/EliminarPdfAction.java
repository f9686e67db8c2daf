/*
 * Swing action labelled "Eliminar" that delegates to the service order panel's onDeletePdf. Its
 * init sets only the name and tooltip, so no enablement check or listener is attached here.
 */
package com.belnovio.cofac.sales.con;

import com.belnovio.common.swing.action.DefaultAction;

import java.awt.event.ActionEvent;

import javax.swing.Action;

final class EliminarPdfAction extends DefaultAction {
    final ServiceOrderPanel owner;

    EliminarPdfAction(final ServiceOrderPanel owner) {
        this.owner = owner;
        super();
    }

    public void init() {
        putValue(Action.NAME, "Eliminar");
        putValue(Action.SHORT_DESCRIPTION, "Elimina el pdf si ya fue generado");
    }

    protected void doAction(final ActionEvent e) {
        owner.onDeletePdf();
    }
}
