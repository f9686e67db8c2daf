/*
 * Toolbar action that asks its owning UmiPanel to add a new entry through addUma; init only sets
 * the label, tooltip and icon, and it never changes its own enabled state, whatever the table
 * selection.
 */
package com.belnovio.cofac.Con.actions2;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

public class AddValueAction extends DefaultAction {

    final UmiPanel owner;

    protected AddValueAction(UmiPanel owner) {
        this.owner = owner;
    }

    @Override
    protected void init() {
        putValue(Action.NAME, "Agregar");
        putValue(Action.SHORT_DESCRIPTION, "Agregar nuevo valor UMA");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/table_add.png"));
    }

    @Override
    protected void doAction(ActionEvent e) {
        owner.addUma();
    }
}
