/*
 * A drop-down entry labelled "Mostrar" that forwards to the panel's openPdf. Going by its
 * description, this shows a preview of an unstamped CFDI or opens the stamped PDF. The panel makes
 * that choice.
 */
package com.belnovio.cofac.Con.actions.con;

import com.belnovio.common.swing.action.DefaultAction;

import java.awt.event.ActionEvent;

final class ShowPdfAction extends DefaultAction  {

    final TicketSalesPanel view;
    
    ShowPdfAction(TicketSalesPanel view) {
        this.view = view;
    }
    
    @Override
    public void init() {
        putValue(NAME, "Mostrar");
        putValue(SHORT_DESCRIPTION, "Mostrar una previsualización del CFDI si no ha sido timbrado o mostrar el archivo PDF del CFDI");        
    }

    @Override
    protected void doAction(ActionEvent e) {
        view.openPdf();
    }
}
