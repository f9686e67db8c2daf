/*
 * Action on the retention-payment panel labelled for exporting XML and PDF files; triggering it
 * passes true to the panel's exportSelected, which does the export.
 */
package com.belnovio.cofac.Con.actions3;

import com.belnovio.common.swing.action.DefaultAction;

import java.awt.event.ActionEvent;

final class ExportXmlPdfAction2 extends DefaultAction {
    ExportXmlPdfAction2(RetencionPagoEmitidasPanel owner1) {
        super();
        this.owner = owner1;
    }

    @Override
    public void init() {
        this.putValue(NAME, "Exportar XML's y PDF's");
        this.putValue(SHORT_DESCRIPTION, "Exportar los archivos XML y PDF");
    }

    @Override
    protected void doAction(ActionEvent event) {
        this.owner.exportSelected(true);
    }

    final RetencionPagoEmitidasPanel owner;
}
