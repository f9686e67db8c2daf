/*
 * Menu action on the withholding-payment panel that calls owner.exportSelected(false), which its
 * label describes as exporting only the XML files. It sets no enabled state itself.
 */
package com.belnovio.cofac.Con.actions3;

import com.belnovio.common.swing.action.DefaultAction;

import java.awt.event.ActionEvent;

final class ExportarXmlAction extends DefaultAction
{
    final RetencionPagoEmitidasPanel owner;

    ExportarXmlAction(RetencionPagoEmitidasPanel pt)
    {
        super();
        owner = pt;
    }

    public void init()
    {
        putValue("Name", "Exportar solo XML's");
        putValue("ShortDescription", "Exportar solo los archivos XML");
    }

    protected void doAction(ActionEvent actionevent)
    {
        owner.exportSelected(false);
    }
}
