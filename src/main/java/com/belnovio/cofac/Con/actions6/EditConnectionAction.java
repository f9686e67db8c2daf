/*
 * Provides the "Modificar" action for the connection table of ConfiguracionVentasPanel. It is
 * enabled only when the user can edit and exactly one row of tablaConexiones is selected. init
 * sets the name, tooltip and icon and subscribes to both the panel's observer notifications and
 * the table's selection changes, each of which re-runs checkEnabled. doAction hands the work to
 * the panel's editarConexion.
 */
package com.belnovio.cofac.Con.actions6;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

final class EditConnectionAction extends DefaultAction implements Observer {

        final ConfiguracionVentasPanel panel;

        EditConnectionAction( final ConfiguracionVentasPanel panel ) {
            super();
            this.panel = panel;
        }

    protected void init() {
        this.setEnabled( checkEnabled() );
        this.panel.registerObserver( this );
        this.putValue( Action.NAME, "Modificar" );
        this.putValue( Action.SHORT_DESCRIPTION, "Modificar los datos de la conexión seleccionada" );
        this.putValue( Action.SMALL_ICON, ResourceUtils.getImage( "com/famfamfam/silk/table_edit.png" ) );
        this.panel.tablaConexiones.getSelectionModel().addListSelectionListener( new EditConnectionSelectionListener( this ) );
    }

    @Override
    protected boolean checkEnabled() {
        // With no rows or several rows selected, the action is disabled.
        return this.panel.getAccess().canEdit() && this.panel.tablaConexiones.getSelectedRowCount() == 1;
    }

    protected void doAction( final ActionEvent evt ) {
        this.panel.editarConexion();
    }

    @Override
    public void update( final Observable ob, final Object arg ) {
        this.setEnabled( checkEnabled() );
    }

}
