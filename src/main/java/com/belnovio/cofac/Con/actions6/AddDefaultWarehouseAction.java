/*
 * Action that tells ConfiguracionVentasPanel to run agregarAlmacenPredeterminado. Its enabled
 * state follows the panel's edit permission: it is computed once in init and again on every update
 * call from the panel.
 */
package com.belnovio.cofac.Con.actions6;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

final class AddDefaultWarehouseAction extends DefaultAction
        implements Observer {
    final ConfiguracionVentasPanel owner;

    AddDefaultWarehouseAction(ConfiguracionVentasPanel owner) {
        this.owner = owner;
    }

    /**
     * Registering after setEnabled means the action is never shown with a stale state between
     * construction and the first notification.
     */
    protected void init() {
        setEnabled(checkEnabled());
        owner.registerObserver(this);
        this.putValue("Name", "Agregar");
        this.putValue("ShortDescription", "Agregar almacén predeterminado para alguna sucursal");
        this.putValue("SmallIcon", ResourceUtils.getImage("com/famfamfam/silk/table_add.png"));
    }

    protected boolean checkEnabled() {
        return this.owner.getPermissions().canEdit();
    }

    /**
     * Nothing is checked here. Whether the action can run at all depends only on the enabled state
     * kept by checkEnabled.
     */
    protected void doAction(ActionEvent actionEvent) {
        this.owner.agregarAlmacenPredeterminado();
    }

    public void update(Observable o, Object obj) {
        setEnabled(checkEnabled());
    }
}
