/*
 * Provides the "Guardar" button of the Carta Porte permit panel, which calls addRetentionTax to
 * check and store the permit type and number. The button is enabled only when the user can edit
 * and the panel's isCheckBoxSelected is true. This check is repeated on every panel observer
 * notification and, through an EnableOnPropertyChangeListener, whenever the "genera_cfdi" property
 * changes.
 */
package com.belnovio.cofac.Con.actions6;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

final class SaveDefaultsAction2 extends DefaultAction implements Observer {

    final CartaPorteSettingsPanel panel;

    SaveDefaultsAction2( final CartaPorteSettingsPanel panel ) {
        super();
        this.panel = panel;
    }

    @Override
    public void init() {
        this.setEnabled( checkEnabled() );
        this.panel.registerObserver( this );
        this.putValue( Action.NAME, "Guardar" );
        this.putValue( Action.SHORT_DESCRIPTION, "Guardar valores predeterminados" );
        this.putValue( Action.SMALL_ICON, ResourceUtils.getImage( "com/famfamfam/silk/disk.png" ) );
        this.panel.addListener( "genera_cfdi", new EnableOnPropertyChangeListener( this ) );
    }

    @Override
    protected boolean checkEnabled() {
        return this.panel.getAccess().canEdit() && this.panel.isCheckBoxSelected();
    }

    @Override
    protected void doAction( ActionEvent evt ) {
        // A rejected permit number surfaces as the RuntimeException thrown by addRetentionTax, and
        // nothing is stored.
        this.panel.addRetentionTax();
    }

    @Override
    public void update(Observable ob, Object arg) {
        this.setEnabled( checkEnabled() );
    }

}
