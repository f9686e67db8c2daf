/*
 * Mirrors EliminarPdfAction for the issued withholding-payment panel, calling
 * panel.deleteCachedPdf() instead. init() computes the enabled state, then registers an
 * EditRefreshListener under TABLE_ROW_SELECTION.
 */
package com.belnovio.cofac.Con.actions3;

import com.belnovio.cofac.dto.empresa.cfdi.retencionpago.RetencionPagoEmitidoDto;
import com.belnovio.common.swing.action.DefaultAction;

import java.awt.event.ActionEvent;

final class EliminarRetencionPdfAction extends DefaultAction
{
    final RetencionPagoEmitidasPanel panel;

    EliminarRetencionPdfAction(RetencionPagoEmitidasPanel retencionPagoEmitidasPanel1)
    {
        panel = retencionPagoEmitidasPanel1;
    }

    public void init()
    {
        setEnabled(checkEnabled());
        putValue("Name", "Eliminar");
        putValue("ShortDescription", "Elimina el pdf si ya fue generado");
        panel.addListener("TABLE_ROW_SELECTION", new EditRefreshListener(this));
    }

    @Override
    protected boolean checkEnabled()
    {
        if (panel.getTable() != null && panel.getTable().getSelectedRowCount() == 1)
        {
            RetencionPagoEmitidoDto dto = panel.getSelectedDto();
            // Enabled only for a single selected row whose XML id is above 0. Zero rows, several
            // rows, or XML id 0 all give false.
            return dto.getXmlId() > 0;
        } else
        {
            return false;
        }
    }

    protected void doAction(ActionEvent actionevent)
    {
        panel.deleteCachedPdf();
    }
}
