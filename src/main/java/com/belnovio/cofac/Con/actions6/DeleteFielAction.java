/*
 * Action that asks the SAT access panel to clear its stored FIEL, enabled only while the panel's
 * access control allows editing. It observes the panel, and each notification re-reads the
 * permission. It does not depend on any table selection, so it is available whenever editing is
 * allowed.
 */
package com.belnovio.cofac.Con.actions6;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

final class DeleteFielAction extends DefaultAction implements Observer {
    final SatAccessPanel owner;

    DeleteFielAction(SatAccessPanel owner) {
        this.owner = owner;
    }

    public void init() {
        this.setEnabled(this.checkEnabled());
        this.owner.registerObserver(this);
        this.putValue(Action.NAME, "Eliminar");
        this.putValue(Action.SHORT_DESCRIPTION, "Elimina la FIEL");
        this.putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/delete.png"));
    }

    @Override
    protected void doAction(ActionEvent event) {
        owner.clearFiel();
    }

    @Override
    protected boolean checkEnabled() {
        return owner.getAccessControl().canEdit();
    }

    @Override
    public void update(Observable observable, Object o) {
        this.setEnabled(this.checkEnabled());
    }
}
