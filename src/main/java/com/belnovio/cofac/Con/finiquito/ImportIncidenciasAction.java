/*
 * Licensed action that starts a bulk import of incidences from Excel in the owning window. It is
 * enabled only while the window's permissions allow it. During initialize it registers itself as
 * an Observer of the window, so each notification re-checks permissions and updates the enabled
 * flag.
 */
package com.belnovio.cofac.Con.finiquito;

import com.belnovio.cofac.ui.LicensedAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

final class ImportIncidenciasAction extends LicensedAction implements Observer {

    final FixedIncidenceWindow owner;

    ImportIncidenciasAction(FixedIncidenceWindow owner) {
        // set first: the superclass constructor may already call back into this action
        this.owner = owner;
        super(owner.getContext().getLicense());
    }

    @Override
    protected void initialize() {
        // Sets the enabled state before registering, so the action starts out correct even if no
        // notification ever arrives.
        setEnabled(isEnabledAfterAction());
        owner.registerObserver(this);
        putValue(Action.NAME, "Importar");
        putValue(Action.SHORT_DESCRIPTION, "Importa masivamente incidencias");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("org/freedesktop/tango/16x16/actions/go-up.png"));
    }

    @Override
    protected boolean isEnabledAfterAction() {
        return owner.getPermissions().isAllowed();
    }

    @Override
    protected void perform(ActionEvent e) {
        // All import work is done by the window; this action only triggers it.
        owner.importFromExcel();
    }

    @Override
    public void update(Observable o, Object arg) {
        setEnabled(isEnabledAfterAction());
    }

}
