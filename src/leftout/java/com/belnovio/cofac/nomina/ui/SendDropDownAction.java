/*
 * Drop-down toolbar action that offers two ways to mail the selected CFDIs, to the employees or to
 * the company. It is enabled with a connected session and at least one selected row, and
 * re-evaluates this as an Observer of the view and on TABLE_ROW_SELECTION events.
 */
package com.belnovio.cofac.nomina.ui;

import com.belnovio.common.swing.action.ShowDropDownMenuAction;
import com.belnovio.common.util.ResourceUtils;

import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

final class SendDropDownAction extends ShowDropDownMenuAction implements Observer
{
    protected SendDropDownAction( SeveranceView panel )
    {
        // The field is set first so it exists before superclass construction; the menu entries
        // themselves take the constructor argument.
        this.panel = panel;
        super( new Action[] {
                new SendToEmployeesAction2( panel ),
                new SendToCompanyAction( panel )
        }
        );
    }


    protected void init()
    {
        setEnabled( checkEnabled() );
        panel.addObserver( this );
        putValue( NAME, "Enviar" );
        putValue( SHORT_DESCRIPTION, "Enviar por correo los CFDI's seleccionados" );
        putValue( SMALL_ICON, ResourceUtils.getImage( "com/famfamfam/silk/email_go.png" ) );
        panel.addClientListener( "TABLE_ROW_SELECTION", new XmlMenuEnableListener( this ) );
    }


    protected boolean checkEnabled()
    {
        return
                panel.getSession().isConnected() &&
                        panel.getTable() != null &&
                        panel.getTable().getSelectedRowCount() > 0;
    }


    @Override
    public void update( final Observable o, final Object arg )
    {
        setEnabled( checkEnabled() );
    }


    private final SeveranceView panel;


}
