/*
 * Swing action bound to an AsimiladoDialog. init sets its label and icon and keeps its enabled
 * state in step with the domicilios table selection, and the deletion itself is delegated to the
 * owner.
 */
package com.belnovio.cofac.Con.Catalogos;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

/**
 * Action that deletes the selected address from the owner's domicilios table. It is enabled only
 * while exactly one row is selected.
 */
public class DeleteDomicilioAction extends DefaultAction {
    protected DeleteDomicilioAction(AsimiladoDialog owner) {
        this.owner = owner;
    }

    protected void init() {
        putValue(NAME, "Eliminar");
        putValue(SHORT_DESCRIPTION, "Eliminar Domicilio");
        putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/book_delete.png"));
        setEnabled(checkEnabled());
        // The listener re-evaluates checkEnabled on each selection change. init reads the owner's
        // table directly, so it must run after that table exists.
        owner.getDomiciliosTable().getSelectionModel().addListSelectionListener(new SelectionEnabler2(this));
    }

    @Override
    protected boolean checkEnabled() {
        return owner.getDomiciliosTable().getSelectedRowCount() == 1;
    }

    protected void doAction(ActionEvent e) {
        owner.eliminarDomicilio();
    }

    final AsimiladoDialog owner;
}
