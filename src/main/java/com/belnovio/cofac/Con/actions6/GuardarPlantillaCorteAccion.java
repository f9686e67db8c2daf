/*
 * Saves the corte template through a ConfiguracionVentasPanel. init sets the label, tooltip and
 * icon and the first enabled state, then registers with the panel so that update can track later
 * changes in edit access. doAction calls guardarPlantillaCorte.
 */
package com.belnovio.cofac.Con.actions6;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

/**
 * Saves the ticket template of the panel's corte tab.
 */
final class GuardarPlantillaCorteAccion extends DefaultAction implements Observer {

    final ConfiguracionVentasPanel owner;

    GuardarPlantillaCorteAccion(final ConfiguracionVentasPanel owner) {
        this.owner = owner;
    }

    @Override
    protected void init() {
        setEnabled(checkEnabled());
        owner.registerObserver(this);
        putValue(NAME, "Guardar");
        putValue(SHORT_DESCRIPTION, "Guardar la plantilla");
        putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/disk.png"));
    }

    @Override
    protected boolean checkEnabled() {
        // The state is recomputed from scratch on each call and is never cached in this class.
        return owner.getAccess().canEdit();
    }

    @Override
    protected void doAction(ActionEvent e) {
        owner.guardarPlantillaCorte();
    }

    @Override
    public void update(Observable o, Object arg) {
        setEnabled(checkEnabled());
    }
}
