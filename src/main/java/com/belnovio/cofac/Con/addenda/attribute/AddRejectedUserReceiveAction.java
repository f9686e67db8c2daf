/*
 * Adds a rejected receive user for the company selected in the dialog's receive-allowed list by
 * calling addRejectedReceiveUser. It sets its enabled state in init and registers a MenuEnabler on
 * that list's selection model.
 */
package com.belnovio.cofac.Con.addenda.attribute;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.NamedObject;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

final class AddRejectedUserReceiveAction extends DefaultAction {

    final MailAccountAccessDialog dialog;

    AddRejectedUserReceiveAction(MailAccountAccessDialog dialog) {
        this.dialog = dialog;
    }

    protected void init() {
        putValue(Action.NAME, "Agregar");
        putValue(Action.SHORT_DESCRIPTION, "Agregar usuario rechazado");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/table_add.png"));
        setEnabled(checkEnabled());
        dialog.receiveAllowedCompanies.getSelectionModel().addListSelectionListener(
                new MenuEnabler(this));
    }

    @Override
    protected boolean checkEnabled() {
        // Needs a single selection whose id is above 0. Selecting the "Ninguna" placeholder,
        // several rows or nothing gives false.
        if(dialog.receiveAllowedCompanies.getSelectedIndices().length == 1) {
            return ((NamedObject) dialog.receiveAllowedCompanies.getSelectedValue()).getId() > 0;
        }else{
            return false;
        }
    }

    protected void doAction(ActionEvent evt) {
        dialog.addRejectedReceiveUser();
    }
}
