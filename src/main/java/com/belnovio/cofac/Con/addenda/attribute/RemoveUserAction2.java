/*
 * Action that asks the owner dialog to remove the selected allowed senders, and enables itself
 * according to that list's selection.
 */
package com.belnovio.cofac.Con.addenda.attribute;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.NamedObject;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

/**
 * Removes the selected allowed users.
 * Disabled when only the entry with id 0 is selected.
 */
final class RemoveUserAction2 extends DefaultAction {
    
    final MailAccountAccessDialog owner;
    
    RemoveUserAction2(MailAccountAccessDialog owner) {
        this.owner = owner;
    }
    
    @Override
    protected void init() {
        putValue(Action.NAME, "Quitar");
        putValue(Action.SHORT_DESCRIPTION, "Quitar usuario permitido");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/table_delete.png"));
        // Sets the starting state from the current selection, because the listener added next
        // reacts only to later changes.
        setEnabled(checkEnabled());
        owner.sendAllowedUsers.getSelectionModel().addListSelectionListener(new SelectionEnabler2(this));
    }
    
    @Override
    protected boolean checkEnabled() {
        // Example: selecting the rows with ids 0 and 5 together leaves the action enabled, while
        // an empty selection disables it.
        if(owner.sendAllowedUsers.getSelectedIndices().length > 0) {
            // a lone selection of the entry with id 0 can't be removed
            if( owner.sendAllowedUsers.getSelectedIndices().length == 1 && 
                ((NamedObject) owner.sendAllowedUsers.getSelectedValue()).getId() == 0 ) 
                return false;
            return true;
        }
        return false;
    }
    
    @Override
    protected void doAction(ActionEvent e) {
        // The owner dialog does the removal itself.
        owner.removeAllowedSendUser();
    }
}
