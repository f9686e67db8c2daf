/*
 * Action that sends the selected withholding-payment PDFs to print through
 * panel.printSelectedPdfs(). Its enabled state is set in init() and refreshed through an
 * ExportMenuRefreshListener on TABLE_ROW_SELECTION.
 */
package com.belnovio.cofac.Con.actions3;

import com.belnovio.common.swing.action.DefaultAction;

import java.awt.event.ActionEvent;

final class ImprimirPdfAction extends DefaultAction
{
    final RetencionPagoEmitidasPanel panel;

    ImprimirPdfAction(RetencionPagoEmitidasPanel retencionPagoEmitidasPanel1)
    {
        panel = retencionPagoEmitidasPanel1;
    }

    public void init()
    {
        setEnabled(checkEnabled());
        putValue("Name", "Imprimir");
        putValue("ShortDescription", "Manda a imprimir los archivos PDF seleccionados");
        panel.addListener("TABLE_ROW_SELECTION", new ExportMenuRefreshListener(this));
    }

    @Override
    protected boolean checkEnabled()
    {
        // Any non-empty selection enables it; unlike the validate actions, no edit permission is
        // checked.
        return panel.getTable() != null && panel.getTable().getSelectedRowCount() > 0;
    }

    protected void doAction(ActionEvent actionevent)
    {
        panel.printSelectedPdfs();
    }
}
