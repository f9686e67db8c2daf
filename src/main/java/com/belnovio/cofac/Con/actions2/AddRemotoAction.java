/*
 * Toolbar action for the remote users panel. init sets its label, tooltip and icon, and each
 * trigger calls the panel's addUser, which opens the user dialog and inserts the saved user.
 */
package com.belnovio.cofac.Con.actions2;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

final class AddRemotoAction extends DefaultAction {

    final RemotoUsersPanel panel;

    AddRemotoAction(RemotoUsersPanel __panel) {
        super();
        this.panel = __panel;
    }

    public void init() {
        putValue(NAME, "Agregar");
        putValue(SHORT_DESCRIPTION, "Agregar Usuario Remoto");
        putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/table_add.png"));
    }

    protected void doAction(ActionEvent e) {
        panel.addUser();
    }
}
