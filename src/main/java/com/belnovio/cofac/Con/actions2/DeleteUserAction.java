/*
 * Action that deletes a remote user through the owner's deleteUser, and is meant to be enabled
 * only while exactly one row of the owner's users table is selected.
 */
package com.belnovio.cofac.Con.actions2;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

final class DeleteUserAction extends DefaultAction {

    final RemotoUsersPanel owner;

    DeleteUserAction(RemotoUsersPanel owner) {
        this.owner = owner;
    }

    @Override
    public void init() {
        // Sets the initial enabled state from the current selection, because the listener
        // registered at the end of init only reacts to later selection changes.
        setEnabled(checkEnabled());
        putValue(Action.NAME, "Eliminar");
        putValue(Action.SHORT_DESCRIPTION, "Eliminar el Usuario Remoto");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/table_delete.png"));
        owner.users.getSelectionModel().addListSelectionListener(new SelectionEnablerListener(this));
    }

    @Override
    protected boolean checkEnabled() {
        // Zero or several selected rows both give false.
        return owner.users.getSelectedRowCount() == 1;
    }

    @Override
    protected void doAction(ActionEvent e) {
        owner.deleteUser();
    }
}
