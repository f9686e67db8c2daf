/*
 * Toolbar action that opens permission editing for the user picked in the owning panel's users
 * table.
 */
package com.belnovio.cofac.Con.actions2;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

final class PermissionsAction extends DefaultAction {

    final RemotoUsersPanel owner;

    PermissionsAction(RemotoUsersPanel owner) {
        this.owner = owner;
    }

    public void init() {
        setEnabled(checkEnabled());
        putValue(NAME, "Permisos");
        putValue(SHORT_DESCRIPTION, "Modificar permisos del usuario");
        putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/plugin.png"));
        // Each selection change re-runs checkEnabled through the listener.
        owner.users.getSelectionModel().addListSelectionListener(new EnableOnSelectionListener(this));
    }

    @Override
    protected boolean checkEnabled() {
        // Exactly one row is required, so the action is disabled both with no selection and with
        // several rows selected.
        return owner.users.getSelectedRowCount() == 1;
    }

    protected void doAction(ActionEvent e) {
        owner.editPermission();
    }
}
