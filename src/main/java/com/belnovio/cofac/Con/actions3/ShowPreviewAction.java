/*
 * Calls the issued-income panel's abrirPdf() for the selected row. It is enabled only when a table
 * exists with exactly one row selected, and this is re-evaluated on each TABLE_ROW_SELECTION
 * event.
 */
package com.belnovio.cofac.Con.actions3;

import com.belnovio.common.swing.action.DefaultAction;

import java.awt.event.ActionEvent;

final class ShowPreviewAction extends DefaultAction {
    final IngresosEmitidosPanel owner;

    ShowPreviewAction(IngresosEmitidosPanel com) {
        this.owner = com;
        super();
    }

    public void init() {
        setEnabled(checkEnabled());

        putValue(NAME, "Mostrar");
        putValue(SHORT_DESCRIPTION, "Mostrar una previsualizaci\u00f3n del CFDI si no ha sido timbrado o mostrar el archivo PDF del CFDI");

        owner.addListener("TABLE_ROW_SELECTION", new PropertyEnableListener3(this));
    }

    @Override
    protected boolean checkEnabled() {
        // No session check is made here, so this entry can stay enabled while session-gated
        // actions are disabled.
        return owner.getTable() != null
            && owner.getTable().getSelectedRowCount() == 1;
    }

    protected void doAction(ActionEvent ae) {
        owner.abrirPdf();
    }
}
