/*
 * Toolbar action that asks its ConfiguracionVentasPanel to add a serie through agregarSerie, and
 * is enabled only while the session is logged in.
 */
package com.belnovio.cofac.Con.actions6;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

final class AddConfigAction extends DefaultAction implements Observer {

    final ConfiguracionVentasPanel owner;

    AddConfigAction(ConfiguracionVentasPanel owner) {
        this.owner = owner;
    }

    protected void init() {
        // The enabled state is set before the action registers, so the button is correct even if
        // no notification ever arrives; after that, update repeats the same check on each
        // notification from the owner.
        setEnabled(checkEnabled());
        owner.registerObserver(this);
        putValue(NAME, "Agregar");
        putValue(SHORT_DESCRIPTION, "Configurar sucursal o matriz");
        putValue(SMALL_ICON, ResourceUtils.getImage(
                "com/famfamfam/silk/table_add.png"));

    }

    @Override
    protected boolean checkEnabled() {
        return owner.getSession().isLoggedIn();
    }

    protected void doAction(ActionEvent e) {
        owner.agregarSerie();
    }

    @Override
    public void update(Observable o, Object arg) {
        setEnabled(checkEnabled());
    }
}
