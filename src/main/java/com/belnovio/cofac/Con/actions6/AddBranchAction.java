/*
 * Toolbar action that asks its BranchListPanel to add a branch. It is enabled only while the
 * panel's permissions allow editing, and it rechecks that whenever the panel notifies it.
 */
package com.belnovio.cofac.Con.actions6;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

final class AddBranchAction
        extends DefaultAction
        implements Observer {

    final BranchListPanel owner;

    AddBranchAction(BranchListPanel p) {
        this.owner = p;
    }

    /**
     * The initial enabled state is computed here once. After that, only update changes it, after
     * registerObserver has handed this action to the owner.
     */
    public void init() {
        setEnabled(checkEnabled());
        this.owner.registerObserver(this);
        this.putValue("Name", "Agregar");
        this.putValue("ShortDescription", "Agregar sucursal");
        this.putValue("SmallIcon", ResourceUtils.getImage("com/famfamfam/silk/building_add.png"));
    }

    @Override
    protected boolean checkEnabled() {
        return this.owner.getPermissions().canEdit();
    }

    protected void doAction(ActionEvent actionevent) {
        this.owner.addBranch();
    }

    @Override
    public void update(Observable observable, Object obj) {
        setEnabled(checkEnabled());
    }

}
