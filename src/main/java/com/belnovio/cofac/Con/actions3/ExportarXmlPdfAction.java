/*
 * Labels a menu action for IngresosEmitidosPanel and, when it is triggered, hands the whole export
 * to that panel.
 */
package com.belnovio.cofac.Con.actions3;

import com.belnovio.common.swing.action.DefaultAction;

import java.awt.event.ActionEvent;

/**
 * Exports both the XML and PDF files. It defines no enabled-state rule.
 */
final class ExportarXmlPdfAction extends DefaultAction
{
    final IngresosEmitidosPanel panel;

    ExportarXmlPdfAction(IngresosEmitidosPanel ingresosEmitidosPanel1)
    {
        panel = ingresosEmitidosPanel1;
    }

    public void init()
    {
        putValue("Name", "Exportar XML's y PDF's");
        putValue("ShortDescription", "Exportar los archivos XML y PDF");
    }

    protected void doAction(ActionEvent actionevent)
    {
        // The true flag is the only input this action passes; which rows are exported, and how, is
        // decided inside the panel.
        panel.exportarXml(true);
    }
}
