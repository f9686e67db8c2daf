/*
 * Action that tells ConfiguracionVentasPanel to run agregarConexion. It is enabled only while the
 * panel's permissions allow editing, and each Observer notification from the panel re-reads that
 * permission.
 */
package com.belnovio.cofac.Con.actions6;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

final class AddConnectionAction extends DefaultAction
        implements Observer {
    final ConfiguracionVentasPanel owner;

    AddConnectionAction(ConfiguracionVentasPanel owner) {
        this.owner = owner;
    }

    /**
     * The action sets its state first and then registers, so a notification sent later can only
     * refresh the state, never leave it unset.
     */
    protected void init() {
        setEnabled(checkEnabled());
        owner.registerObserver(this);
        this.putValue("Name", "Agregar");
        this.putValue("ShortDescription", "Agregar conexión para la tienda matriz o alguna sucursal");
        this.putValue("SmallIcon", ResourceUtils.getImage("com/famfamfam/silk/table_add.png"));
    }

    protected boolean checkEnabled() {
        return this.owner.getPermissions().canEdit();
    }

    /**
     * All the work happens in the owner; this action keeps no state besides the owner reference.
     */
    protected void doAction(ActionEvent actionEvent) {
        this.owner.agregarConexion();
    }

    @Override
    public void update(Observable o, Object obj) {
        setEnabled(checkEnabled());
    }
}
