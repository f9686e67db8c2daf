package com.belnovio.cofac.ventas.dialogs;

import com.belnovio.common.swing.action.DefaultAction;

import java.awt.event.ActionEvent;

/**
 * Acción que invoca la selección de un ticket en el contexto del diálogo.
 */
final class ImportarCfdiAccion extends DefaultAction {

    final PrintSaleDialog dialog;

    ImportarCfdiAccion(PrintSaleDialog dialog) {
        this.dialog = dialog;
    }

    /**
     * Sets no name, description or icon. doAction only switches the print dialog into ticket
     * selection.
     */
    @Override
    public void init() {

    }

    @Override
    protected void doAction(ActionEvent e) {
        dialog.selectTicketMode();
    }

}
