/*
 * Button action for adding a student. init gives it the "Agregar" label, a tooltip and a table-add
 * icon, and triggering it calls addStudent on the owning StudentLineItemDialog, which does the
 * actual work.
 */
package com.belnovio.cofac.cartaporte.ui;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

class AddEntryAction extends DefaultAction {
    final StudentLineItemDialog owner;

    AddEntryAction(StudentLineItemDialog owner) {
        this.owner = owner;
    }

    public void init() {
        putValue(Action.NAME, "Agregar");
        putValue(Action.SHORT_DESCRIPTION, "Agregar nuevo alumno");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/table_add.png"));
    }

    protected void doAction(ActionEvent e) {
        owner.addStudent();
    }
}
