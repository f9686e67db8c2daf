/*
 * Opens the PDF of the selected retention/payment voucher through the panel. It is enabled only
 * when exactly one table row is selected, and each TABLE_ROW_SELECTION event re-checks this.
 */
package com.belnovio.cofac.Con.actions3;

import com.belnovio.common.swing.action.DefaultAction;

import java.awt.event.ActionEvent;

final class ShowPdfAction extends DefaultAction {

    final RetencionPagoEmitidasPanel owner;

    ShowPdfAction(RetencionPagoEmitidasPanel pt) {
        this.owner = pt;
        super();
    }

    public void init() {
        setEnabled(checkEnabled());

        putValue(NAME, "Mostrar");
        putValue(SHORT_DESCRIPTION, "Mostrar el archivo PDF del CFDI");

        owner.addListener("TABLE_ROW_SELECTION", new PropertyEnableListener8(this));
    }

    @Override
    protected boolean checkEnabled() {
        // Session state is not part of this test; zero or multiple selected rows disable the
        // action.
        return owner.getTable() != null
            && owner.getTable().getSelectedRowCount() == 1;
    }

    protected void doAction(ActionEvent ae) {
        owner.openPdf();
    }
}
