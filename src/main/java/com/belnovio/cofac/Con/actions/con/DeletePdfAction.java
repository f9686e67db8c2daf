/*
 * A drop-down entry labelled "Eliminar" that asks the sales panel to discard its cached PDF. It
 * adds no enable rule of its own and keeps only the panel reference.
 */
package com.belnovio.cofac.Con.actions.con;

import com.belnovio.common.swing.action.DefaultAction;

import java.awt.event.ActionEvent;

final class DeletePdfAction extends DefaultAction  {

    final TicketSalesPanel view;
    
    DeletePdfAction(TicketSalesPanel view) {
        this.view = view;
    }
    
    @Override
    public void init() {
        putValue(NAME, "Eliminar");
        putValue(SHORT_DESCRIPTION, "Elimina el pdf si ya fue generado");    }

    @Override
    protected void doAction(ActionEvent e) {
      view.deletePdfCache();
    }
}
