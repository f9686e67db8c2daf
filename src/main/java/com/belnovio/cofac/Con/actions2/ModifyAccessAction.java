/*
 * Action that calls the owner's editUser, and is meant to be enabled only while exactly one row of
 * the owner's users table is selected.
 */
package com.belnovio.cofac.Con.actions2;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

final class ModifyAccessAction extends DefaultAction {

    final RemotoUsersPanel owner;

    ModifyAccessAction(RemotoUsersPanel owner) {
        this.owner = owner;
    }

    @Override
    public void init() {
        // The initial state is computed here because the EnableOnSelectionListener2 added at the
        // end of init only reacts to later selection changes.
        setEnabled(checkEnabled());
        putValue(Action.NAME, "Modificar");
        putValue(Action.SHORT_DESCRIPTION, "Modificar la información de acceso");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/table_edit.png"));
        owner.users.getSelectionModel().addListSelectionListener(new EnableOnSelectionListener2(this));
    }

    @Override
    protected boolean checkEnabled() {
        // With no rows or several rows selected this is false.
        return owner.users.getSelectedRowCount() == 1;
    }

    @Override
    protected void doAction(ActionEvent e) {
        owner.editUser();
    }
}
