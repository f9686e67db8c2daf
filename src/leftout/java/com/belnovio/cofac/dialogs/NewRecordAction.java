/*
 * Action labelled "Nuevo" with a star icon that asks its ListSelectionDialog to add a new item.
 * init sets the name, tooltip and icon, and doAction calls addNewItem.
 */
package com.belnovio.cofac.dialogs;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

class NewRecordAction extends DefaultAction {
    
    final ListSelectionDialog owner;

    NewRecordAction(ListSelectionDialog owner) {
        super();
        this.owner = owner;
    }

    protected void init() {
        putValue(NAME, "Nuevo");
        putValue(SHORT_DESCRIPTION, "Agregar nuevo registro");
        putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/star.png"));
    }

    protected void doAction(ActionEvent e) {
        owner.addNewItem();
    }
    
}
