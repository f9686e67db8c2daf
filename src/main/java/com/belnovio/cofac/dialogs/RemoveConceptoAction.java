/*
 * Action for removing line items from the quotation: it stays enabled while one or more rows of
 * partidasTable are selected, and it calls CotizacionDialog.eliminarPartidas.
 */
package com.belnovio.cofac.dialogs;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

/**
 * Remove concepto action
 */
final class RemoveConceptoAction extends DefaultAction {

    final CotizacionDialog dialog;

    RemoveConceptoAction(CotizacionDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void init() {
        setEnabled(checkEnabled());
        putValue(NAME, "Quitar");
        putValue(SHORT_DESCRIPTION, "Eliminar el concepto de la cotizacion");
        putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/table_delete.png"));

        // The listener is given this action so it can follow selection changes after the initial
        // state set above.
        dialog.partidasTable.getSelectionModel().addListSelectionListener(new ToolbarEnableListener(this));
    }

    @Override
    protected void doAction(ActionEvent e) {
        dialog.eliminarPartidas();
    }

    @Override
    protected boolean checkEnabled() {
        // Any non-empty selection enables it, unlike the edit action, which needs exactly one row.
        return dialog.partidasTable.getSelectedRowCount() > 0;
    }
}
