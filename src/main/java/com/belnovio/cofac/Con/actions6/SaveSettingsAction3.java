/*
 * Provides the "Guardar" button of the accounting settings panel, whose doAction calls saveValues.
 * It is enabled exactly when the user can edit, which is re-checked on each panel observer
 * notification. Unlike the edit actions for the tables, it does not depend on any selection.
 */
package com.belnovio.cofac.Con.actions6;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

final class SaveSettingsAction3 extends DefaultAction implements Observer {

    final AccountingSettingsPanel panel;

    SaveSettingsAction3( final AccountingSettingsPanel panel ) {
        super();
        this.panel = panel;
    }

    @Override
    protected void init() {
        setEnabled( checkEnabled() );
        this.panel.registerObserver( this );
        this.putValue( Action.NAME, "Guardar" );
        this.putValue( Action.SHORT_DESCRIPTION, "Guardar cambios en las configuraciones" );
        this.putValue( Action.SMALL_ICON, ResourceUtils.getImage( "com/famfamfam/silk/disk.png" ) );
    }
    @Override
    protected boolean checkEnabled() {
        return this.panel.getAccess().canEdit();
    }
    @Override
    protected void doAction( final ActionEvent evt ) {
        // If the key checks in saveValues fail, a RuntimeException propagates from here before any
        // value is written.
        this.panel.saveValues();
    }
    @Override
    public void update( final Observable ob, final Object arg ) {
        this.setEnabled( checkEnabled() );
    }

}
