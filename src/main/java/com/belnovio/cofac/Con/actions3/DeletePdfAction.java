/*
 * Menu action that asks the quotation panel to delete its generated PDF. It is enabled only when
 * exactly one table row is selected, and a TABLE_ROW_SELECTION listener re-checks this.
 */
package com.belnovio.cofac.Con.actions3;

import com.belnovio.common.swing.action.DefaultAction;

import java.awt.event.ActionEvent;

final class DeletePdfAction extends DefaultAction {

    final QuotationPanel owner;

    DeletePdfAction(QuotationPanel x) {
        this.owner = x;
        super();
    }

    public void init() {
        setEnabled(checkEnabled());

        putValue(NAME, "Eliminar");
        putValue(SHORT_DESCRIPTION, "Elimina el pdf si ya fue generado");

        owner.addListener("TABLE_ROW_SELECTION", new PendingListenerA(this));
    }

    @Override
    protected boolean checkEnabled() {
        // Session state is not consulted here; no selection, or two or more selected rows,
        // disables the action.
        return owner.getTable() != null
            && owner.getTable().getSelectedRowCount() == 1;
    }

    protected void doAction(ActionEvent e) {
        owner.deletePdf();
    }
}
