/*
 * Toolbar action that asks the sales configuration panel to add a folio configuration, and is
 * enabled only while the panel's access control allows editing. In init it registers itself as an
 * observer of the panel. Each update call then re-reads the edit permission, so the button follows
 * permission changes without keeping any state of its own.
 */
package com.belnovio.cofac.Con.actions6;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

final class AddConfigAction2 extends DefaultAction implements Observer {
    final ConfiguracionVentasPanel owner;

    AddConfigAction2(ConfiguracionVentasPanel owner) {
        this.owner = owner;
    }

    @Override
    protected void init() {
        // Enablement is set before registering, so the first state is correct even if the panel
        // never sends a notification.
        this.setEnabled(this.checkEnabled());
        this.owner.registerObserver(this);
        this.putValue(Action.NAME, "Agregar");
        this.putValue(Action.SHORT_DESCRIPTION, "Agregar configuración del folio para la tienda matriz o alguna sucursal");
        this.putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/table_add.png"));
    }

    @Override
    protected boolean checkEnabled() {
        return owner.getAccessControl().canEdit();
    }

    @Override
    protected void doAction(ActionEvent event) {
       owner.agregarFolio();
    }

    @Override
    public void update(Observable observable, Object o) {
       this.setEnabled(this.checkEnabled());
    }
}
