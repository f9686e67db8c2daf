/*
 * Action that asks the branch list panel to reload its branches, enabled only while editing is
 * allowed. It registers as an observer of the panel in init, and every update re-reads the
 * permission. Losing edit rights therefore also disables refreshing the list.
 */
package com.belnovio.cofac.Con.actions6;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

final class RefreshBranchesAction extends DefaultAction implements Observer {
    final BranchListPanel owner;

    RefreshBranchesAction(BranchListPanel owner) {
        this.owner = owner;
    }

    public void init() {
        // The enabled state is set before registering, so it is correct even before the first
        // notification.
        this.setEnabled(this.checkEnabled());
        this.owner.registerObserver(this);
        this.putValue(Action.NAME, "Actualizar");
        this.putValue(Action.SHORT_DESCRIPTION, "Actualizar listado de sucursales");
        this.putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/arrow_refresh.png"));
    }

    @Override
    protected boolean checkEnabled() {
        return this.owner.getAccessControl().canEdit();
    }

    @Override
    protected void doAction(ActionEvent event) {
        this.owner.reloadBranches();
    }

    @Override
    public void update(Observable observable, Object o) {
        this.setEnabled(this.checkEnabled());
    }
}
