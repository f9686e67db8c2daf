/*
 * Swing action that asks MailAccountAccessDialog to remove the entries selected in its
 * receiveAllowedCompanies list. init sets the label, tooltip and icon, computes the initial
 * enabled state and attaches a listener to that list's selection model. checkEnabled decides
 * availability from the current selection.
 */
package com.belnovio.cofac.Con.addenda.attribute;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.NamedObject;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

final class RemoveAllowedCompanyAction extends DefaultAction {
    final MailAccountAccessDialog panel;

    RemoveAllowedCompanyAction(MailAccountAccessDialog panel) {
        super();
        this.panel = panel;
    }

    protected void init() {
        putValue(Action.NAME, "Quitar");
        putValue(Action.SHORT_DESCRIPTION, "Quitar empresa permitida");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/table_delete.png"));
        setEnabled(checkEnabled());
        panel.receiveAllowedCompanies.getSelectionModel().addListSelectionListener(new TableSelectionEnabler(this));
    }

    @Override
    protected boolean checkEnabled() {
        // No selection disables the action, and any selection of two or more enables it. A single
        // selection is refused when its item has id 0; the cast requires the selected item to be a
        // NamedObject.
        if (panel.receiveAllowedCompanies.getSelectedIndices().length > 0) {
            if (panel.receiveAllowedCompanies.getSelectedIndices().length == 1) {
                NamedObject ru = (NamedObject) panel.receiveAllowedCompanies.getSelectedValue();
                if (ru.getId() == 0) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    protected void doAction(ActionEvent e) {
        panel.removeReceiveCompany();
    }
}
