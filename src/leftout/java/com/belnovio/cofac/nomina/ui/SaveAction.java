/*
 * Action that asks the severance view to save the selected PDF files. Its enabled state is set
 * once in init from the inherited checkEnabled, with no listener registered here to refresh it.
 */
package com.belnovio.cofac.nomina.ui;

import com.belnovio.common.swing.action.DefaultAction;

import java.awt.event.ActionEvent;

final class SaveAction extends DefaultAction
{
    SaveAction( SeveranceView panel )
    {
        this.panel = panel;
        super();
    }


    public void init()
    {
        setEnabled( checkEnabled() );
        putValue( NAME, "Guardar" );
        putValue( SHORT_DESCRIPTION, "Guardar los archivos PDF seleccionados" );
    }


    protected void doAction( ActionEvent e )
    {
        panel.savePdfFiles();
    }


    private final SeveranceView panel;


}
