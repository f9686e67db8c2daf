/*
 * Asks the owning window to export the incidence import layout to Excel. Its enabled state follows
 * the window's permissions: it is checked once in init and again on each Observer notification
 * after the action registers with the window.
 */
package com.belnovio.cofac.Con.finiquito;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

final class LayoutIncidenciasAction extends DefaultAction implements Observer {

    final FixedIncidenceWindow owner;

    LayoutIncidenciasAction(FixedIncidenceWindow owner) {
        // set first: the superclass constructor may already call back into this action
        this.owner = owner;
        super();
    }

    protected void init() {
        // Evaluated before registering as an observer, so the initial state doesn't depend on a
        // first notification.
        setEnabled(checkEnabled());
        owner.registerObserver(this);
        putValue(Action.NAME, "Layout");
        putValue(Action.SHORT_DESCRIPTION, "Generar el layout de importación de incidencias");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("org/freedesktop/tango/16x16/actions/window-new.png"));
    }

    @Override
    protected boolean checkEnabled() {
        return owner.getPermissions().isAllowed();
    }

    protected void doAction(ActionEvent e) {
        owner.exportToExcel();
    }

    @Override
    public void update(Observable o, Object arg) {
        setEnabled(checkEnabled());
    }

}
