/*
 * Refresh action for ConciliacionRecibidosPanel: clicking it reloads the panel's data through
 * cargarDatos. It stays enabled only while the panel's access control grants access, and that is
 * rechecked each time the panel notifies its observers.
 */
package com.belnovio.cofac.Con.cobros;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

final class ActualizarAction extends DefaultAction implements Observer {
    final ConciliacionRecibidosPanel owner;

    ActualizarAction(ConciliacionRecibidosPanel owner) {
        // owner is assigned before super() runs, so the field is already set if the superclass
        // constructor calls overridden methods such as init.
        this.owner = owner;
        super();
    }

    @Override
    protected void init() {
        setEnabled(checkEnabled());
        owner.registerObserver(this);
        putValue(Action.NAME, "Actualizar");
        putValue(Action.SHORT_DESCRIPTION, "Actualizar listados");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/arrow_refresh.png"));
    }

    @Override
    protected boolean checkEnabled() {
        return owner.getAccessControl().hasAccess();
    }

    protected void doAction(ActionEvent e) {
        owner.cargarDatos();
    }

    @Override
    public void update(Observable o, Object arg) {
        setEnabled(checkEnabled());
    }
}
