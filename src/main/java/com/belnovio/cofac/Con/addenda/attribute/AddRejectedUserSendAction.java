package com.belnovio.cofac.Con.addenda.attribute;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.NamedObject;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

/**
 * Adds a rejected send user for the company selected in the dialog's send-allowed list through
 * addRejectedSendUser. It computes its enabled state in init and registers a PanelEnabler on that
 * list's selection model.
 */
final class AddRejectedUserSendAction extends DefaultAction {

    final MailAccountAccessDialog dialog;

    AddRejectedUserSendAction(MailAccountAccessDialog dialog) {
        this.dialog = dialog;
    }

    protected void init() {
        putValue(Action.NAME, "Agregar");
        putValue(Action.SHORT_DESCRIPTION, "Agregar usuario rechazado");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/table_add.png"));
        setEnabled(checkEnabled());
        dialog.sendAllowedCompanies.getSelectionModel().addListSelectionListener(
                new PanelEnabler(this));
    }

    @Override
    protected boolean checkEnabled() {
        // Requires exactly one selected entry with a positive id. The id-0 placeholder "Todas" and
        // multiple selections leave the action disabled.
        if (dialog.sendAllowedCompanies.getSelectedIndices().length == 1) {
            return ((NamedObject)dialog.sendAllowedCompanies.getSelectedValue()).getId() > 0;
        } else {
            return false;
        }
    }

    protected void doAction(ActionEvent evt) {
        dialog.addRejectedSendUser();
    }
}
