/*
 * A drop-down entry labelled "Imprimir" that forwards to the panel's printPdf. It keeps no state
 * beyond the panel reference and adds no enable rule.
 */
package com.belnovio.cofac.Con.actions.con;

import com.belnovio.common.swing.action.DefaultAction;

import java.awt.event.ActionEvent;

final class PrintPdfAction extends DefaultAction  {

    final TicketSalesPanel view;
    
    PrintPdfAction(TicketSalesPanel view) {
        this.view = view;
    }
    
    @Override
    public void init() {
        putValue(NAME, "Imprimir");
        putValue(SHORT_DESCRIPTION, "Manda a imprimir los archivos PDF seleccionados");
    }

    @Override
    protected void doAction(ActionEvent e) {
        view.printPdf();
    }
}
