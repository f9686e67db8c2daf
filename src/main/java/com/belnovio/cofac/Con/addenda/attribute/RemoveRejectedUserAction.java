/*
 * Swing action that asks MailAccountAccessDialog to remove the entries selected in its
 * sendRejectedUsers list. init sets the label, tooltip and icon, computes the initial enabled
 * state and attaches a listener to the list's selection model. checkEnabled decides availability
 * from the current selection.
 */
package com.belnovio.cofac.Con.addenda.attribute;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.NamedObject;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

final class RemoveRejectedUserAction extends DefaultAction {
    final MailAccountAccessDialog panel;

    RemoveRejectedUserAction(MailAccountAccessDialog panel) {
        super();
        this.panel = panel;
    }

    protected void init() {
        putValue(Action.NAME, "Quitar");
        putValue(Action.SHORT_DESCRIPTION, "Quitar usuario rechazado");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/table_delete.png"));
        setEnabled(checkEnabled());
        panel.sendRejectedUsers.getSelectionModel().addListSelectionListener(new ListSelectionEnabler(this));
    }

    @Override
    protected boolean checkEnabled() {
        // No selection disables the action, and two or more selected entries enable it. A single
        // selected entry is refused when its id is 0, and it must be a NamedObject for the cast to
        // succeed.
        if (panel.sendRejectedUsers.getSelectedIndices().length > 0) {
            if (panel.sendRejectedUsers.getSelectedIndices().length == 1) {
                NamedObject ru = (NamedObject) panel.sendRejectedUsers.getSelectedValue();
                if (ru.getId() == 0) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    protected void doAction(ActionEvent e) {
        panel.removeRejectedSendUser();
    }
}
