/*
 * A menu entry that reprints the selected sale's CFDI in ticket form through the panel. It starts
 * disabled. A ReprintCfdiListener is registered for table-row-selection events, and that listener
 * is the only thing that gets the selection change to this entry.
 */
package com.belnovio.cofac.Con.actions.con;

import com.belnovio.cofac.dto.empresa.ventas.VentaDto;
import com.belnovio.common.swing.action.DefaultAction;

import java.awt.event.ActionEvent;

final class ReprintCfdiAction extends DefaultAction  {

    final TicketSalesPanel view;
    
    ReprintCfdiAction(TicketSalesPanel view) {
        this.view = view;
    }
    
    @Override
    public void init() {
        putValue(NAME, "Reimprimir CFDI");
        putValue(SHORT_DESCRIPTION, "Reimprimir el CFDI de la venta en formato ticket");
        setEnabled(false);
        view.addListener("TABLE_ROW_SELECTION", new ReprintCfdiListener(this));
    }

    @Override
    protected boolean checkEnabled() {
        if (!view.getAppContext().isEnabled() || view.getTable() == null
                || (view.getTable().getSelectedRowCount() != 1)) {
            return false;
        }
        // The row is read through the table's getSelectedPojo, not through the panel's
        // getSelectedDto.
        VentaDto selectedVenta = view.getTable().getSelectedPojo();
        // Exactly one row must be selected and its getIngresoId() must be above zero. A value of
        // 0, for example, keeps the entry disabled.
        return selectedVenta.getIngresoId() > 0;
    }

    @Override
    protected void doAction(ActionEvent e) {
        view.printCfdi();
    }
}
