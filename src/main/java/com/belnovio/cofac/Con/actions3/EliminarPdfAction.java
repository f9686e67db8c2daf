/*
 * Unlicensed action that deletes a received voucher's generated PDF through panel.eliminarPdf().
 * init() sets the enabled state, then keeps it in step with row selection through an
 * EliminarPdfSelectionListener.
 */
package com.belnovio.cofac.Con.actions3;

import com.belnovio.cofac.dto.empresa.EgresoDto;
import com.belnovio.common.swing.action.DefaultAction;

import java.awt.event.ActionEvent;

final class EliminarPdfAction extends DefaultAction
{
    final ComprobantesRecibidosPanel panel;

    EliminarPdfAction(ComprobantesRecibidosPanel comprobantesRecibidosPanel1)
    {
        panel = comprobantesRecibidosPanel1;
    }

    public void init()
    {
        setEnabled(checkEnabled());
        putValue("Name", "Eliminar");
        putValue("ShortDescription", "Elimina el pdf si ya fue generado");
        panel.addListener("TABLE_ROW_SELECTION", new EliminarPdfSelectionListener(this));
    }

    @Override
    protected boolean checkEnabled()
    {
        if (panel.getTable() != null && panel.getTable().getSelectedRowCount() == 1)
        {
            EgresoDto dto = panel.getSelectedDto();
            // Requires exactly one selected row whose XML id is greater than 0. A row with XML id
            // 0 keeps the action disabled.
            return dto.getXmlId() > 0;
        } else
        {
            return false;
        }
    }

    protected void doAction(ActionEvent actionevent)
    {
        panel.eliminarPdf();
    }
}
