/*
 * Toolbar action that calls addCompanies() on the RemotoUsersPanel it was built with. It is
 * enabled only while exactly one row of that panel's users table is selected; init() sets the
 * starting state and registers a listener on the table's selection model.
 */
package com.belnovio.cofac.Con.actions2;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

/**
 * Acción que agrega empresas al usuario remoto seleccionado.
 *
 */
final class AddCompanyAction extends DefaultAction {

    final RemotoUsersPanel owner;

    /**
     * owner is assigned before super(), so the panel is already set while the superclass
     * constructor runs.
     */
    AddCompanyAction(RemotoUsersPanel lpt) {
        owner = lpt;
        super();
    }

    public void init() {
        // Set here because the listener reacts only to later selection changes; with no row
        // selected the action starts disabled.
        setEnabled(checkEnabled());
        this.putValue(Action.NAME, "Agregar");
        this.putValue(SHORT_DESCRIPTION, "Agregar Empresa al Usuario Remoto");
        this.putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/table_add.png"));
        owner.users.getSelectionModel().addListSelectionListener(new EnabledOnSelectionListener2(this));
    }

    @Override
    protected boolean checkEnabled() {
        // Zero rows and several rows both give false.
        return (owner.users.getSelectedRowCount() == 1);
    }

    protected void doAction(ActionEvent e) {
        owner.addCompanies();
    }

}
