/*
 * Removes the selected companies from the dialog's send-allowed list by calling removeSendCompany.
 * Its enabled state is computed in init, and a ButtonEnabler is registered on that list's
 * selection model.
 */
package com.belnovio.cofac.Con.addenda.attribute;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.NamedObject;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

final class RemoveAllowedCompanyAction2 extends DefaultAction {

    final MailAccountAccessDialog dialog;

    RemoveAllowedCompanyAction2(MailAccountAccessDialog dialog) {
        this.dialog = dialog;
    }

    protected void init() {
        putValue(Action.NAME, "Quitar");
        putValue(Action.SHORT_DESCRIPTION, "Quitar empresa permitida");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/table_delete.png"));
        setEnabled(checkEnabled());
        dialog.sendAllowedCompanies.getSelectionModel().addListSelectionListener(
                new ButtonEnabler(this));
    }

    @Override
    protected boolean checkEnabled() {
        // Enabled for any non-empty selection except a lone id-0 placeholder, so selecting only
        // "Todas" gives false. The placeholder is present only when the list has no real entries,
        // so it can never be part of a larger selection.
        if (dialog.sendAllowedCompanies.getSelectedIndices().length > 0) {
            if (dialog.sendAllowedCompanies.getSelectedIndices().length == 1 &&
                    ((NamedObject)dialog.sendAllowedCompanies.getSelectedValue()).getId() == 0){
                return false;
            }
            return true;
        } else {
            return false;
        }
    }

    protected void doAction(ActionEvent evt) {
        dialog.removeSendCompany();
    }
}
